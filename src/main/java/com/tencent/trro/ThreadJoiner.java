/*
 * Waits up to a time limit for a thread to end, carrying on through interruptions and restoring
 * the caller's interrupt flag afterwards.
 */
package com.tencent.trro;

import android.os.SystemClock;

public class ThreadJoiner {
    public static boolean joinWithTimeout(Thread thread, long timeoutMs) {
        long startTime = SystemClock.elapsedRealtime();
        long remainingTimeMs = timeoutMs;
        boolean interrupted = false;

        // A timeoutMs of zero or less skips joining and only reports whether the thread is alive.
        while (remainingTimeMs > 0) {
            try {
                thread.join(remainingTimeMs);
                break;
            } catch (InterruptedException ex) {
                interrupted = true;
                // Measured from the start, so total wait stays within timeoutMs: 500 ms
                // interrupted after 200 ms joins again for 300 ms.
                remainingTimeMs = timeoutMs - (SystemClock.elapsedRealtime() - startTime);
            }
        }

        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        return !thread.isAlive();
    }
}

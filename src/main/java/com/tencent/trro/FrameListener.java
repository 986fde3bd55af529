/*
 * Callback that is handed one RawFrame at a time.
 */
package com.tencent.trro;

public interface FrameListener {
    void onFrame(RawFrame frame);
}

/*
 * Checks and requests the draw-over-other-apps permission. checkPermission returns true right away
 * when it is held, or on API levels below 23. Otherwise it shows a toast, opens the system
 * settings screen for this package with request code 0, and returns false. The caller must pass
 * its activity result to onActivityResult, which re-checks the permission for code 0 and reports
 * the outcome to the listener.
 */
package com.tencent.trro.gateway.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

public class WindowPermissionCheck {

    /**
     * 检查是否有悬浮窗权限
     */
    public static boolean checkPermission(Activity activity) {
        boolean flag = false;

        // android 6.0 以下默认true
        if (Build.VERSION.SDK_INT < 23) {
            flag = true;
        } else {
            //大于6.0则需要申请权限
            if (Settings.canDrawOverlays(activity)) {
                flag = true;
            } else {
                Toast.makeText(activity, "\u5f53\u524d\u65e0\u6743\u9650\uff0c\u8bf7\u6388\u6743", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
                // Request code 0 must match the check in onActivityResult; another request using
                // code 0 would also be treated as this one.
                activity.startActivityForResult(intent, 0);
            }
        }
        return flag;
    }

    /**
     * 接收申请窗口返回结果
     */
    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, OnWindowPermissionListener listener) {
        if (requestCode == 0) {
            // The result code is ignored; the outcome comes from asking canDrawOverlays again.
            if (Build.VERSION.SDK_INT >= 23) {
                if (!Settings.canDrawOverlays(activity)) {
                    Toast.makeText(activity.getApplicationContext(), "\u6388\u6743\u5931\u8d25", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onFailure();
                    }
                } else {
                    Toast.makeText(activity.getApplicationContext(), "\u6388\u6743\u6210\u529f", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }
            } else {
                // Below API 23 the permission is always held, so success is reported.
                Toast.makeText(activity.getApplicationContext(), "\u6388\u6743\u6210\u529f", Toast.LENGTH_SHORT).show();
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        }
    }

    /**
     * Told the outcome of the settings screen; a null listener only skips the callback.
     */
    public interface OnWindowPermissionListener {
        void onSuccess();

        void onFailure();
    }
}

/*
 * Base activity that checks the camera and microphone runtime permissions, requests any that are
 * missing, and calls the subclass's onPermissionGranted once every requested one is granted.
 * checkPermission returns true at once below API 23 or when both permissions are already held.
 * Otherwise it starts a request and returns false, and the outcome arrives in
 * onRequestPermissionsResult.
 */
package com.tencent.trro.gateway.example;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class TRTCBaseActivity extends AppCompatActivity {

    protected static final int REQ_PERMISSION_CODE = 0x1000;
    /**
     * Counts granted results within a single callback and is reset to 0 at the end of it, so each
     * request is counted from zero.
     */
    protected int mGrantedCount = 0;

    protected boolean checkPermission() {
        // Below API 23 permissions are granted at install, so no runtime check is needed.
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> missingPermissions = new ArrayList<>();
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.CAMERA);
                Log.e("checkPermission", "CAMERA");
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.RECORD_AUDIO);
                Log.e("checkPermission", "RECORD_AUDIO");
            }
            if (missingPermissions.size() != 0) {
                ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), REQ_PERMISSION_CODE);
                return false;
            }

        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_PERMISSION_CODE) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    mGrantedCount++;
                }
            }
            // Compares against the number of permissions in this request, which is one or two. If
            // both arrays are empty, 0 equals 0 and onPermissionGranted is still called.
            if (mGrantedCount == permissions.length) {
                onPermissionGranted();
            } else {
                Toast.makeText(this, "权限异常", Toast.LENGTH_SHORT).show();
            }
            mGrantedCount = 0;
        }

    }

    /**
     * Called only when every permission in the request was granted. The subclass starts its camera
     * and audio work here.
     */
    protected abstract void onPermissionGranted();
}

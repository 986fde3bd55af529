/*
 * Holds capture settings; previewSize and outputSize are static, so setOutputSize on any instance
 * changes the size every instance sees.
 */
package com.tencent.trro;

import android.util.Size;

public class CaptureConfig {

    public boolean enabled;

    public static Size previewSize = new Size(640, 360);

    public static Size outputSize = new Size(640,360);

    public int rotation = 0;

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setOutputSize(int width, int height) {
        CaptureConfig.outputSize = new Size(width, height);
    }
}

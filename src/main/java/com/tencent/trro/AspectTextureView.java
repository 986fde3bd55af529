/*
 * A TextureView base that sizes itself to a video aspect ratio and sets a transform matrix for
 * rotation and horizontal mirroring. setAspectRatio stores the ratio and posts a layout request to
 * the main thread; onMeasure then narrows one dimension to keep that ratio, with fillMode choosing
 * which. configureTransform builds the matrix from ratio, viewRotation and mirrorType, and reruns
 * when the texture size, mirror or rotation changes, using the last viewWidth and viewHeight
 * recorded by onMeasure or onSurfaceTextureSizeChanged. Subclasses supply getSurface and the
 * remaining SurfaceTextureListener callbacks.
 */
package com.tencent.trro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.tencent.trro.util.TXLogger;

public abstract class AspectTextureView extends TextureView
        implements TextureView.SurfaceTextureListener {
    public String tag = "TXEGLBaseSurfaceView";
    public int viewWidth;
    public int viewHeight;
    /**
     * Starts at 640x360 so configureTransform has a ratio before setAspectRatio is called.
     */
    public Size ratio = new Size(640, 360);
    /**
     * Zero in either field makes onMeasure take the full measure spec size.
     */
    public int ratioWidth = 0;
    public int ratioHeight = 0;
    /**
     * Compared with 1, 2 and 3; 1 and 3 are quarter turns, 2 a half turn, anything else no
     * rotation.
     */
    public int viewRotation;
    public int mirrorType;
    public Surface surface;
    public Handler mainHandler;
    public int fillMode;

    public AspectTextureView(Context context) {
        super(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void configureTransform(int viewWidth, int viewHeight) {
        TXLogger.i(tag, "configureTransform viewWidth:" + viewWidth + " viewHeight:" + viewHeight+" rotation:"+viewRotation+" mirrorType:"+mirrorType);
        if (null == ratio) {
            return;
        }
        Matrix matrix = new Matrix();

        // Must come first, because setScale inside applyMirror resets the matrix; on quarter turns
        // setRectToRect resets it again, which is why mirroring there goes on the view instead.
        applyMirror(matrix);

        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped so the buffer rect is upright for a quarter turn, e.g. a
        // 640x360 ratio gives a 360x640 rect.
        RectF bufferRect = new RectF(0, 0, ratio.getHeight(), ratio.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();

        if (1 == viewRotation || 3 == viewRotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Takes the larger ratio so the video covers the view. Example: view 1080x1920 with
            // ratio 640x360 gives max(1920/360, 1080/640) = 5.33.
            float scale = Math.max(
                    (float) viewHeight / ratio.getHeight(),
                    (float) viewWidth / ratio.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // 90 * (viewRotation - 2) gives -90 degrees for rotation 1 and +90 for rotation 3.
            matrix.postRotate(90 * (viewRotation - 2),
                    centerX, centerY);
        } else if (2 == viewRotation) {
            // postRotate appends to the mirror set by applyMirror, so a mirrored half turn keeps
            // its flip.
            matrix.postRotate(180.f, centerX, centerY);
        }

        setTransform(matrix);
        TXLogger.i(tag, "configureTransform complete");
    }

    /**
     * For quarter turns the mirror goes on the view through setScaleX, because setRectToRect later
     * overwrites the matrix. For other rotations the view's scale goes back to 1 and setScale
     * resets the matrix to a flip about the horizontal centre.
     */
    public final void applyMirror(Matrix matrix) {
        if (mirrorType == 1) {
            if (1 == viewRotation || 3 == viewRotation) {
                setScaleX(-1);
            } else {
                setScaleX(1);
                matrix.setScale(-1.0f, 1.0f, getWidth() / 2, 0);
            }
        } else {
            if (1 == viewRotation || 3 == viewRotation) {
                setScaleX(1);
            } else {
                setScaleX(1);
                matrix.setScale(1.0f, 1.0f);
            }
        }
    }

    public void setAspectRatio(int width, int height) {
        TXLogger.i(tag, "setAspectRation " + "width:" + width + " height:" + height);
        // Zero is allowed and leaves onMeasure using the full view size.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("width or height can not be negative.");
        }

        // The view must have been created with an Activity context, or this cast throws.
        int rotation = ((Activity) getContext()).getWindowManager()
                .getDefaultDisplay().getOrientation();
        // In natural or upside-down orientation the sides are swapped into ratioWidth and
        // ratioHeight; ratio keeps the given order for configureTransform.
        if (rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) {
            ratioWidth = height;
            ratioHeight = width;
        } else {
            ratioWidth = width;
            ratioHeight = height;
        }

        ratio = new Size(width, height);
        // Posted so setAspectRatio can be called from any thread.
        mainHandler.post(this::requestLayout);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        TXLogger.i(tag, "onMeasure width:" + viewWidth + " height:" + viewHeight + " ratioW:" + ratioWidth + " ratioH:" + ratioHeight + " mFillMode:" + fillMode);

        if (ratioWidth == 0 || ratioHeight == 0) {
            setMeasuredDimension(viewWidth, viewHeight);
        } else {
            // The width the view would need at full height. Example: ratio 9:16, view 1080x1600
            // gives 9*1600/16 = 900.
            int ratioCurrent = ratioWidth * viewHeight / ratioHeight;
            int last, mid;
            // Continuing the example, fillMode 1 compares 900 with 1080 and measures 900x1600,
            // fitting inside; any other mode compares 1080 with 900 and measures 1080x(16*1080/9)
            // = 1080x1920, covering the view.
            if (fillMode == 1) {
                last = viewWidth;
                mid = ratioCurrent;
            } else {
                last = ratioCurrent;
                mid = viewWidth;
            }
            if (mid > last) {
                int nh = (ratioHeight * viewWidth / ratioWidth);
                setMeasuredDimension(viewWidth, nh);
            } else {
                setMeasuredDimension(ratioCurrent, viewHeight);
            }

        }
    }

    public abstract Surface getSurface();

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        TXLogger.i(tag, "onSurfaceTextureSizeChanged");
        // Kept so setViewMirror and setViewRotation can reapply the transform at this size.
        viewWidth = width;
        viewHeight = height;
        configureTransform(width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Only stored; it takes effect at the next measure pass.
     */
    public void setFillMode(int mode) {
        fillMode = mode;
    }

    public void setViewMirror(int mirrorType) {
        this.mirrorType = mirrorType;
        configureTransform(viewWidth, viewHeight);
    }

    public void setViewRotation(int rotation) {
        viewRotation = rotation;
        configureTransform(viewWidth, viewHeight);
    }

}

/*
 * Hosts up to one plain video surface view and one GL video surface view as children of a frame
 * layout, tracked in the two view fields. Each add method swaps out the view it held before, so
 * repeated calls never stack children of the same kind. Setting calls forward to whichever held
 * views are non-null. Some settings reach both views, while fill mode, mirroring, transform and
 * removal touch only the plain view.
 */
package com.tencent.trro.rtmp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.trro.VideoGLSurfaceView;
import com.tencent.trro.VideoSurfaceView;
import com.tencent.trro.util.TXLogger;

public class TXCloudVideoView extends FrameLayout implements View.OnTouchListener {

     private static final String    TAG = "TXCloudVideoView";

    private VideoSurfaceView         mSurfaceView;
    private VideoGLSurfaceView            mVideoGLSurfaceView;

    private Context                     mContext;

    public TXCloudVideoView(Context context) {
        this(context, null);
        mContext = context;
    }

    public TXCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Removes any previously held GL view from the layout before adding v. Passing the view
     * already held returns early, so it is never added twice.
     */
    public void addGLVideoView(VideoGLSurfaceView v) {
        if (mVideoGLSurfaceView == v) {
            return; //already added
        }
        if (mVideoGLSurfaceView != null) {
            removeView(mVideoGLSurfaceView);
        }

        mVideoGLSurfaceView = v;
        TXLogger.i(TAG, "addVideoView");
        addView(mVideoGLSurfaceView);
    }

    /**
     * Follows the same rules as addGLVideoView: re-adding the held view does nothing, and a
     * different view replaces the old child.
     */
    public void addVideoView(VideoSurfaceView v) {
        if (mSurfaceView == v) {
            return;
        }
        if (mSurfaceView != null) {
            removeView(mSurfaceView);
        }

        mSurfaceView = v;
        TXLogger.i(TAG, "addVideoView");
        addView(mSurfaceView);
    }

    public void configureTransform(int width, int height) {
        if (mSurfaceView != null) {
            mSurfaceView.configureTransform(width, height);
        }
    }

    /**
     * Returns the plain VideoSurfaceView field; the GL view is reached through getGLVideoView.
     */
    public VideoSurfaceView getGLSurfaceView() {
        return mSurfaceView;
    }

    public VideoGLSurfaceView getGLVideoView() {
        return mVideoGLSurfaceView;
    }

    /**
     * The plain view takes priority. The GL view's surface is returned only when no plain view is
     * held, and null when neither is held.
     */
    public Surface getSurface() {
        if (mSurfaceView != null) {
            return mSurfaceView.getSurface();
        } else if (mVideoGLSurfaceView != null) {
            return mVideoGLSurfaceView.getSurface();
        }
        return null;
    }

    public Context getViewContext() {
        return mContext;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Logs the new bounds on every layout pass, then calls updateVideoViewSize.
        TXLogger.i(TAG, "onLayout:%d,%d,%d,%d",left,top,right,bottom);
        updateVideoViewSize();
    }

    /**************************************************************************************
     * Update TXCloudVideoView size
     *************************************************************************************/
    public void updateVideoViewSize() {
    }

    /**************************************************************************************
     * Touch event handling
     *************************************************************************************/
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed, so the touched view's own handling still
        // runs.
        return false;
    }

    public void removeVideoView() {
        // Only the plain surface view is detached and cleared; a held GL view stays in the layout.
        if (mSurfaceView != null) {
            removeView(mSurfaceView);
            mSurfaceView = null;
        }
    }

    public void setAspectRation(int width, int height) {
        if (mSurfaceView != null) {
            mSurfaceView.setAspectRatio(width,height);
        }
        if (mVideoGLSurfaceView != null) {
            mVideoGLSurfaceView.setAspectRatio(width,height);
        }
    }

    /**
     * Applies to the plain surface view only; nothing happens when only a GL view is held.
     */
    public void setFillMode(int mode) {
        if (mSurfaceView != null) {
            mSurfaceView.setFillMode(mode);
        }
    }

    public void setViewMirror(int mirror) {
        if (mSurfaceView != null) {
            mSurfaceView.setViewMirror(mirror);
        }
    }

    public void setViewRotation(int rotation) {
        if (mSurfaceView != null) {
            mSurfaceView.setViewRotation(rotation);
        }
        // The GL view receives the value through setRotation, while the plain view uses
        // setViewRotation.
        if (mVideoGLSurfaceView != null) {
            mVideoGLSurfaceView.setRotation(rotation);
        }
    }

}

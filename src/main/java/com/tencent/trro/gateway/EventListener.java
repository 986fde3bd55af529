/*
 * Adds one callback, carrying a stream index, width and height, to TrroFieldListener.
 */
package com.tencent.trro.gateway;

import com.tencent.trro.api.TrroFieldListener;

public interface EventListener extends TrroFieldListener {

    void onEncodeFrameInfo(int streamIndex, int width, int height);
}

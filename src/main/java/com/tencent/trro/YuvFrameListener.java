/*
 * Receives one planar YUV frame as three plane buffers with strides, size and rotation.
 */
package com.tencent.trro;

import java.nio.ByteBuffer;

public interface YuvFrameListener {
    void onYuvFrame(
            ByteBuffer y, int strideY,
            ByteBuffer u, ByteBuffer v, int strideU, int strideV,
            int width, int height, int rotation);
}

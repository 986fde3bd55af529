/*
 * Receives encoded frames; VideoEncoder passes frameType 1 for key frames, 0 otherwise.
 */
package com.tencent.trro;

public interface EncodedDataListener {
    void onEncodedData(byte[] data, int width, int height, int frameType);
}

/*
 * Holds the settings VideoEncoder reads to build and drive its codec.
 */
package com.tencent.trro;

public class EncodeParams {
    public int width = 720;
    public int height = 1280;
    public int frameRate = 15;
    /**
     * Multiplied by 1024 when given to the codec, so 3000 means 3,072,000 bits per second.
     */
    public int bitrate = 3000;
    public int rotation = 0;
    public String codecType;
}

/*
 * Holds one raw video frame: its bytes, size and timestamp.
 */
package com.tencent.trro;

public class RawFrame {
    public long timestamp;
    public int width;
    public int height;
    public byte[] data;
}

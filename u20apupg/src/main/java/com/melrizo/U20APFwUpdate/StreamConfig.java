package com.melrizo.U20APFwUpdate;

/**
 * One stream format of the camera, as nativeGetStreamConfig lists it and nativeSetResolution
 * takes it.
 */
public class StreamConfig {
    public int streamId;
    public int width;
    public int height;
    public int format;
    public int fps;
}

/*
 * Holds one frame's byte buffer with its stream id and metadata, sized from a StreamConfig at two
 * bytes per pixel, so 640x480 allocates 614400 bytes.
 */
package com.melrizo.U20APFwUpdate;

public class AlFrame {
    private byte[] frameBuffer;
    private int streamId;
    public int pts;
    public int serialId;
    public int validBufferLength;
    public int mClockFrequency;

    public AlFrame(StreamConfig streamConfig) throws OutOfMemoryError {
        allocateBuffer(streamConfig.height * streamConfig.width * 2);
        validBufferLength = 0;
        streamId = streamConfig.streamId;
    }

    private void allocateBuffer(int bufferSize) throws OutOfMemoryError {
        if (frameBuffer != null) {
            frameBuffer = null;
        }
        frameBuffer = new byte[bufferSize];
    }

    /**
     * Copies exactly the destination's length plus the metadata fields; a source shorter than the
     * destination throws a CameraException before anything is copied.
     */
    public static void frameCopy(AlFrame sourceFrame, AlFrame destinationFrame) throws CameraException {
        byte[] sourceBuffer = sourceFrame.frameBuffer;
        int sourceBufferLength = sourceBuffer.length;
        byte[] destBuffer = destinationFrame.frameBuffer;
        if (sourceBufferLength < destBuffer.length) {
            throw new CameraException("source buffer is smaller than destination");
        }
        System.arraycopy(sourceBuffer, 0, destBuffer, 0, destBuffer.length);
        destinationFrame.validBufferLength = sourceFrame.validBufferLength;
        destinationFrame.serialId = sourceFrame.serialId;
        destinationFrame.pts = sourceFrame.pts;
        destinationFrame.mClockFrequency = sourceFrame.mClockFrequency;
    }

    /**
     * Drops the buffer, so getFrameByteArray returns null afterwards.
     */
    public void clear() {
        validBufferLength = 0;
        frameBuffer = null;
    }

    public byte[] getFrameByteArray() {
        return frameBuffer;
    }

    public int getStreamId() {
        return streamId;
    }
}

package com.melrizo.U20APFwUpdate;

/**
 * Video stream of a USB camera: lists stream formats, starts and stops a stream and reads frames.
 */
public class AKAVImage extends CameraControlBase {
    private static final int MAX_CONFIGS = 16;

    protected AKAVImage(AlCamNative nativeCam, int fileDescriptor, boolean xusEnabled, long deviceID, AlCameraDevice cameraDevice) {
        super(nativeCam, fileDescriptor, xusEnabled, deviceID, cameraDevice);
    }

    /** The formats the camera offers on the given stream, in the camera's order. */
    public StreamConfig[] getStreamConfigs(int streamId) throws CameraException {
        StreamConfig[] configs = new StreamConfig[MAX_CONFIGS];
        for (int i = 0; i < configs.length; i++) {
            configs[i] = new StreamConfig();
        }
        int[] count = {0};
        if (!tryLock())
            throw new CameraException("ERR_BUSY");
        int ret = nativeCam.nativeGetStreamConfig(configs, count, streamId, xusEnabled, deviceHandle);
        unlock();
        check(ret);
        StreamConfig[] listed = new StreamConfig[Math.min(count[0], MAX_CONFIGS)];
        System.arraycopy(configs, 0, listed, 0, listed.length);
        return listed;
    }

    /**
     * Sets the stream's format and starts it. previewMode 1 (snapshot) delivers a frame only after
     * a trigger, 0 streams continuously; it is written to the extension unit when that is up.
     */
    public void videoStart(StreamConfig config, byte previewMode) throws CameraException {
        if (!tryLock())
            throw new CameraException("ERR_BUSY");
        try {
            if (xusEnabled) {
                check(nativeCam.XuRegWrite(deviceHandle, (short) 0xB88, (short) 1, new byte[]{previewMode}));
            }
            check(nativeCam.nativeSetResolution(config.streamId, config.width, config.height, config.format, config.fps, xusEnabled, deviceHandle));
            check(nativeCam.nativeStartStreaming((byte) config.streamId, xusEnabled, deviceHandle));
        } finally {
            unlock();
        }
    }

    /**
     * Reads one frame into frame, waiting at most timeoutMs. Returns an AlErrorCode code: 0, 163
     * when the device is busy, 164 when no frame came in time.
     */
    public int getVideo(AlFrame frame, int timeoutMs) {
        if (!tryLock())
            return AlErrorCode.ERR_BUSY;
        int[] frameInfo = new int[2];
        int[] frameLength = {0};
        int ret = nativeCam.nativeGetFrameOnce(frame.getStreamId(), frame.getFrameByteArray(), frameInfo, frameLength, timeoutMs, xusEnabled, deviceHandle);
        unlock();
        int code = Errors.toErrorCode(ret);
        if (code == 0) {
            frame.validBufferLength = frameLength[0];
            frame.serialId = frameInfo[0];
            frame.pts = frameInfo[1];
        }
        return code;
    }

    public void videoStop(StreamConfig config) throws CameraException {
        if (!tryLock())
            throw new CameraException("ERR_BUSY");
        int ret = nativeCam.nativeStopStreaming((byte) config.streamId, xusEnabled, deviceHandle);
        unlock();
        check(ret);
    }
}

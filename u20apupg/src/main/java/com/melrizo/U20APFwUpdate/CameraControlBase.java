package com.melrizo.U20APFwUpdate;

/**
 * Common ground of the camera's control units: the native layer, the opened device's handle and
 * the device's one-permit busy lock, which a query takes without waiting.
 */
public class CameraControlBase {
    protected final AlCamNative nativeCam;
    protected final long deviceHandle;
    /** Whether the extension unit is up; the native stream calls take it as their flag. */
    protected final boolean xusEnabled;
    private final AlCameraDevice cameraDevice;

    protected CameraControlBase(AlCamNative nativeCam, int fileDescriptor, boolean xusEnabled, long deviceHandle, AlCameraDevice cameraDevice) {
        this.nativeCam = nativeCam;
        this.xusEnabled = xusEnabled;
        this.deviceHandle = deviceHandle;
        this.cameraDevice = cameraDevice;
    }

    protected boolean tryLock() {
        return cameraDevice.tryAcquireBusy();
    }

    protected void unlock() {
        cameraDevice.releaseBusy();
    }

    /** Throws for a nonzero native result, naming the operation that called it. */
    protected void check(int nativeResult) throws CameraException {
        int code = Errors.toErrorCode(nativeResult);
        if (code != 0) {
            String method = new Exception().getStackTrace()[1].getMethodName();
            throw new CameraException(method + " fail(" + AlErrorCode.errorCode2String(code) + ")");
        }
    }
}

/*
 * Reads and writes UVC processing-unit controls through the native library using the device
 * handle. Each call takes the shared lock with tryLock, throws ERR_BUSY instead of waiting when it
 * is held, and unlocks before the status is checked, so a failing status still frees the lock.
 */
package com.melrizo.U20APFwUpdate;

/**
 * UVC processing-unit controls, addressed by the UVC selector (2 brightness, 3 contrast, 4 gain,
 * 7 saturation, ...).
 */
public class AKPU extends CameraControlBase {

    protected AKPU(AlCamNative nativeCam, int fileDescriptor, boolean xusEnabled, long deviceID, AlCameraDevice cameraDevice) {
        super(nativeCam, fileDescriptor, xusEnabled, deviceID, cameraDevice);
    }

    /** Fills attribute with the control's current, range, step and default; current[0] too. */
    public void getPU(int selector, int[] current, PuAttribute attribute) throws CameraException {
        // One-slot arrays serve as out-parameters that the native call fills.
        int[] minimum = {0}, maximum = {0}, step = {0}, defaultValue = {0};
        if (!tryLock())
            throw new CameraException("ERR_BUSY");
        // current needs at least one slot, since index 0 receives the value later copied into
        // attribute.
        int ret = nativeCam.nativeGetPU(current, minimum, maximum, step, defaultValue, selector, deviceHandle);
        unlock();
        check(ret);
        attribute.current = current[0];
        attribute.minimum = minimum[0];
        attribute.maximum = maximum[0];
        attribute.step = step[0];
        attribute.defaultValue = defaultValue[0];
    }

    public void setPU(int selector, int value) throws CameraException {
        if (!tryLock())
            throw new CameraException("ERR_BUSY");
        // value goes through unchanged, with no clamping to the range getPU reports.
        int ret = nativeCam.nativeSetPU(selector, value, deviceHandle);
        unlock();
        check(ret);
    }
}

/*
 * Declares the native entry points of the library that AlDevManager loads, through which
 * AlCameraDevice and its helpers reach the camera. nativeOpenDevice takes a USB file descriptor
 * and writes a handle into a one-element array, and most later calls take that handle as devPtr.
 * Results come back through preallocated arrays, and most methods return an int status code.
 */
package com.melrizo.U20APFwUpdate;

public class AlCamNative {
    /**
     * Called once by the AlDevManager constructor, before any device is opened; nativeExitLib is
     * its counterpart, called in AlDevManager.exit.
     */
    protected native int nativeInitialLib();

    protected native int nativeExitLib();

    /**
     * AlCameraDevice treats a negative return as failure; on success devPtrOut[0] holds the handle
     * that later calls receive as devPtr.
     */
    protected native int nativeOpenDevice(int deviceId, int fileDescriptor, long[] devPtrOut);

    /**
     * AlCameraDevice.closeConnection calls this under its lock and then zeroes its stored handle.
     */
    protected native int nativeCloseDevice(long devPtr);

    /**
     * Fills two chars that readBcdDevice joins, low byte first, into one 16-bit value;
     * nativeGetUsbPid output is combined the same way.
     */
    protected native int nativeGetUsbBCDDevice(long devPtr, char[] bcdDevice);

    protected native int nativeGetUsbPid(long devPtr, char[] pid);

    protected native void nativeValdatorSnapshotFix(long devPtr, int value);

    protected native int nativeStartStreaming(byte stream, boolean enable, long devPtr);

    protected native int nativeStopStreaming(byte stream, boolean enable, long devPtr);

    protected native int nativeGetFrameOnce(int streamId, byte[] frameBuffer, int[] frameInfo, int[] frameLength, int timeout, boolean enable, long devPtr);

    protected native int nativeGetPU(int[] current, int[] minimum, int[] maximum, int[] step, int[] defaultValue, int puType, long devPtr);

    protected native int nativeSetPU(int puType, int value, long devPtr);

    protected native int nativeSetResolution(int streamId, int width, int height, int format, int fps, boolean enable, long devPtr);

    protected native int nativeGetStreamConfig(StreamConfig[] streamConfigs, int[] count, int streamId, boolean enable, long devPtr);

    protected native int XuRegRead(long devPtr, short address, short length, byte[] data);

    protected native int XuRegWrite(long devPtr, short address, short length, byte[] data);

    protected native int XuSensorRead(long devPtr, short address, short length, byte[] data);

    protected native int XuSensorWrite(long devPtr, short address, short length, byte[] data);

    protected native int XuChipReset(long devPtr);

    protected native int MpFwRevision(long devPtr, short[] revision, char[] head, char[] build, short[] patch);

    protected native int SgTouchStatus(long devPtr, byte[] status);

    protected native int SgEepromWrite(long devPtr, short address, short length, byte[] data);

    protected native int SgEepromRead(long devPtr, short address, short length, byte[] data);

    protected native int SgLedControl(long devPtr, byte value);

    protected native int SgSensorResetPin(byte[] data);

    protected native int SgUsbSpeed(long devPtr, byte[] speed);

    protected native int resetDevice(long devPtr);

    protected native int MpFwUpgrade(long devPtr, byte[] firmware, int timeoutSeconds, byte[] fileName);

    protected native int MpFwCompare(long devPtr, byte[] firmware, int timeoutSeconds);

    protected native int MpFwDump(long devPtr, byte[] buffer, int timeoutSeconds, int[] dumpedLength);

    protected native int initXUS(long devPtr);

    protected native int MpQueryExtRom(long devPtr, int value);

    protected native int SgSetAutoPower(long devPtr, byte value);

    protected native int SgSetSensorResetInit(long devPtr);

    protected native int getDeviceClockFrequency(int[] frequency, long devPtr);
}

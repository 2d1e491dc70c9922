/*
 * Opens one USB camera through Android's UsbManager, hands its file descriptor to the native
 * library and keeps the returned handle in devPtr[0] for the native calls and for the AKXUS, AKPU
 * and AKAVImage helpers built around it. Each constructor checks permission, runs openDevice, may
 * build AKAVImage, then reads the bcdDevice descriptor, closing the device again if that read
 * fails. deviceLock guards opening, closing and image creation, while a one-permit semaphore makes
 * descriptor reads fail fast with ERR_BUSY instead of waiting.
 */
package com.melrizo.U20APFwUpdate;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.melrizo.debuglog.DebugLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

public class AlCameraDevice {
    int fileDescriptor;
    private final String sensorModelId = "GC2145-0012-b8d8-0105";
    private final String riskFwBcdString = "0105";
    private AKAVImage akAvImage;
    private AKPU akPu;
    private AKXUS akXus;
    private UsbDeviceConnection connection;
    private final WeakReference<Context> contextRef;
    private ReentrantLock deviceLock = new ReentrantLock();
    /**
     * One-element array so nativeOpenDevice can write the handle into it; it is replaced on each
     * open and zeroed on close.
     */
    private long[] devPtr;
    private Semaphore busySemaphore = new Semaphore(1);
    private AlCamNative nativeLib;
    private boolean opened;
    private UsbDevice usbDevice;
    private UsbManager usbManager;
    private String usbBcdVersion;
    /**
     * Overwritten by openDevice with whether initXUS returned zero, then passed on to AKPU and
     * AKAVImage.
     */
    private boolean xusInitialized = true;

    /**
     * Takes the caller's name from stack frame 1, so the message reads like "readBcdDevice
     * fail(...)"; any nonzero code is logged and thrown.
     */
    private void checkStatus(int statusCode) throws CameraException {
        String methodName = new Exception().getStackTrace()[1].getMethodName();
        if (0 != statusCode) {
            String message = methodName + " fail(" + AlErrorCode.errorCode2String(statusCode) + ")";
            DebugLog.logInfo(message);
            throw new CameraException(message);
        }
    }

    // Entries have the form "pid-bcd", both in hex
    private int parseBcdVersion(String bcdStr) {
        // Parses the part after the dash as hex, so "12ab-0203" gives 0x0203 = 515; an entry
        // without a dash throws ArrayIndexOutOfBoundsException.
        return Integer.valueOf(bcdStr.split("-")[1], 16);
    }

    private int queryFileDescriptor() {
        int fileDescriptor = connection.getFileDescriptor();
        DebugLog.logLine("fd=" + Integer.toHexString(fileDescriptor));
        return fileDescriptor;
    }

    private void openUsbConnection() throws CameraException {
        DebugLog.logEntry();
        if (opened) {
            throw new CameraException("Device is already opened");
        }
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            DebugLog.logLine("fail to openDevice by USBManager");
            throw new CameraException("fail to openDevice by USBManager");
        }
        // Queries the descriptor at most twice: a positive fd ends the loop, and after two failed
        // attempts the next pass breaks out, leaving the check below to close the connection and
        // throw.
        int retryCount = 0;
        do {
            int i = retryCount + 1;
            if (retryCount >= 2) {
                break;
            }
            fileDescriptor = queryFileDescriptor();
            if (0 < fileDescriptor) {
                retryCount = i;
            } else {
                DebugLog.logInfo("get device fd fail " + Integer.toHexString(fileDescriptor));
                retryCount = i;
            }
        } while (0 >= fileDescriptor);
        if (0 >= fileDescriptor) {
            DebugLog.logInfo("get device fd fail " + Integer.toHexString(fileDescriptor));
            connection.close();
            throw new CameraException("fail to get Device fd by getFileDescriptor()");
        }
    }

    private String readBcdDevice() throws CameraException {
        DebugLog.logEntry();
        // Fails at once rather than blocking if another descriptor read holds the single permit.
        if (!tryAcquireBusy()) {
            throw new CameraException("ERR_BUSY");
        }
        char[] bcdVersion = new char[2];
        int ret = nativeLib.nativeGetUsbBCDDevice(devPtr[0], bcdVersion);
        // Chars 0x34 and 0x12 combine to 0x1234; only the low eight bits of each char are kept.
        int bcdDevice = (bcdVersion[0] & 255) | ((bcdVersion[1] & 255) << 8);
        // Released before checkStatus so a failing status cannot leave the permit held.
        releaseBusy();
        checkStatus(ReturnCodeMapper.toErrorCode(ret));
        // The short cast makes %04x print exactly four hex digits, because Formatter shows a
        // negative short in its 16-bit unsigned form, so 0xabcd prints "abcd".
        return String.format("%04x", (short) bcdDevice);
    }

    private String readProductId() throws CameraException {
        DebugLog.logEntry();
        if (!tryAcquireBusy()) {
            throw new CameraException("ERR_BUSY");
        }
        char[] pid = new char[2];
        int ret = nativeLib.nativeGetUsbPid(devPtr[0], pid);
        int devPid = (pid[0] & 255) | ((pid[1] & 255) << 8);
        releaseBusy();
        checkStatus(ReturnCodeMapper.toErrorCode(ret));
        return String.format("%04x", (short) devPid);
    }

    private String readBcdString() throws CameraException {
        return readBcdDevice();
    }

    /**
     * Frees the native handle before closing the USB connection, and clears opened and akAvImage
     * so getAKAVImage no longer returns the old instance.
     */
    public void closeConnection() {
        DebugLog.logEntry();
        deviceLock.lock();
        nativeLib.nativeCloseDevice(devPtr[0]);
        devPtr[0] = 0;
        connection.close();
        opened = false;
        akAvImage = null;
        deviceLock.unlock();
    }

    /**
     * Builds the image helper on demand, which matters after openWithExtFw skipped it or
     * closeConnection cleared it.
     */
    public AKAVImage getAKAVImage() {
        if (this.akAvImage != null) {
            return this.akAvImage;
        }
        return createAkAvImage();
    }

    public AKPU getAKPU() {
        return this.akPu;
    }

    /**
     * akXus is set only when initXUS succeeded in openDevice, so null here means that step failed.
     */
    public AKXUS getAKXUS() throws CameraException {
        if (this.akXus != null) {
            return this.akXus;
        }
        throw new CameraException("AKXUS is null, maybe this camera is not supported");
    }

    public String getUsbBCDDevice() throws CameraException {
        return usbBcdVersion;
    }

    protected boolean tryAcquireBusy() {
        return busySemaphore.tryAcquire();
    }

    /**
     * Releases only while no permit is free, so an extra call cannot raise the count above one.
     */
    protected void releaseBusy() {
        if (busySemaphore.availablePermits() <= 0) {
            busySemaphore.release();
        }
    }

    public int resetDevice() throws CameraException {
        DebugLog.logEntry();
        return nativeLib.resetDevice(devPtr[0]);
    }

    private void openDevice(UsbDevice usbDevice) throws CameraException {
        DebugLog.logEntry();
        deviceLock.lock();
        devPtr = new long[1];
        openUsbConnection();
        int operationResultCode = nativeLib.nativeOpenDevice(usbDevice.getDeviceId(), fileDescriptor, devPtr);
        DebugLog.logLine("mDevPtr =" + Long.toHexString(devPtr[0]));
        // Only a negative code counts as failure; the connection is closed and the lock released
        // before throwing.
        if (0 > operationResultCode) {
            connection.close();
            deviceLock.unlock();
            throw new CameraException("open device fail " + operationResultCode);
        }
        DebugLog.logLine("Try initial AKXUS");
        // initXUS returning zero means success; otherwise akXus stays unset.
        xusInitialized = 0 == nativeLib.initXUS(devPtr[0]);
        if (xusInitialized) {
            akXus = new AKXUS(nativeLib, fileDescriptor, devPtr[0], this);
            DebugLog.logLine("Create XUS successfully");
            // Runs after akXus is assigned because it writes through it; its errors are only
            // printed.
            enablePreviewMode();
        }
        akPu = new AKPU(nativeLib, fileDescriptor, xusInitialized, devPtr[0], this);
        deviceLock.unlock();
        opened = true;
    }

    private int parsePid(String str) {
        return Integer.valueOf(str.split("-")[0], 16);
    }

    /**
     * Returns true when some entry has the device's pid and a bcd no lower than the device's: a
     * device with pid 0x1234 and bcd 0x0102 passes with entry "1234-0200", and with no matching
     * pid the result is false. A failed read counts as acceptable.
     */
    private boolean isFwAcceptable(String[] extensionFWBCDArray) {
        try {
            int fwBcd = Integer.valueOf(readBcdString(), 16);
            int devPid = Integer.valueOf(readProductId(), 16);
            DebugLog.logLine("fwBcd =" + fwBcd);
            DebugLog.logLine("device devPid =" + devPid);
            DebugLog.logLine("EEP_9K_RISK_FW_BCD =" + Integer.valueOf(riskFwBcdString, 16));
            DebugLog.logLine("extFwBcdArray size is =" + extensionFWBCDArray.length);
            for (int i = 0; i < extensionFWBCDArray.length; i++) {
                int extPid = parsePid(extensionFWBCDArray[i]);
                DebugLog.logLine("pid =" + extPid);
                if (devPid == extPid) {
                    int extFwBcd = parseBcdVersion(extensionFWBCDArray[i]);
                    DebugLog.logLine("extFwBcd =" + extFwBcd);
                    if (fwBcd <= extFwBcd) {
                        return true;
                    }
                }
            }
            return false;
        } catch (CameraException e) {
            e.printStackTrace();
            return true;
        }
    }

    private void enablePreviewMode() {
        if (DebugFlags.previewModeEnabled) {
            try {
                this.akXus.SgPreviewModeWrite(AKXUS.PREVIEW_SNAPSHOT_MODE);
            } catch (CameraException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * AKAVImage is built here only when the firmware check fails; otherwise getAKAVImage creates
     * it on first use.
     */
    private void openWithExtFw(UsbDevice usbDevice, String[] extensionFWBCDArray) throws CameraException {
        DebugLog.logEntry();
        openDevice(usbDevice);
        if (!isFwAcceptable(extensionFWBCDArray)) {
            createAkAvImage();
        }
    }

    private void openAndInit(UsbDevice usbDevice) throws CameraException {
        DebugLog.logEntry();
        openDevice(usbDevice);
        createAkAvImage();
    }

    private AKAVImage createAkAvImage() {
        deviceLock.lock();
        this.akAvImage = new AKAVImage(nativeLib, fileDescriptor, xusInitialized, devPtr[0], this);
        deviceLock.unlock();
        return akAvImage;
    }

    /**
     * Permission is checked before anything is opened, so a refusal leaves no connection to close.
     */
    protected AlCameraDevice(Context context, UsbDevice usbDevice, AlCamNative nativeLibrary) throws CameraException {
        this.usbDevice = usbDevice;
        nativeLib = nativeLibrary;
        contextRef = new WeakReference<>(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            throw new CameraException("Open Device Permission denied");
        }
        opened = false;
        openAndInit(usbDevice);
        // Must follow the open, since it needs the native handle. A failed read closes the device.
        try {
            usbBcdVersion = readBcdDevice();
        } catch (CameraException e) {
            closeConnection();
            throw e;
        }
    }

    /**
     * Same sequence as the other constructor, except that openWithExtFw uses extensionFWBCDArray
     * to decide whether to build AKAVImage now.
     */
    protected AlCameraDevice(Context context, UsbDevice usbDevice, AlCamNative nativeLibrary, String[] extensionFWBCDArray) throws CameraException {
        this.usbDevice = usbDevice;
        nativeLib = nativeLibrary;
        contextRef = new WeakReference<>(context);
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (!usbManager.hasPermission(usbDevice)) {
            throw new CameraException("Open Device Permission denied");
        }
        opened = false;
        openWithExtFw(usbDevice, extensionFWBCDArray);
        try {
            usbBcdVersion = readBcdDevice();
        } catch (CameraException e) {
            closeConnection();
            throw e;
        }
    }
}

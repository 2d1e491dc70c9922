/*
 * Finds a matching attached USB device through the interface's USB manager and drives it with
 * control transfers on a shared SGUsbInterface. These transfers switch the LED and IR LED, start
 * and stop image sending, read and write the serial number, set exposure, upload firmware and read
 * the device descriptor. Image capture, open and close are abstract and left to subclasses.
 * selectDevice must store a device on the interface before the transfer helpers run: setLedOnEx
 * checks for one, but vxdUpdateFW reads its product id directly. Many methods also record their
 * status in m_ErrorCode, which getError reports.
 */
package ValdaTor.Driver;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;

public abstract class ISensor {
    /**
     * Product ids compared with UsbDevice.getProductId(); each one is accepted only together with
     * VALDATOR_USB_VID. U20 and U20_BA are the only ids vxdUpdateFW accepts.
     */
    public static final int VALDATOR_U10_PID = 0x2203;
    public static final int VALDATOR_U20AP_ALCOR_PID = 0x2360;
    public static final int VALDATOR_U20AP_PID = 0x2220;
    public static final int VALDATOR_U20A_PID = 0x2240;
    public static final int VALDATOR_U20_BA_PID = 0x22BA;
    public static final int VALDATOR_U20_PID = 0x2200;
    private static final int VALDATOR_USB_VID = 0x1162;
    /**
     * Device type codes that selectDevice maps to product ids; 255 passed in their place matches
     * every listed id.
     */
    protected static final int SG_DEV_FDU05 = 6;
    protected static final int SG_DEV_FDU07 = 8;
    protected static final int SG_DEV_FDU08 = 10;
    protected static final int SG_DEV_FDU08A = 17;
    protected static final int SG_DEV_FDU08P = 11;
    private static final String TAG = "ValdaTor.Driver.ISensor";
    protected static final int USB = 957;
    protected static final int VXD_SENSOR_CHIP_TYPE_GC2145 = 6;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130 = 1;
    protected static final int VXD_SENSOR_CHIP_TYPE_PO3130_REV1 = 2;
    protected static final int VXD_SENSOR_CHIP_TYPE_POA030R = 4;
    protected static final int VXD_SENSOR_CHIP_TYPE_SIDO020A = 5;
    protected static final int VXD_SENSOR_CHIP_TYPE_ST77A = 6;
    protected static final int VXD_SENSOR_CHIP_TYPE_UNKNOWN = 0;
    protected static final int MAX_BRIGHTNESS = 100;
    protected static final int MAX_DEVS = 10;
    protected static final int FAKE_DETECTION_LEVEL_DEFAULT = 1;
    protected static final int FAKE_DETECTION_LEVEL_1 = 1;
    protected boolean m_AutoOnFlag;
    protected int m_Brightness;
    protected int m_Contrast;
    /**
     * Status of the last operation that records one, returned by getError.
     */
    protected long m_ErrorCode;
    protected int m_ExpGain;
    protected byte[] m_ImageBuffer;
    protected boolean m_UseSensor_LED;
    protected boolean m_bIRLedPopulated;
    /**
     * Cached IR LED request; setIRLedOn passes it on and getStatusOfIRLed reports it without
     * asking the device.
     */
    protected boolean m_bTurnOnIRLed;
    protected long m_howToDetectFinger;
    protected int m_iFakeDetectionLevel;
    /**
     * Shared transport for every control transfer in this class; it can be replaced through
     * setSGUsbInterface and is dropped in finalize.
     */
    private SGUsbInterface mSGUsbInterface = new SGUsbInterface();
    private Context m_AppCtx = null;

    protected void finalize() throws Throwable {
        this.mSGUsbInterface = null;
        this.m_ImageBuffer = null;
        super.finalize();
    }

    public abstract long captureImage(byte[] bArr, boolean z, boolean z2, int[] iArr, int[] iArr2, boolean[] zArr);

    public abstract long captureImage(byte[] bArr, boolean z, int[] iArr, int[] iArr2, boolean[] zArr);

    public abstract long close();

    public abstract long closeDevice();

    public abstract long dumpFrame();

    public abstract long getDeviceInfo(DeviceInfoParam deviceInfoParam);

    public abstract long getImage(byte[] bArr);

    public abstract long getImageEx(byte[] bArr, long j, long j2, long j3);

    public abstract long getStatusOfTouchChip(boolean[] zArr);

    public abstract long openDevice(long devType);

    public abstract long setBrightnessEx(int i, boolean z);

    public abstract long setExposureEx(long j, long j2);

    public abstract void writeData(byte b, byte b2);

    public abstract long WriteFWData(int nDlyTimer, byte[] pbyData, int nDataSize, boolean bFinish);

    public abstract long WriteFWData(byte[] pbyData, int nDataSize, boolean bFinish);

    public void setSGUsbInterface(SGUsbInterface sgUsbInterface) {
        this.mSGUsbInterface = sgUsbInterface;
    }

    public SGUsbInterface getSGUsbInterface() {
        return this.mSGUsbInterface;
    }

    public long getError() {
        return this.m_ErrorCode;
    }

    public void setApplicationContext(Context appContext) {
        this.m_AppCtx = appContext;
    }

    public Context getApplicationContext() {
        return this.m_AppCtx;
    }

    /**
     * Scans the device map in its iteration order and stores the first device whose vendor and
     * product ids fit deviceType on the interface. For example, deviceType 8 accepts only
     * VALDATOR_U10_PID, while 255 accepts any of the six listed ids. A match leaves error at 0. An
     * empty list or no match gives 55 and leaves the interface's device as it was.
     */
    public long selectDevice(long deviceType) {
        UsbDevice device;
        HashMap<String, UsbDevice> deviceList = getSGUsbInterface().getUsbManager().getDeviceList();
        int deviceCount = deviceList.size();
        long error = 0;
        if (deviceCount > 0) {
            Collection<UsbDevice> collection = deviceList.values();
            int i = 0;
            while (true) {
                if (i >= collection.size()) {
                    // no matching device was found
                    error = 55;
                    break;
                }
                device = (UsbDevice) collection.toArray()[i];
                int PID = device.getProductId();
                // Both VALDATOR_U20_PID and VALDATOR_U20_BA_PID are accepted for SG_DEV_FDU05.
                if (((deviceType == SG_DEV_FDU05 || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U20_PID == PID) || ((deviceType == SG_DEV_FDU05 || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U20_BA_PID == PID)) {
                    Log.d(TAG, "Found U20");
                    getSGUsbInterface().setDevice(device);
                    break;
                } else if ((deviceType == SG_DEV_FDU07 || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U10_PID == PID) {
                    Log.d(TAG, "Found U10");
                    getSGUsbInterface().setDevice(device);
                    break;
                } else if ((deviceType == SG_DEV_FDU08 || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U20A_PID == PID) {
                    Log.d(TAG, "Found U20A");
                    getSGUsbInterface().setDevice(device);
                    break;
                } else if ((deviceType == SG_DEV_FDU08P || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U20AP_PID == PID) {
                    Log.d(TAG, "Found U20AP");
                    getSGUsbInterface().setDevice(device);
                    break;
                } else if ((deviceType == SG_DEV_FDU08A || deviceType == 255) && VALDATOR_USB_VID == device.getVendorId() && VALDATOR_U20AP_ALCOR_PID == PID) {
                    Log.d(TAG, "Found U20AP-A");
                    getSGUsbInterface().setDevice(device);
                    break;
                } else {
                    i++;
                }
            }
        } else {
            error = 55;
        }
        this.m_ErrorCode = error;
        return error;
    }

    /**
     * Reset is a fresh openDevice call with the same type; no separate reset transfer is sent
     * here.
     */
    public long resetDevice(long devType) {
        return openDevice(devType);
    }

    public long setLedOn(boolean flag) {
        return setLedOnEx(flag);
    }

    /**
     * Sends vendor request 17 with value 1 for on or 0 for off, and it always sends 0 when
     * m_UseSensor_LED is false. A null interface returns 2 at once. With no device selected, no
     * transfer is made and 0 is returned. Any nonzero transfer result becomes 2.
     */
    protected long setLedOnEx(boolean flag) {
        if (getSGUsbInterface() == null) {
            this.m_ErrorCode = 2;
            return 2;
        }
        this.m_ErrorCode = 0;
        int nLedOnOff = 0;
        if (!this.m_UseSensor_LED) {
            flag = false;
        }
        if (flag) {
            nLedOnOff = 1;
        }
        if (getSGUsbInterface().getDevice() != null) {
            this.m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(64, 17, nLedOnOff, 0, null, 0);
        }
        if (this.m_ErrorCode != 0) {
            this.m_ErrorCode = 2;
        }
        return this.m_ErrorCode;
    }

    /**
     * Values above MAX_BRIGHTNESS return 3 without touching m_ErrorCode. Negative values are
     * passed on unchanged.
     */
    public long setBrightness(int nBrightness) {
        if (nBrightness > MAX_BRIGHTNESS) {
            return 3;
        }
        // Storing the subclass result lets getError report it afterwards.
        this.m_ErrorCode = setBrightnessEx(nBrightness, true);
        return this.m_ErrorCode;
    }

    /**
     * Returns the descriptor's bcdDevice widened to long, or 0 when the descriptor read fails.
     */
    protected long getFirmwareVersion() {
        USBDeviceDescriptor pDevDescLocal = new USBDeviceDescriptor();
        if (getDeviceDescriptor(pDevDescLocal) == 0) {
            return pDevDescLocal.bcdDevice;
        }
        return 0;
    }

    /**
     * Reads the 18-byte standard USB device descriptor: request 6 is GET_DESCRIPTOR, and value 256
     * selects descriptor type 1, index 0. A negative transfer result returns 2 and leaves devDesc
     * untouched.
     */
    protected long getDeviceDescriptor(USBDeviceDescriptor devDesc) {
        byte[] data = new byte[18];
        if (getSGUsbInterface().fduUSBControlMessage(128, 6, 256, 0, data, 18) < 0) {
            return 2;
        }
        devDesc.bLength = data[0];
        devDesc.bDescriptorType = data[1];
        // Two-byte fields are little-endian: the high byte is shifted up and the low byte is
        // masked with 255 so its sign bit does not spill. For data[2]=0x00 and data[3]=0x02,
        // bcdUSB becomes 0x0200.
        devDesc.bcdUSB = (short) data[3];
        devDesc.bcdUSB = (short) (devDesc.bcdUSB << 8);
        devDesc.bcdUSB = (short) (devDesc.bcdUSB | (data[2] & 255));
        devDesc.bDeviceClass = data[4];
        devDesc.bDeviceSubClass = data[5];
        devDesc.bDeviceProtocol = data[6];
        devDesc.bMaxPacketSize0 = data[7];
        devDesc.idVendor = (short) data[9];
        devDesc.idVendor = (short) (devDesc.idVendor << 8);
        devDesc.idVendor = (short) (devDesc.idVendor | (data[8] & 255));
        devDesc.idProduct = (short) data[11];
        devDesc.idProduct = (short) (devDesc.idProduct << 8);
        devDesc.idProduct = (short) (devDesc.idProduct | (data[10] & 255));
        devDesc.bcdDevice = (short) data[13];
        devDesc.bcdDevice = (short) (devDesc.bcdDevice << 8);
        devDesc.bcdDevice = (short) (devDesc.bcdDevice | (data[12] & 255));
        devDesc.iManufacturer = data[14];
        devDesc.iProduct = data[15];
        devDesc.iSerialNumber = data[16];
        devDesc.bNumConfigurations = data[17];
        return 0;
    }

    public long HowToDetectFinger() {
        return this.m_howToDetectFinger;
    }

    /**
     * Both directions use the 15-byte serial number layout, so baSerialNumber must hold at least
     * 15 bytes.
     */
    public long ReadWriteSN(byte[] baSerialNumber, boolean writeFlag) {
        if (writeFlag) {
            return vxdWriteSerialNum(baSerialNumber);
        }
        return vxdReadSerialNum(baSerialNumber);
    }

    public long UpdateFW(byte[] baFWImage, long nFWSize, byte[] baSN) {
        return vxdUpdateFW(baFWImage, nFWSize, baSN);
    }

    /**
     * True only for status 4, the value setIRLedOnEx returns in this class.
     */
    protected boolean vxdIsIRLedPopulated(long dwErrorCode) {
        return dwErrorCode == 4;
    }

    protected long setIRLedOn() {
        return setIRLedOnEx(this.m_bTurnOnIRLed);
    }

    /**
     * Returns 4 without any transfer; vxdSetIrLedOn is the method that sends request 18.
     */
    protected long setIRLedOnEx(boolean bTurnOnIRLed) {
        return 4;
    }

    /**
     * Returns 3 for a null array. Otherwise it writes the cached m_bTurnOnIRLed into element 0 and
     * returns 0 without querying the device.
     */
    protected long getStatusOfIRLed(boolean[] pbIsTurnedOnIRLed) {
        long status = 0;
        if (pbIsTurnedOnIRLed == null) {
            status = 3;
        }
        if (status == 0) {
            pbIsTurnedOnIRLed[0] = this.m_bTurnOnIRLed;
        }
        return status;
    }

    /**
     * Stores and returns the raw transfer result unmapped, unlike the LED and image helpers, which
     * turn a failure into 2.
     */
    protected long vxdSetIrLedOn(boolean bTurnOn) {
        this.m_ErrorCode = getSGUsbInterface().fduUSBControlMessage(64, 18, bTurnOn ? 1 : 0, 0, null, 0);
        return this.m_ErrorCode;
    }

    /**
     * Request 1 starts and request 2 stops image sending; in both, any nonzero transfer result
     * maps to 2.
     */
    protected long vxdStartSendingImage() {
        if (getSGUsbInterface().fduUSBControlMessage(64, 1, 0, 0, null, 0) != 0) {
            return 2;
        }
        return 0;
    }

    protected long vxdStopSendingImage() {
        if (getSGUsbInterface().fduUSBControlMessage(64, 2, 0, 0, null, 0) != 0) {
            return 2;
        }
        return 0;
    }

    /**
     * Reads 30 bytes with device-to-host vendor request 37 and keeps the even positions. A
     * negative result returns 60 and leaves serialNum unchanged. For a buffer A,0,B,0,...
     * serialNum receives A,B,... in its first 15 bytes.
     */
    protected long vxdReadSerialNum(byte[] serialNum) {
        byte[] buffer = new byte[30];
        long status = 0;
        if (getSGUsbInterface().fduUSBControlMessage(192, 37, 0, 0, buffer, 30) < 0) {
            status = 60;
        }
        if (status == 0) {
            // the serial number occupies every second byte of the buffer
            for (int i = 0; i < 15; i++) {
                serialNum[i] = buffer[i * 2];
            }
        }
        return status;
    }

    /**
     * Mirrors the read layout: 15 bytes go to the even positions of 30 and the odd positions stay
     * 0. serialNum must hold at least 15 bytes.
     */
    protected long vxdWriteSerialNum(byte[] serialNum) {
        byte[] buffer = new byte[30];
        for (int i = 0; i < 30; i++) {
            buffer[i] = 0;
        }
        int nIndex = 0;
        while (nIndex < 15) {
            buffer[nIndex * 2] = serialNum[nIndex];
            nIndex++;
        }
        // Uses the same request 37 as the read, but host-to-device; a negative result returns 64.
        if (getSGUsbInterface().fduUSBControlMessage(64, 37, 0, 0, buffer, 30) < 0) {
            return 64;
        }
        return 0;
    }

    /**
     * Checks run in order and each failure returns at once: a null image or serial gives 3, a size
     * above 8192 gives 3, and a connected product id other than U20 or U20_BA gives 61. The
     * selected device must be non-null. The image must hold at least 189 bytes, since fixed
     * offsets are read whatever nFWSize says.
     */
    protected long vxdUpdateFW(byte[] baFWImage, long nFWSize, byte[] baSN) {
        long nRet = 3;
        int nRemaining = (int) nFWSize;
        Log.d(TAG, "vxdUpdateFW() Enter...");
        Log.d(TAG, "Check parameters...");
        if (baFWImage == null || baSN == null) {
            return nRet;
        }
        if (nFWSize > 8192) {
            return 3;
        }
        Log.d(TAG, "Check connected device's PID...");
        int iPID = getSGUsbInterface().getDevice().getProductId();
        if (iPID == VALDATOR_U20_BA_PID || iPID == VALDATOR_U20_PID) {
            Log.d(TAG, "Check PID & FW Ver...");
            // Bytes 185-186 and 187-188 are little-endian. The image passes only with product id
            // U20 or U20_BA and version 8710 or 8711; otherwise nRet stays 3 and is returned.
            int iImagePID = (baFWImage[186] << 8) | (baFWImage[185] & 0xFF);
            int iFWVer = (baFWImage[188] << 8) | (baFWImage[187] & 0xFF);
            Log.d(TAG, " --- PID:" + iImagePID + ", FW Ver: " + iFWVer);
            if ((iImagePID == VALDATOR_U20_BA_PID || iImagePID == VALDATOR_U20_PID) && (iFWVer == 8710 || iFWVer == 8711)) {
                nRet = 0;
            }
            if (nRet != 0) {
                return nRet;
            }
            Log.d(TAG, "Check serial number...");
            // The device's serial number is read before the upload and compared, trimmed, with
            // baSN; a mismatch returns 61. It is kept so it can be written back afterwards.
            byte[] serialNumberDev = new byte[15];
            nRet = vxdReadSerialNum(serialNumberDev);
            if (nRet != 0) {
                return nRet;
            }
            Log.d(TAG, "device SN: " + new String(serialNumberDev).trim() + ", input SN: " + new String(baSN).trim());
            if (!new String(serialNumberDev).trim().equals(new String(baSN).trim())) {
                return 61;
            }
            Log.d(TAG, "Update firmware...");
            // The image is sent in 4096-byte chunks with request 8, with the running offset in the
            // index argument. For nFWSize 6000, that is 4096 bytes at offset 0, then 1904 at
            // offset 4096. A negative transfer result stops with 2.
            int nWriteBytes = 4096;
            byte[] buffer = new byte[4096];
            int nOffset = 0;
            while (nRemaining > 0) {
                if (nRemaining < nWriteBytes) {
                    nWriteBytes = nRemaining;
                }
                System.arraycopy(baFWImage, nOffset, buffer, 0, nWriteBytes);
                if (getSGUsbInterface().fduUSBControlMessage(64, 8, 0, nOffset, buffer, nWriteBytes) < 0) {
                    return 2;
                }
                nOffset += nWriteBytes;
                nRemaining -= nWriteBytes;
            }
            Log.d(TAG, "Rewrite serial number...");
            // The overall result is the status of rewriting the serial number that was saved
            // before the upload.
            return vxdWriteSerialNum(serialNumberDev);
        }
        return 61;
    }

    protected long resetCMOSImager() {
        return 4;
    }

    /**
     * Packs the low 32 bits of nLevelHigh big-endian, so 0x00012345 is sent as 00 01 23 45 with
     * request 64; any nonzero transfer result gives 51.
     */
    protected long vxdSetExposureByCommand(long nLevelHigh) {
        byte[] bytArray = {(byte) ((0xFF000000 & nLevelHigh) >> 24), (byte) ((0xFF0000 & nLevelHigh) >> 16), (byte) ((0xFF00 & nLevelHigh) >> 8), (byte) (0xFF & nLevelHigh)};
        long status = 0;
        if (getSGUsbInterface().fduUSBControlMessage(64, 64, 0, 0, bytArray, 4) != 0) {
            status = 51;
        }
        return status;
    }

    /**
     * Reads with request 49 only when m_bIRLedPopulated is set. The length is readBuffer.length /
     * 4, which is 1, so one byte is requested and returned as a signed byte value.
     */
    protected int vxdGetFakeDetectionLevel() {
        if (this.m_bIRLedPopulated) {
            byte[] readBuffer = {0, 0, 0, 0};
            int nReadLength = readBuffer.length / 4;
            if (getSGUsbInterface().fduUSBControlMessage(192, 49, 0, 0, readBuffer, nReadLength) == 0) {
                return readBuffer[0];
            }
        }
        // FAKE_DETECTION_LEVEL_DEFAULT is used without an IR LED or when the read fails.
        return FAKE_DETECTION_LEVEL_DEFAULT;
    }

    /**
     * In this class every input passes, whatever the arguments.
     */
    protected boolean jniIsFingerprintImage(int nQuality, int nNFIQ, byte[] pTemplate, int nTemplateSize) {
        return true;
    }
}

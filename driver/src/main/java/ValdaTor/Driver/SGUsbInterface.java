package ValdaTor.Driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * ISensor's link to the reader: the UsbManager its caller hands in, the selected device and
 * control transfers over a connection opened on first use.
 */
public class SGUsbInterface {
    private static final int TIMEOUT_MS = 5000;
    private UsbManager mUsbManager;
    private UsbDevice mDevice;
    private UsbDeviceConnection mConnection;

    public void setUsbManager(UsbManager usbManager) {
        mUsbManager = usbManager;
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }

    public void setDevice(UsbDevice device) {
        if (mConnection != null)
            mConnection.close();
        mConnection = null;
        mDevice = device;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    /** 0 on success, the transfer's negative result on failure; -1 when no device opens. */
    public int fduUSBControlMessage(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (mConnection == null && mDevice != null && mUsbManager != null)
            mConnection = mUsbManager.openDevice(mDevice);
        if (mConnection == null)
            return -1;
        return Math.min(0, mConnection.controlTransfer(requestType, request, value, index, buffer, length, TIMEOUT_MS));
    }
}

/*
 * Stand-in for the kernel's usbfs file descriptor behind UsbDeviceConnection.getFileDescriptor(),
 * which Robolectric leaves at 0: each opened connection gets the lowest free number from 3 up,
 * remembered with its UsbDevice until the connection closes, so that the simulated reader
 * (ShadowAlCamNative) can tell which device a descriptor opens.
 */
package stubs.u20ap;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbFd extends ShadowUsbDeviceConnection {
    private static final Map<Integer, UsbDeviceConnection> OPEN = new TreeMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;
    private int fd = -1;

    @Implementation
    protected int getFileDescriptor() {
        synchronized (OPEN) {
            if (fd < 0) {
                fd = 3;
                while (OPEN.containsKey(fd)) {
                    fd++;
                }
                OPEN.put(fd, realConnection);
            }
            return fd;
        }
    }

    @Implementation
    protected void close() {
        synchronized (OPEN) {
            if (fd >= 0) {
                OPEN.remove(fd, realConnection);
                fd = -1;
            }
        }
    }

    /** The device whose connection holds fd, or null. */
    static UsbDevice deviceOf(int fd) {
        synchronized (OPEN) {
            UsbDeviceConnection connection = OPEN.get(fd);
            return connection == null ? null : ReflectionHelpers.getField(connection, "mDevice");
        }
    }

    static void reset() {
        synchronized (OPEN) {
            OPEN.clear();
        }
    }
}

// Stand-in for the ValdaTor fingerprint reader's USB control endpoint: a Robolectric shadow of
// UsbDeviceConnection answering the vendor requests ISensor sends (Robolectric's own answers none).
package fingerprint;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(UsbDeviceConnection.class)
public class ShadowReaderConnection extends ShadowUsbDeviceConnection {
    private static final int VALDATOR_VID = 0x1162;
    private static final int FW_SIZE = 8192;
    /** Reader state per attached device (object), while the sandbox lives. */
    private static final Map<UsbDevice, Reader> readers = new IdentityHashMap<>();

    @RealObject
    private UsbDeviceConnection realConnection;

    static class Reader {
        final byte[] serial = new byte[15];
        final byte[] firmware = new byte[FW_SIZE];
        int firmwareVersion;
        boolean led, irLed, sending;
        long exposure;
        byte fakeDetectionLevel = 1;
    }

    /** Sets the fake-detection level the attached reader holds, as the maker's tools would. */
    public static void setFakeDetectionLevel(UsbDevice device, int level) {
        reader(device).fakeDetectionLevel = (byte) level;
    }

    private Reader reader() {
        return reader(ReflectionHelpers.getField(realConnection, "mDevice"));
    }

    private static Reader reader(UsbDevice d) {
        if (d == null || d.getVendorId() != VALDATOR_VID)
            return null;
        synchronized (readers) {
            Reader r = readers.get(d);
            if (r == null) {
                r = new Reader();
                String sn = d.getSerialNumber();
                if (sn != null) {
                    byte[] b = sn.getBytes(StandardCharsets.US_ASCII);
                    System.arraycopy(b, 0, r.serial, 0, Math.min(15, b.length));
                }
                r.firmwareVersion = bcd(d.getVersion());
                readers.put(d, r);
            }
            return r;
        }
    }

    /** "2.07" as a USB bcdDevice, 0x0207. */
    private static int bcd(String version) {
        int v = 0;
        if (version != null)
            for (char c : version.toCharArray())
                if (Character.isDigit(c))
                    v = (v << 4) | (c - '0');
        return v & 0xFFFF;
    }

    /** Bytes transferred, or -1 (a stall) for requests the reader doesn't know. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout argument is ignored and each request is answered at once; any device whose
        // vendor ID is not 0x1162 gets -1 for every request, whereas a real UsbDeviceConnection
        // waits up to timeout milliseconds and sends requests to any device.
        Reader r = reader();
        if (r == null)
            return -1;
        boolean in = (requestType & 0x80) != 0;
        boolean vendor = (requestType & 0x60) == 0x40;
        if (!vendor) {
            if (in && request == 6 && value == 0x100)
                return copyOut(deviceDescriptor(r), buffer, length);
            // Of the standard requests, only GET_DESCRIPTOR for the device descriptor is answered
            // here; all others stall, where a real device would answer them.
            return -1;
        }
        switch (request) {
            case 1: case 2:
                r.sending = request == 1;
                return 0;
            case 17:
                r.led = value != 0;
                return 0;
            case 18:
                r.irLed = value != 0;
                return 0;
            case 37:
                if (in) {
                    byte[] b = new byte[30];
                    for (int i = 0; i < 15; i++)
                        b[2 * i] = r.serial[i];
                    return copyOut(b, buffer, length);
                }
                if (buffer == null || length < 30)
                    return -1;
                for (int i = 0; i < 15; i++)
                    r.serial[i] = buffer[2 * i];
                return 30;
            case 8:
                if (in || buffer == null || index < 0 || index + length > FW_SIZE || length > buffer.length)
                    return -1;
                // writing from offset 0 erases the flash, the serial number with it
                if (index == 0)
                    java.util.Arrays.fill(r.serial, (byte) 0);
                System.arraycopy(buffer, 0, r.firmware, index, length);
                // the image's version word (offsets 187-188) becomes the device's version once written
                if (index <= 187 && index + length >= 189)
                    r.firmwareVersion = ((r.firmware[188] & 0xFF) << 8) | (r.firmware[187] & 0xFF);
                return length;
            case 64:
                if (in || buffer == null || length < 4)
                    return -1;
                r.exposure = ((buffer[0] & 0xFFL) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                return 4;
            case 49:
                return in ? copyOut(new byte[]{r.fakeDetectionLevel}, buffer, length) : -1;
            default:
                return -1;
        }
    }

    private byte[] deviceDescriptor(Reader r) {
        UsbDevice d = ReflectionHelpers.getField(realConnection, "mDevice");
        // bcdUSB 2.00, a 64-byte endpoint 0 and string indices 1, 2 and 3 are fixed here rather
        // than read from the device.
        return new byte[]{18, 1, 0x00, 0x02, (byte) d.getDeviceClass(), (byte) d.getDeviceSubclass(),
                (byte) d.getDeviceProtocol(), 64, (byte) d.getVendorId(), (byte) (d.getVendorId() >> 8),
                (byte) d.getProductId(), (byte) (d.getProductId() >> 8), (byte) r.firmwareVersion,
                (byte) (r.firmwareVersion >> 8), 1, 2, 3, (byte) Math.max(1, d.getConfigurationCount())};
    }

    private static int copyOut(byte[] data, byte[] buffer, int length) {
        if (buffer == null)
            return -1;
        int n = Math.min(data.length, Math.min(length, buffer.length));
        System.arraycopy(data, 0, buffer, 0, n);
        return n;
    }
}

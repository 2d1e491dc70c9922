/*
 * Stand-in for the native library U20APFWUpdate behind com.melrizo.U20APFwUpdate.AlCamNative:
 * a simulated U20-AP reader camera (UVC camera with a GC2145 sensor, an EEPROM and an extension
 * unit), one per attached USB device, keyed by device name. Each answer is computed from the call
 * and from what was written before. Results follow the library's convention: 0 or libusb's
 * negative error numbers.
 *
 * Firmware image layout (the bytes MpFwUpgrade hands in become the flash): revision as a
 * little-endian short, 12 chars of head text, 12 chars of build text, patch as a little-endian
 * short, then the code. The USB bcdDevice is the revision of the image in flash.
 */
package stubs.u20ap;

import android.hardware.usb.UsbDevice;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.melrizo.U20APFwUpdate.AlCamNative", isInAndroidSdk = false)
public class ShadowAlCamNative {
    static final int OK = 0, ERR_IO = -1, ERR_INVALID_PARAM = -2, ERR_NO_DEVICE = -4, ERR_BUSY = -6,
            ERR_TIMEOUT = -7, ERR_OVERFLOW = -8, ERR_NOT_SUPPORTED = -12, ERR_OTHER = -99;
    static final int HEADER = 28;
    static final int XU_PREVIEW_MODE = 0xB88, XU_TRIGGER = 0xB78, TRIGGER_CAPTURE = 0x03;
    /** Stream 0 formats, YUY2 at 30 fps: width, height. */
    static final int[][] RESOLUTIONS = {{1600, 1200}, {1280, 960}, {1024, 768}, {800, 600}, {640, 480}, {320, 240}};
    static final int FORMAT_YUY2 = 0, FPS = 30;
    /** UVC processing-unit selector: minimum, maximum, step, default. */
    static final Map<Integer, int[]> PU_RANGES = new HashMap<>();

    static {
        PU_RANGES.put(2, new int[]{-64, 64, 1, 0});   // brightness
        PU_RANGES.put(3, new int[]{0, 64, 1, 32});    // contrast
        PU_RANGES.put(4, new int[]{0, 100, 1, 0});    // gain
        PU_RANGES.put(6, new int[]{-40, 40, 1, 0});   // hue
        PU_RANGES.put(7, new int[]{0, 128, 1, 64});   // saturation
        PU_RANGES.put(8, new int[]{0, 6, 1, 3});      // sharpness
        PU_RANGES.put(9, new int[]{72, 500, 1, 100}); // gamma
    }

    private static final Map<String, Reader> READERS = new HashMap<>();
    private static final Map<Long, Reader> HANDLES = new HashMap<>();
    private static long nextHandle = 0x1000;
    private static boolean libraryUp;

    /** One simulated reader: its flash, memories and registers, and its open/stream state. */
    static final class Reader {
        final UsbDevice device;
        byte[] firmware = image(0x0105, "AU3826GC2145", "U20_WBF_0105");
        final byte[] eeprom = new byte[0x4000];
        final byte[] sensor = new byte[0x100];
        final byte[] xu = new byte[0x1000];
        final Map<Integer, Integer> puCurrent = new HashMap<>();
        boolean led, resetPinLow, touched;
        byte autoPower;
        long handle;
        int width, height, streamId = -1, serial;
        boolean streaming;
        long streamStart;

        Reader(UsbDevice device) {
            this.device = device;
            sensorPowerOn();
        }

        /** GC2145 power-on state: all registers 0 but the chip id 0x2145 at 0xF0/0xF1. */
        void sensorPowerOn() {
            Arrays.fill(sensor, (byte) 0);
            sensor[0xF0] = 0x21;
            sensor[0xF1] = 0x45;
        }

        int pu(int selector) {
            return puCurrent.getOrDefault(selector, PU_RANGES.get(selector)[3]);
        }
    }

    static byte[] image(int revision, String head, String build) {
        byte[] fw = new byte[HEADER];
        fw[0] = (byte) revision;
        fw[1] = (byte) (revision >> 8);
        System.arraycopy(head.getBytes(StandardCharsets.US_ASCII), 0, fw, 2, 12);
        System.arraycopy(build.getBytes(StandardCharsets.US_ASCII), 0, fw, 14, 12);
        return fw;
    }

    static int revision(byte[] fw) {
        return (fw[0] & 0xFF) | (fw[1] & 0xFF) << 8;
    }

    private static Reader open(long devPtr) {
        return HANDLES.get(devPtr);
    }

    /** Whether the LED of the reader simulated for the device of that name is on. */
    public static synchronized boolean ledOn(String deviceName) {
        Reader r = READERS.get(deviceName);
        return r != null && r.led;
    }

    /** Whether the reader simulated for the device of that name is open. */
    public static synchronized boolean isOpen(String deviceName) {
        Reader r = READERS.get(deviceName);
        return r != null && r.handle != 0;
    }

    /** Whether the reader simulated for the device of that name is streaming. */
    public static synchronized boolean isStreaming(String deviceName) {
        Reader r = READERS.get(deviceName);
        return r != null && r.streaming;
    }

    /** Puts a finger on (or takes it off) the reader of that name, for SgTouchStatus. */
    public static synchronized void touch(String deviceName, boolean touched) {
        Reader r = READERS.get(deviceName);
        if (r != null) {
            r.touched = touched;
        }
    }

    /** Forgets all readers and handles; for the start of a test. */
    public static synchronized void reset() {
        READERS.clear();
        HANDLES.clear();
        libraryUp = false;
        ShadowUsbFd.reset();
    }

    @Implementation
    protected int nativeInitialLib() {
        synchronized (ShadowAlCamNative.class) {
            libraryUp = true;
            return OK;
        }
    }

    @Implementation
    protected int nativeExitLib() {
        synchronized (ShadowAlCamNative.class) {
            for (Reader r : HANDLES.values()) {
                r.streaming = false;
                r.handle = 0;
            }
            HANDLES.clear();
            libraryUp = false;
            return OK;
        }
    }

    @Implementation
    protected int nativeOpenDevice(int deviceId, int fileDescriptor, long[] devPtrOut) {
        synchronized (ShadowAlCamNative.class) {
            UsbDevice device = ShadowUsbFd.deviceOf(fileDescriptor);
            if (!libraryUp) {
                return ERR_OTHER;
            }
            if (device == null || device.getDeviceId() != deviceId) {
                return ERR_NO_DEVICE;
            }
            Reader r = READERS.computeIfAbsent(device.getDeviceName(), name -> new Reader(device));
            if (r.handle != 0) {
                return ERR_BUSY;
            }
            r.handle = nextHandle++;
            HANDLES.put(r.handle, r);
            devPtrOut[0] = r.handle;
            return OK;
        }
    }

    @Implementation
    protected int nativeCloseDevice(long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = HANDLES.remove(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            r.streaming = false;
            r.handle = 0;
            return OK;
        }
    }

    @Implementation
    protected int initXUS(long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            return open(devPtr) == null ? ERR_NO_DEVICE : OK;
        }
    }

    @Implementation
    protected int nativeGetUsbBCDDevice(long devPtr, char[] bcdDevice) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            bcdDevice[0] = (char) (r.firmware[0] & 0xFF);
            bcdDevice[1] = (char) (r.firmware[1] & 0xFF);
            return OK;
        }
    }

    @Implementation
    protected int nativeGetUsbPid(long devPtr, char[] pid) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            pid[0] = (char) (r.device.getProductId() & 0xFF);
            pid[1] = (char) ((r.device.getProductId() >> 8) & 0xFF);
            return OK;
        }
    }

    @Implementation
    protected int MpFwRevision(long devPtr, short[] revision, char[] info, char[] info2, short[] revision2) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            revision[0] = (short) revision(r.firmware);
            for (int i = 0; i < 12; i++) {
                info[i] = (char) (r.firmware[2 + i] & 0xFF);
                info2[i] = (char) (r.firmware[14 + i] & 0xFF);
            }
            revision2[0] = (short) ((r.firmware[26] & 0xFF) | (r.firmware[27] & 0xFF) << 8);
            return OK;
        }
    }

    @Implementation
    protected int MpQueryExtRom(long devPtr, int value) {
        synchronized (ShadowAlCamNative.class) {
            return open(devPtr) == null ? ERR_NO_DEVICE : OK;
        }
    }

    /** Writes the image to flash; not while streaming, and only a whole header or more. */
    @Implementation
    protected int MpFwUpgrade(long devPtr, byte[] firmware, int timeoutSeconds, byte[] fileName) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (timeoutSeconds <= 0) {
                return ERR_TIMEOUT;
            }
            if (firmware == null || firmware.length < HEADER) {
                return ERR_INVALID_PARAM;
            }
            if (r.streaming) {
                return ERR_BUSY;
            }
            r.firmware = firmware.clone();
            return OK;
        }
    }

    @Implementation
    protected int MpFwCompare(long devPtr, byte[] firmware, int timeoutSeconds) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (timeoutSeconds <= 0) {
                return ERR_TIMEOUT;
            }
            return Arrays.equals(r.firmware, firmware) ? OK : ERR_OTHER;
        }
    }

    @Implementation
    protected int MpFwDump(long devPtr, byte[] buffer, int timeoutSeconds, int[] dumpedLength) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (timeoutSeconds <= 0) {
                return ERR_TIMEOUT;
            }
            dumpedLength[0] = r.firmware.length;
            if (buffer.length < r.firmware.length) {
                return ERR_OVERFLOW;
            }
            System.arraycopy(r.firmware, 0, buffer, 0, r.firmware.length);
            return OK;
        }
    }

    private static int copy(byte[] memory, int address, int length, byte[] data, boolean write) {
        if (address < 0 || length < 0 || address + length > memory.length || data == null || data.length < length) {
            return ERR_INVALID_PARAM;
        }
        if (write) {
            System.arraycopy(data, 0, memory, address, length);
        } else {
            System.arraycopy(memory, address, data, 0, length);
        }
        return OK;
    }

    @Implementation
    protected int SgEepromRead(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            return r == null ? ERR_NO_DEVICE : copy(r.eeprom, address & 0xFFFF, length, data, false);
        }
    }

    @Implementation
    protected int SgEepromWrite(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            return r == null ? ERR_NO_DEVICE : copy(r.eeprom, address & 0xFFFF, length, data, true);
        }
    }

    @Implementation
    protected int XuRegRead(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            return r == null ? ERR_NO_DEVICE : copy(r.xu, address & 0xFFFF, length, data, false);
        }
    }

    @Implementation
    protected int XuRegWrite(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            return r == null ? ERR_NO_DEVICE : copy(r.xu, address & 0xFFFF, length, data, true);
        }
    }

    /** The sensor answers only while its reset pin is high. */
    @Implementation
    protected int XuSensorRead(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            return r.resetPinLow ? ERR_IO : copy(r.sensor, address & 0xFFFF, length, data, false);
        }
    }

    @Implementation
    protected int XuSensorWrite(long devPtr, short address, short length, byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            return r.resetPinLow ? ERR_IO : copy(r.sensor, address & 0xFFFF, length, data, true);
        }
    }

    /** Chip reset: streaming stops, extension-unit registers and LED go back to 0. */
    @Implementation
    protected int XuChipReset(long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            r.streaming = false;
            Arrays.fill(r.xu, (byte) 0);
            r.led = false;
            return OK;
        }
    }

    /** USB port reset: the stream stops. */
    @Implementation
    protected int resetDevice(long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            r.streaming = false;
            return OK;
        }
    }

    @Implementation
    protected int SgTouchStatus(long devPtr, byte[] status) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            status[0] = (byte) (r.touched ? 1 : 0);
            return OK;
        }
    }

    @Implementation
    protected int SgLedControl(long devPtr, byte value) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            r.led = value != 0;
            return OK;
        }
    }

    /** Level 0 holds the sensors of all open readers in reset; level 1 releases them to power-on. */
    @Implementation
    protected int SgSensorResetPin(byte[] data) {
        synchronized (ShadowAlCamNative.class) {
            if (data == null || data.length < 1 || (data[0] != 0 && data[0] != 1)) {
                return ERR_INVALID_PARAM;
            }
            if (HANDLES.isEmpty()) {
                return ERR_NO_DEVICE;
            }
            for (Reader r : HANDLES.values()) {
                if (r.resetPinLow && data[0] == 1) {
                    r.sensorPowerOn();
                }
                r.resetPinLow = data[0] == 0;
            }
            return OK;
        }
    }

    /** libusb speed of the link, from the device's bcdUSB: 4 super (3.x), 3 high (2.x), 2 full. */
    @Implementation
    protected int SgUsbSpeed(long devPtr, byte[] speed) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            String version = r.device.getVersion();
            int major = version == null || version.isEmpty() ? 2 : Character.digit(version.charAt(0), 10);
            speed[0] = (byte) (major >= 3 ? 4 : major == 2 ? 3 : 2);
            return OK;
        }
    }

    @Implementation
    protected int SgSetAutoPower(long devPtr, byte value) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (value != 0 && value != 1) {
                return ERR_INVALID_PARAM;
            }
            r.autoPower = value;
            return OK;
        }
    }

    @Implementation
    protected int SgSetSensorResetInit(long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            r.resetPinLow = false;
            r.sensorPowerOn();
            return OK;
        }
    }

    @Implementation
    protected int nativeGetPU(int[] current, int[] minimum, int[] maximum, int[] step, int[] defaultValue, int puType, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            int[] range = PU_RANGES.get(puType);
            if (range == null) {
                return ERR_NOT_SUPPORTED;
            }
            current[0] = r.pu(puType);
            minimum[0] = range[0];
            maximum[0] = range[1];
            step[0] = range[2];
            defaultValue[0] = range[3];
            return OK;
        }
    }

    @Implementation
    protected int nativeSetPU(int puType, int value, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            int[] range = PU_RANGES.get(puType);
            if (range == null) {
                return ERR_NOT_SUPPORTED;
            }
            if (value < range[0] || value > range[1] || (value - range[0]) % range[2] != 0) {
                return ERR_INVALID_PARAM;
            }
            r.puCurrent.put(puType, value);
            return OK;
        }
    }

    /** Fills the caller's StreamConfig objects (fields streamId, width, height, format, fps). */
    @Implementation
    protected int nativeGetStreamConfig(@ClassName("[Lcom.melrizo.U20APFwUpdate.StreamConfig;") Object streamConfigs,
            int[] count, int streamId, boolean enable, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            if (open(devPtr) == null) {
                return ERR_NO_DEVICE;
            }
            if (streamId != 0) {
                return ERR_INVALID_PARAM;
            }
            int n = Math.min(RESOLUTIONS.length, Array.getLength(streamConfigs));
            try {
                for (int i = 0; i < n; i++) {
                    Object config = Array.get(streamConfigs, i);
                    set(config, "streamId", streamId);
                    set(config, "width", RESOLUTIONS[i][0]);
                    set(config, "height", RESOLUTIONS[i][1]);
                    set(config, "format", FORMAT_YUY2);
                    set(config, "fps", FPS);
                }
            } catch (ReflectiveOperationException e) {
                return ERR_INVALID_PARAM;
            }
            count[0] = n;
            return OK;
        }
    }

    private static void set(Object target, String field, int value) throws ReflectiveOperationException {
        Field f = target.getClass().getField(field);
        f.setInt(target, value);
    }

    @Implementation
    protected int nativeSetResolution(int streamId, int width, int height, int format, int fps, boolean enable, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (r.streaming) {
                return ERR_BUSY;
            }
            for (int[] res : RESOLUTIONS) {
                if (streamId == 0 && res[0] == width && res[1] == height && format == FORMAT_YUY2 && fps == FPS) {
                    r.streamId = streamId;
                    r.width = width;
                    r.height = height;
                    return OK;
                }
            }
            return ERR_INVALID_PARAM;
        }
    }

    @Implementation
    protected int nativeStartStreaming(byte stream, boolean enable, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (r.streamId != stream) {
                return ERR_INVALID_PARAM;
            }
            if (r.streaming) {
                return ERR_BUSY;
            }
            r.streaming = true;
            r.serial = 0;
            r.streamStart = System.currentTimeMillis();
            return OK;
        }
    }

    @Implementation
    protected int nativeStopStreaming(byte stream, boolean enable, long devPtr) {
        synchronized (ShadowAlCamNative.class) {
            Reader r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (!r.streaming || r.streamId != stream) {
                return ERR_INVALID_PARAM;
            }
            r.streaming = false;
            return OK;
        }
    }

    /**
     * One YUY2 frame of the configured size: luma a diagonal ramp moved by brightness, chroma
     * neutral. In snapshot preview mode a frame needs a trigger
     * (0x03 at XU 0xB78), which the read uses up; without one the read waits out its timeout.
     * frameInfo gets the serial number and the milliseconds since the stream started.
     */
    @Implementation
    protected int nativeGetFrameOnce(int streamId, byte[] frameBuffer, int[] frameInfo, int[] frameLength, int timeout, boolean enable, long devPtr) {
        Reader r;
        synchronized (ShadowAlCamNative.class) {
            r = open(devPtr);
            if (r == null) {
                return ERR_NO_DEVICE;
            }
            if (!r.streaming || r.streamId != streamId || r.resetPinLow) {
                return ERR_IO;
            }
            boolean snapshot = r.xu[XU_PREVIEW_MODE] == 1;
            if (!snapshot || r.xu[XU_TRIGGER] == TRIGGER_CAPTURE) {
                r.xu[XU_TRIGGER] = 0;
                return frame(r, frameBuffer, frameInfo, frameLength);
            }
        }
        try {
            Thread.sleep(Math.max(0, timeout));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return ERR_TIMEOUT;
    }

    private static int frame(Reader r, byte[] buffer, int[] frameInfo, int[] frameLength) {
        int size = r.width * r.height * 2;
        if (buffer == null || buffer.length < size) {
            return ERR_OVERFLOW;
        }
        // Only brightness shapes the generated frame. Contrast, gain, hue, saturation, sharpness
        // and gamma are kept by nativeSetPU but never applied to the pixels, unlike a UVC camera,
        // whose processing unit applies these controls to the image it sends. The pixels are a
        // computed ramp, not image data read from a sensor.
        int brightness = r.pu(2);
        for (int y = 0; y < r.height; y++) {
            for (int x = 0; x < r.width; x++) {
                int i = (y * r.width + x) * 2;
                buffer[i] = (byte) Math.max(0, Math.min(255, (x + y) * 255 / (r.width + r.height) + brightness));
                buffer[i + 1] = (byte) 128;
            }
        }
        frameInfo[0] = r.serial++;
        frameInfo[1] = (int) (System.currentTimeMillis() - r.streamStart);
        frameLength[0] = size;
        return OK;
    }

    /** The snapshot fix re-arms nothing here: the simulated camera keeps no stale frame. */
    @Implementation
    protected void nativeValdatorSnapshotFix(long devPtr, int value) {
    }
}

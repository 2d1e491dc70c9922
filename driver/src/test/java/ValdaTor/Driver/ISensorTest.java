/*
 * Robolectric tests of ISensor, run through a small subclass whose openDevice only calls
 * selectDevice. Each test attaches fake USB devices to the shadow UsbManager, selects a reader and
 * then checks the codes and values ISensor returns. The areas covered are device selection, the
 * LED, exposure, the fake-detection level, serial read and write, firmware update and the device
 * descriptor. setUp builds a new Sensor for every test.
 */
package ValdaTor.Driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import fingerprint.ShadowReaderConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ISensorTest {
    /**
     * Vendor ID given to the attached readers; the devices attached with 0x046D act as non-reader
     * devices in these tests.
     */
    private static final int VID = 0x1162;

    /** A caller's sensor: opening a device selects it; the capture side is not used here. */
    static class Sensor extends ISensor {
        /**
         * Hands the test's UsbManager to the SGUsbInterface, which opens a connection on its first
         * control transfer; m_UseSensor_LED is set true here, so every test runs with it on.
         */
        Sensor(UsbManager usbManager) {
            getSGUsbInterface().setUsbManager(usbManager);
            m_UseSensor_LED = true;
        }
        /**
         * openDevice returns selectDevice's code unchanged, so the tests see it directly; the
         * other abstract methods are stubs that answer 0 or do nothing.
         */
        public long openDevice(long type) { return selectDevice(type); }
        public long captureImage(byte[] b, boolean z, boolean z2, int[] i, int[] i2, boolean[] zs) { return 0; }
        public long captureImage(byte[] b, boolean z, int[] i, int[] i2, boolean[] zs) { return 0; }
        public long close() { return 0; }
        public long closeDevice() { return 0; }
        public long dumpFrame() { return 0; }
        public long getDeviceInfo(DeviceInfoParam p) { return 0; }
        public long getImage(byte[] b) { return 0; }
        public long getImageEx(byte[] b, long j, long j2, long j3) { return 0; }
        public long getStatusOfTouchChip(boolean[] zs) { return 0; }
        public long setBrightnessEx(int i, boolean z) { return 0; }
        public long setExposureEx(long j, long j2) { return 0; }
        public void writeData(byte b, byte b2) { }
        public long WriteFWData(int d, byte[] b, int n, boolean f) { return 0; }
        public long WriteFWData(byte[] b, int n, boolean f) { return 0; }
    }

    private UsbManager usbManager;
    private Sensor sensor;

    @Before
    public void setUp() {
        // The application's UsbManager under Robolectric, whose shadow receives the devices that
        // attach registers.
        usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        sensor = new Sensor(usbManager);
    }

    /**
     * Builds a device with the given path, IDs, version string and serial and no configurations,
     * then registers it with the shadow UsbManager with permission already granted; the serial
     * reader stub gives the same serial to any package.
     */
    private UsbDevice attach(String name, int vid, int pid, String version, String serial) {
        UsbDevice device = new UsbDevice.Builder(name, vid, pid, 0, 0, 0, "ValdaTor", "Reader", version,
                new UsbConfiguration[0], serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /**
     * All-zero image of size bytes with the product ID at offsets 185-186 and the version at
     * 187-188, low byte first; for example version 8711 (0x2207) is stored as 0x07 then 0x22.
     */
    private static byte[] firmware(int size, int pid, int version) {
        byte[] image = new byte[size];
        image[185] = (byte) pid;
        image[186] = (byte) (pid >> 8);
        image[187] = (byte) version;
        image[188] = (byte) (version >> 8);
        return image;
    }

    @Test
    public void selectDeviceFindsReaderByTypeOrAnswers55() {
        // Before any device is attached, selecting type 255 answers 55.
        assertEquals(55, sensor.openDevice(255));
        attach("/dev/bus/usb/001/002", 0x046D, 0x2200, "1.00", "OTHER");
        UsbDevice u10 = attach("/dev/bus/usb/001/003", VID, ISensor.VALDATOR_U10_PID, "1.00", "H10000000001");
        // With only the U10 reader and a foreign device attached, SG_DEV_FDU05 still answers 55
        // while SG_DEV_FDU07 selects the U10, so the requested type decides which readers match.
        assertEquals(55, sensor.openDevice(ISensor.SG_DEV_FDU05));
        assertEquals(0, sensor.openDevice(ISensor.SG_DEV_FDU07));
        assertEquals(u10, sensor.getSGUsbInterface().getDevice());
        UsbDevice u20 = attach("/dev/bus/usb/001/004", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000001");
        // Once a U20 is attached, SG_DEV_FDU05 selects it, and type 255 answers 0 as well.
        assertEquals(0, sensor.openDevice(ISensor.SG_DEV_FDU05));
        assertEquals(u20, sensor.getSGUsbInterface().getDevice());
        assertEquals(0, sensor.openDevice(255));
    }

    @Test
    public void setLedOnAnswersZeroOnReaderAnd2WhenDeviceFails() {
        // With no device selected, setLedOn answers 0; after a foreign device is swapped in below,
        // it answers 2.
        assertEquals(0, sensor.setLedOn(true));
        attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000002");
        sensor.openDevice(255);
        assertEquals(0, sensor.setLedOn(true));
        assertEquals(0, sensor.setLedOn(false));
        // setDevice bypasses selectDevice and closes any open connection, so the next transfer
        // opens the foreign device.
        sensor.getSGUsbInterface().setDevice(attach("/dev/bus/usb/001/003", 0x046D, 0x0825, "1.00", "CAM"));
        assertEquals(2, sensor.setLedOn(true));
    }

    @Test
    public void exposureAndFakeDetectionLevelGoThroughTheReader() {
        // Without a selected reader the exposure command answers 51; after selection it answers 0.
        assertEquals(51, sensor.vxdSetExposureByCommand(300));
        UsbDevice u20 = attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000007");
        sensor.openDevice(255);
        assertEquals(0, sensor.vxdSetExposureByCommand(300));
        // The test sets m_bIRLedPopulated before asking for the level, and the shadow connection
        // holds the 3 it expects back.
        sensor.m_bIRLedPopulated = true;
        ShadowReaderConnection.setFakeDetectionLevel(u20, 3);
        assertEquals(3, sensor.vxdGetFakeDetectionLevel());
    }

    @Test
    public void readWriteSnReadsAndWritesSerial() {
        attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000003");
        sensor.openDevice(255);
        // The read serial fills a 15-byte buffer, so trim drops the trailing zero-byte padding
        // before the comparison.
        byte[] sn = new byte[15];
        assertEquals(0, sensor.ReadWriteSN(sn, false));
        assertEquals("H20000000003", new String(sn, StandardCharsets.US_ASCII).trim());
        // The written serial is zero-padded to the same 15 bytes, so the read-back buffer can be
        // compared byte for byte.
        byte[] written = Arrays.copyOf("N20000000777".getBytes(StandardCharsets.US_ASCII), 15);
        assertEquals(0, sensor.ReadWriteSN(written, true));
        byte[] back = new byte[15];
        sensor.ReadWriteSN(back, false);
        assertArrayEquals(written, back);
    }

    @Test
    public void updateFwWritesImageAndKeepsSerial() {
        attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000004");
        sensor.openDevice(255);
        // A 6000-byte image for the U20 with version 8711; after the update getFirmwareVersion is
        // expected to report 8711, and the serial is expected to be unchanged.
        byte[] image = firmware(6000, ISensor.VALDATOR_U20_PID, 8711);
        assertEquals(0, sensor.UpdateFW(image, image.length, "H20000000004".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(8711, sensor.getFirmwareVersion());
        byte[] sn = new byte[15];
        sensor.ReadWriteSN(sn, false);
        assertEquals("H20000000004", new String(sn, StandardCharsets.US_ASCII).trim());
    }

    @Test
    public void updateFwRefusesWrongImageSizeSerialOrModel() {
        attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20_PID, "1.00", "H20000000005");
        sensor.openDevice(255);
        byte[] sn = "H20000000005".getBytes(StandardCharsets.US_ASCII);
        // Version 8700 at the right size and version 8711 at 9000 bytes both answer 3; a serial
        // that does not match the device, or a U20 image sent to a U10, answers 61.
        assertEquals(3, sensor.UpdateFW(firmware(6000, ISensor.VALDATOR_U20_PID, 8700), 6000, sn));
        assertEquals(3, sensor.UpdateFW(firmware(9000, ISensor.VALDATOR_U20_PID, 8711), 9000, sn));
        assertEquals(61, sensor.UpdateFW(firmware(6000, ISensor.VALDATOR_U20_PID, 8711), 6000,
                "H29999999999".getBytes(StandardCharsets.US_ASCII)));
        sensor.getSGUsbInterface().setDevice(attach("/dev/bus/usb/001/003", VID, ISensor.VALDATOR_U10_PID, "1.00", "H10000000005"));
        assertEquals(61, sensor.UpdateFW(firmware(6000, ISensor.VALDATOR_U20_PID, 8711), 6000,
                "H10000000005".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void getDeviceDescriptorAndFirmwareVersion() {
        // The version string "2.06" of the attached U20A is expected back from getFirmwareVersion
        // as 0x0206.
        attach("/dev/bus/usb/001/002", VID, ISensor.VALDATOR_U20A_PID, "2.06", "H2A000000006");
        sensor.openDevice(255);
        USBDeviceDescriptor desc = new USBDeviceDescriptor();
        assertEquals(0, sensor.getDeviceDescriptor(desc));
        // The descriptor is expected in its 18-byte form with 0x0200 in bcdUSB and the attached
        // vendor and product IDs.
        assertEquals(18, desc.bLength);
        assertEquals(0x0200, desc.bcdUSB);
        assertEquals(VID, desc.idVendor);
        assertEquals(ISensor.VALDATOR_U20A_PID, desc.idProduct);
        assertEquals(0x0206, sensor.getFirmwareVersion());
    }
}

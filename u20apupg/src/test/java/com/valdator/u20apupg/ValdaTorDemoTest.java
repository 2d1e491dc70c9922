/*
 * Exercises ValdaTorDemo's operations one at a time on a simulated reader that each test opens
 * fresh. It checks the text each operation writes into a TextView, or the state the simulated
 * native layer reports. Synchronous calls are checked right away. The upgrade, LED, streaming and
 * snapshot calls finish on other threads, so those tests poll with waitFor.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.u20ap.ShadowAlCamNative;

/** ValdaTorDemo's calls for a caller, each on an opened simulated reader. */
@RunWith(RobolectricTestRunner.class)
public class ValdaTorDemoTest extends ReaderTest {
    private UsbDevice device;
    private TextView tv;
    private LogMessage2UI log;
    private ValdaTorDemo demo;

    @Before
    public void openReader() {
        device = attach(2, true);
        tv = new TextView(app);
        log = new LogMessage2UI(tv);
        demo = new ValdaTorDemo(device, app, log);
        // Opening here means every test below starts on an opened reader, and ReaderTest exits the
        // manager afterwards.
        demo.openCamera(false);
    }

    @Test
    public void getVersionShowsFirmwareAndBcd() {
        demo.GetVersion(tv);
        assertEquals("firmware version:AU3826GC2145-0105\n UsbBcd:0105", tv.getText().toString());
    }

    @Test
    public void eepromWriteThenReadShowsWrittenBytes() {
        demo.EEPROMWrite(tv);
        assertEquals("SG_EepromWrite result:\n", tv.getText().toString());
        demo.EEPROMRead(tv);
        String text = tv.getText().toString();
        assertTrue(text, text.startsWith("SG_EepromRead:\nRead buf[0]=0x40\nRead buf[1]=0x0\n"));
        // Bytes print in lower-case hex without zero padding, as in 0x0 and 0xd6, one line for
        // each index up to 31.
        assertTrue(text, text.contains("Read buf[5]=0xd6\n") && text.endsWith("Read buf[30]=0xb\nRead buf[31]=0x0\n"));
    }

    @Test
    public void autoPowerControlSucceeds() {
        demo.AutoPowerCtrlEnable(tv);
        assertEquals("SgSetAutoPower result:\nsuccess", tv.getText().toString());
        demo.AutoPowerCtrlDisable(tv);
        assertEquals("SgSetAutoPower result:\nsuccess", tv.getText().toString());
    }

    @Test
    public void usbSpeedShowsHighSpeed() {
        demo.UsbSpeed(tv);
        assertEquals("SgUsbSpeed result:\nspeed=3", tv.getText().toString());
    }

    @Test
    public void sensorResetThenReadShowsChipId() {
        demo.SensorReset(tv);
        assertEquals("SgSetSensorResetInit result:\nsuccess", tv.getText().toString());
        demo.SensorRead(tv);
        String text = tv.getText().toString();
        assertTrue(text, text.startsWith("SensorRead:\nRead buf[0]=0x21\nRead buf[1]=0x45\nRead buf[2]=0x0\n"));
    }

    @Test
    public void sensorAnswersOnlyWhileItsResetPinIsHigh() throws Exception {
        // With the reset pin driven low the sensor gives no answer, and setting the pin back to 1
        // restores the reads.
        demo.SensorResetPinSet((byte) 0);
        demo.SensorRead(tv);
        assertTrue(tv.getText().toString(), tv.getText().toString().startsWith("SensorRead:\nSensorRead fail"));
        demo.SensorResetPinSet((byte) 1);
        demo.SensorRead(tv);
        assertTrue(tv.getText().toString(), tv.getText().toString().startsWith("SensorRead:\nRead buf[0]=0x21"));
    }

    @Test
    public void upgradeFromAMissingFileReportsFailure() throws Exception {
        // A one-element array lets the lambda store the callback result; null means no result has
        // arrived yet.
        Integer[] result = {null};
        demo.upgrade("missing.bin", res -> result[0] = res);
        waitFor(5, () -> result[0] != null);
        // A missing firmware file is reported through the callback as -1.
        assertEquals(Integer.valueOf(-1), result[0]);
    }

    @Test
    public void ledTestBlinksTheLed() throws InterruptedException {
        demo.LedTest(tv);
        // The test first waits for the LED to come on, then for it to go off within two seconds,
        // which shows a blink rather than a steady light.
        waitFor(10, () -> ShadowAlCamNative.ledOn(device.getDeviceName()));
        waitFor(2, () -> !ShadowAlCamNative.ledOn(device.getDeviceName()));
    }

    @Test
    public void testStreamingHandsBitmapsToThePreviewCallback() throws Exception {
        // Frames are added from another thread while this thread reads the list, hence a
        // copy-on-write list.
        List<Bitmap> shown = new CopyOnWriteArrayList<>();
        demo.testStreaming((byte) 1, bitmap -> {
            shown.add(bitmap);
            return 0;
        });
        waitFor(5, () -> shown.size() >= 2);
        demo.stopCamera();
        assertEquals(640, shown.get(0).getWidth());
        assertEquals(960, shown.get(0).getHeight());
        // Stopping must leave the device open but no longer streaming.
        assertTrue(ShadowAlCamNative.isOpen(device.getDeviceName()) && !ShadowAlCamNative.isStreaming(device.getDeviceName()));
    }

    @Test
    public void testSnapshotReadsOneTriggeredFrame() throws Exception {
        demo.testSnapshot();
        StringBuilder logged = new StringBuilder();
        waitFor(3, () -> {
            try {
                // A null from read counts as no text. Output is gathered across polls because the
                // marker is searched for in all the text read so far.
                String s = log.read();
                logged.append(s == null ? "" : s);
            } catch (InterruptedException e) {
                // BooleanSupplier cannot throw a checked exception, so an interrupt is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            return logged.toString().contains("testSnapshot getAKImage result 0");
        });
        // After the snapshot the LED must be off and the stream stopped.
        assertTrue(!ShadowAlCamNative.ledOn(device.getDeviceName()) && !ShadowAlCamNative.isStreaming(device.getDeviceName()));
    }
}

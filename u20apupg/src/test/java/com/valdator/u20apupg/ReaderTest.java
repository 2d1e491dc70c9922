/*
 * Gives reader tests shared setup. Before each test it resets the simulated native layer and the
 * AlDevManager singleton. It offers a helper that registers fake USB devices with the shadow
 * UsbManager, and a polling wait that pumps the main looper until a condition holds.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.melrizo.U20APFwUpdate.AlDevManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.u20ap.ShadowAlCamNative;

/**
 * Base of the tests that attach simulated U20-AP readers: each test starts with no reader and a
 * fresh AlDevManager, and ends by exiting it.
 */
public abstract class ReaderTest {
    protected Application app;

    @Before
    public void freshReaders() {
        ShadowAlCamNative.reset();
        // Clearing the static singleton keeps manager state from an earlier test out of this one.
        ReflectionHelpers.setStaticField(AlDevManager.class, "instance", null);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void exitManager() {
        AlDevManager.getInstance(app).exit();
    }

    /** Attaches a reader (class 239, USB 2.0) as /dev/bus/usb/001/NNN. */
    protected UsbDevice attach(int number, boolean permitted) {
        return attach(number, 239, permitted);
    }

    protected UsbDevice attach(int number, int deviceClass, boolean permitted) {
        // Number 2 gives the name /dev/bus/usb/001/002 and serial SN2, so readers attached with
        // different numbers stay distinct.
        UsbDevice device = new UsbDevice.Builder(String.format("/dev/bus/usb/001/%03d", number), 0x0F00, 0x0020, deviceClass, 2, 1,
                "ValdaTor", "U20-AP", "2.00", new UsbConfiguration[0], "SN" + number, false, false, false, false, true).build(new IUsbSerialReader.Default());
        // The permitted flag decides whether the shadow manager reports USB permission as granted
        // for this device.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** Runs the main looper until the condition holds, failing after seconds. */
    protected static void waitFor(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The 1000L keeps the product in long arithmetic.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is false, so a condition that
            // already holds returns at once.
            assertTrue("condition not met in " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idling the main looper after each 20 ms sleep lets callbacks posted by background
            // work run before the condition is checked again.
            ShadowLooper.idleMainLooper();
        }
    }
}

/*
 * Verifies USB hotplug wiring. The manifest routes ACTION_USB_DEVICE_ATTACHED to MainActivity with
 * a usb-device filter, and AlDevManager forwards attach and detach broadcasts only for devices
 * matching the registered property. Unregistering is harmless when repeated or unpaired, and
 * MainActivity registers its own callback on creation. Broadcasts go through the application
 * context, and the main looper is drained after each so that receivers have run before anything is
 * asserted.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.melrizo.U20APFwUpdate.AlDevManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** USB attach and detach broadcasts reach the callback registered for matching devices. */
@RunWith(RobolectricTestRunner.class)
public class HotplugTest extends ReaderTest {

    private void broadcast(String action, UsbDevice device) {
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Receivers run on the main looper, so without idling it here the events list would still
        // be empty when checked.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAttachedReaderStartsMainActivity() throws Exception {
        ResolveInfo found = app.getPackageManager().resolveActivity(
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(MainActivity.class.getName(), found.activityInfo.name);
        XmlResourceParser filter = found.activityInfo.loadXmlMetaData(app.getPackageManager(), UsbManager.ACTION_USB_DEVICE_ATTACHED);
        // Advances the parser to the first usb-device start tag; the loop body is empty because
        // next() does the work.
        while (filter.next() != XmlResourceParser.START_TAG || !filter.getName().equals("usb-device")) {
        }
        // The three attributes are joined with spaces so that one assertion covers class, subclass
        // and protocol together.
        assertEquals("239 2 1", filter.getAttributeValue(null, "class") + " " + filter.getAttributeValue(null, "subclass") + " "
                + filter.getAttributeValue(null, "protocol"));
    }

    @Test
    public void registeredCallbackHearsMatchingDevicesOnly() {
        List<String> events = new ArrayList<>();
        AlDevManager.getInstance(app).register(new MyTargetDevProperty(239), new AlDevManager.OnDeviceStatusCallback() {
            public void onAttach(UsbDevice d) {
                events.add("attach " + d.getDeviceName());
            }

            public void onDettach(UsbDevice d) {
                events.add("detach " + d.getDeviceName());
            }
        });
        UsbDevice reader = attach(2, true);
        // The three-argument attach makes a second device that the registered property should not
        // match; its attach and detach broadcasts must add no events.
        UsbDevice storage = attach(3, 8, true);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, reader);
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, storage);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, storage);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, reader);
        // Only the reader's two events are expected, in the order they were broadcast.
        assertEquals(Arrays.asList("attach " + reader.getDeviceName(), "detach " + reader.getDeviceName()), events);
    }

    @Test
    public void unregisterWithoutOrAfterUnregisterIsHarmless() {
        AlDevManager manager = AlDevManager.getInstance(app);
        com.melrizo.camera.AlDevManager camera = com.melrizo.camera.AlDevManager.getInstance(app);
        try {
            // Two rounds call unregister on both the firmware-update and camera managers when
            // nothing was registered, then again right after; the test passes if neither call
            // throws.
            for (int i = 0; i < 2; i++) {
                manager.unregister();
                camera.unregister();
            }
        } finally {
            // exit runs in finally so the camera manager is exited even if an unregister throws.
            camera.exit();
        }
    }

    @Test
    public void mainActivityRegistersItsDeviceCallback() {
        // MyLog.msg is shared across tests, so it is cleared first; otherwise an onAttach line
        // logged by an earlier test could satisfy the check.
        Arrays.fill(MyLog.msg, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, attach(2, true));
        assertTrue(Arrays.stream(MyLog.msg).anyMatch(m -> m != null && m.contains("| onAttach ]")));
    }
}

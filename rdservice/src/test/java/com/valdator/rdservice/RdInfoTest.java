/*
 * Checks what RDINFO answers when started through RdRig. With a permitted reader, DEVICE_INFO
 * holds that reader's serial, a fixed DeviceInfo head and pass N, and RD_SERVICE_INFO is NOTREADY
 * and lists two interfaces. With no reader, or one whose USB permission is refused, srno is empty.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdInfoTest {

    /**
     * Returns the srno Param's value, with (?s) letting .* cross line breaks; without an srno
     * Param the whole DEVICE_INFO comes back and fails the comparison.
     */
    private static String srno(Intent answer) {
        return answer.getStringExtra("DEVICE_INFO").replaceAll("(?s).*name=\"srno\" value=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void rdServiceInfoGivesTheSerialPassAndInterfaces() {
        RdRig.start();
        DeviceSetup.sRDSVer = null;
        RdRig.attachReader("H20000007101", true);

        Intent answer = RdRig.answerOf(RDINFO.class, new Intent("in.gov.uidai.rdservice.fp.INFO"));
        // Twelve characters, under the 15 serial bytes JSGFPLib copies, so the serial comes back
        // whole.
        assertEquals("H20000007101", srno(answer));
        assertTrue(answer.getStringExtra("DEVICE_INFO"), answer.getStringExtra("DEVICE_INFO")
                .startsWith("<DeviceInfo rdsVer=\"1.0.5\" dpId=\"VALDATOR.SGI\" rdsId=\"SGI.AND.001\"  mi=\"HU20\" >"));
        assertTrue(answer.getStringExtra("DEVICE_INFO").contains("<Param name=\"pass\" value=\"N\" />"));
        assertEquals("<RDService status=\"NOTREADY\" info=\"ValdaTor India Registered device level 0\">"
                + "<Interface id=\"CAPTURE\" path=\"com.valdator.rdservice.Capture\" />"
                + "<Interface id=\"DEVICEINFO\" path=\"com.valdator.rdservice.Info\" /></RDService>",
                answer.getStringExtra("RD_SERVICE_INFO"));
    }

    @Test
    public void withoutAReaderOrItsPermissionTheSerialIsEmpty() {
        RdRig.start();
        assertEquals("", srno(RdRig.answerOf(RDINFO.class, new Intent())));

        final UsbDevice reader = RdRig.attachReader("H20000007102", false);
        // The reader lacks permission, so once the screen is up its request should sit in
        // ShadowUsbPermission.asked, and the consumer refuses it through that PendingIntent.
        assertEquals("", srno(RdRig.answerOf(RDINFO.class, new Intent(), null, a -> {
            // the permission answer goes to this app only
            assertEquals(a.getPackageName(), shadowOf(ShadowUsbPermission.asked).getSavedIntent().getPackage());
            RdRig.answerUsbPermission(reader, false);
        })));
    }
}

/*
 * Runs the devtest activity through RdRig and checks the diagnostic log it returns in DEVICE_TEST.
 * With a permitted reader, the log names the serial and ends in success. With no reader it ends in
 * the initialisation errors, and with a denied USB permission it ends in the permission error
 * lines.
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
public class DevtestTest {

    private static String log(Intent answer) {
        return answer.getStringExtra("DEVICE_TEST");
    }

    @Test
    public void diagnosticsPassWithAReader() {
        RdRig.start();
        RdRig.attachReader("H20000007201", true);

        String log = log(RdRig.answerOf(devtest.class, new Intent()));
        assertTrue(log, log.contains("\ndevice serial is H20000007201"));
        assertTrue(log, log.endsWith("\nSUCCESS : Device is working properly"));
    }

    @Test
    public void diagnosticsReportNoReaderOrADeniedPermission() {
        RdRig.start();
        // Clearing the connected flag after start makes devtest see no reader at all.
        MainActivity.bSecuConnected = false;
        String log = log(RdRig.answerOf(devtest.class, new Intent()));
        assertTrue(log, log.matches("(?s).*\nError : Device not detected\nError : Please check OTG settings or USB connector"
                + "\nInit Device returned \\d+\nError : Error Initalizing ValdaTor Device"));

        final UsbDevice reader = RdRig.attachReader("H20000007202", false);
        // The callback runs while devtest waits on the USB prompt. It first checks that the
        // permission answer is addressed to this app's package, then denies it.
        assertTrue(log(RdRig.answerOf(devtest.class, new Intent(), null, a -> {
            // the permission answer goes to this app only
            assertEquals(a.getPackageName(), shadowOf(ShadowUsbPermission.asked).getSavedIntent().getPackage());
            RdRig.answerUsbPermission(reader, false);
        })).endsWith("\nPermission not granted\nError : Permission not granted"));
    }
}

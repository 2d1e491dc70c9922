/*
 * Checks the SDK's refusals on simulated readers. A device marked busy rejects extension-unit
 * calls with ERR_BUSY. A preview mode of 2 is rejected before any device access, and opening fails
 * without permission or without a device. Each test attaches a reader through ReaderTest.attach
 * and opens it via the AlDevManager singleton, so a second open of a reader that is still held is
 * refused.
 */
package com.melrizo.U20APFwUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.valdator.u20apupg.DeviceHelper;
import com.valdator.u20apupg.ReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The errors the SDK checks for: busy device, invalid preview mode, no device, no permission. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathTest extends ReaderTest {

    private AlCameraDevice open(UsbDevice device) throws CameraException {
        return AlDevManager.getInstance(app).createCameraDevice(device);
    }

    @Test
    public void busyDeviceRefusesQueriesAndASecondOpen() throws Exception {
        UsbDevice device = attach(2, true);
        AlCameraDevice camera = open(device);
        // Marks the camera busy so the next two calls must fail; releaseBusy below clears the mark
        // before the second open is tried.
        camera.tryAcquireBusy();
        assertEquals("ERR_BUSY", assertThrows(CameraException.class, () -> camera.getAKXUS().SgLedControl((byte) 1)).getMessage());
        // xuRegRead reports busy as 163; the message's method name differs under Robolectric's
        // instrumentation, which adds a stack frame.
        String message = assertThrows(CameraException.class, () -> camera.getAKXUS().SgPreviewModeRead(new byte[1])).getMessage();
        assertTrue(message, message.endsWith(" fail(ERR_BUSY)"));
        camera.releaseBusy();
        // The earlier open still holds the device, so opening it again fails with code -6 even
        // though the busy mark has been released.
        assertEquals("open device fail -6", assertThrows(CameraException.class, () -> open(device)).getMessage());
    }

    @Test
    public void invalidPreviewModeIsRefusedBeforeTheDevice() throws Exception {
        AKXUS xus = open(attach(2, true)).getAKXUS();
        assertEquals("Invalid parameter 2", assertThrows(CameraException.class, () -> xus.SgPreviewModeWrite((byte) 2)).getMessage());
        byte[] mode = new byte[1];
        // Reading back still gives PREVIEW_SNAPSHOT_MODE, so the refused write left the stored
        // mode as it was.
        xus.SgPreviewModeRead(mode);
        assertEquals(AKXUS.PREVIEW_SNAPSHOT_MODE, mode[0]);
    }

    @Test
    public void withoutPermissionOrDeviceNothingOpens() {
        assertEquals("Open Device Permission denied", assertThrows(CameraException.class, () -> open(attach(2, false))).getMessage());
        // A one-element array lets the lambda store the result code; with no device given, open
        // reports -1 through its callback instead of throwing.
        int[] result = {0};
        new DeviceHelper(app, null, AlDevManager.getInstance(app)).open(r -> result[0] = r);
        assertEquals(-1, result[0]);
    }
}

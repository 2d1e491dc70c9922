/*
 * Drives MainActivity's buttons and dialogs against simulated readers and checks the visible
 * result: button text, toasts, dialog contents, and the open and streaming state reported by
 * ShadowAlCamNative. Helpers start the activity, press a button, answer the latest alert dialog,
 * and drain the main looper so that posted toasts and dialogs exist before they are read. Long
 * jobs such as the firmware upgrade and two-device streaming finish later, so those tests wait on
 * a condition with a limit instead of asserting at once.
 */
package com.valdator.u20apupg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.usb.UsbDevice;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.u20ap.ShadowAlCamNative;

/** The jobs MainActivity's buttons start, on simulated readers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest extends ReaderTest {

    private MainActivity start() {
        // setup() takes the activity through create, start and resume so its views and click
        // handlers are ready before a test touches them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String toast() {
        // Toasts appear from posted work, so the looper is drained before the latest one is read.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Presses Get Device and picks the first listed device. */
    private static void getDevice(MainActivity a) {
        a.findViewById(R.id.buttonGetDevice).performClick();
        // The device list opens as an alert dialog; clicking item 0 picks the first attached
        // reader.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void getDeviceOpensThePickedReaderAndClosesIt() {
        String name = attach(2, true).getDeviceName();
        MainActivity a = start();
        getDevice(a);
        // After opening, the button shows the device name above "Close"; a second press closes the
        // reader and restores the "Get Device" label.
        assertEquals(name + "\nClose", text(a, R.id.buttonGetDevice));
        assertTrue(ShadowAlCamNative.isOpen(name));

        a.findViewById(R.id.buttonGetDevice).performClick();
        assertEquals("Get Device", text(a, R.id.buttonGetDevice));
        assertFalse(ShadowAlCamNative.isOpen(name));
    }

    @Test
    public void getDeviceKeepsAStreamingReaderOpen() throws Exception {
        String name = attach(2, true).getDeviceName();
        MainActivity a = start();
        getDevice(a);
        // mSgDemo is private, so it is read by reflection to start streaming directly.
        ValdaTorDemo demo = ReflectionHelpers.getField(a, "mSgDemo");
        demo.startCamera((byte) 0, null);

        // Pressing the button while streaming must not close the reader: a toast explains why, and
        // the device stays open until stopCamera.
        a.findViewById(R.id.buttonGetDevice).performClick();
        assertEquals("Device is streaming", toast());
        assertTrue(ShadowAlCamNative.isOpen(name));
        demo.stopCamera();
    }

    @Test
    public void startUpgradesTheOpenReaderFromTheFirmwareFile() throws Exception {
        attach(2, true);
        MainActivity a = start();
        getDevice(a);
        a.onClickStart(null);
        // The upgrade finishes later, so the test waits, with a limit of 15, for the result text
        // to report PASS.
        waitFor(15, () -> text(a, R.id.TextViewResult).startsWith("upgrade result:PASS - Please plug out"));

        TextView tv = new TextView(a);
        ValdaTorDemo demo = ReflectionHelpers.getField(a, "mSgDemo");
        // A fresh TextView receives the version the reader now reports, which must start with the
        // version carried by the firmware file.
        demo.GetVersion(tv);
        assertTrue(tv.getText().toString(), tv.getText().toString().startsWith("firmware version:AU3826GC2145-0106"));
    }

    @Test
    public void startWithoutDeviceSaysNoDevice() {
        MainActivity a = start();
        a.onClickStart(null);
        assertEquals("No device", toast());
    }

    /** Checks both listed devices in the latest dialog and presses OK. */
    private static void pickTwo() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        // Both items must be checked before OK is pressed; the OK handler posts work, hence the
        // looper drain afterwards.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void streamTwoThenClose(int buttonId, String buttonText) throws Exception {
        String a1 = attach(2, true).getDeviceName();
        String a2 = attach(3, true).getDeviceName();
        MainActivity a = start();
        a.findViewById(buttonId).performClick();
        pickTwo();
        assertEquals("Close", text(a, buttonId));
        // Both readers must be streaming at the same moment within the first limit, then stop on
        // their own within the second; only then is Close pressed.
        waitFor(3, () -> ShadowAlCamNative.isStreaming(a1) && ShadowAlCamNative.isStreaming(a2));
        waitFor(15, () -> !ShadowAlCamNative.isStreaming(a1) && !ShadowAlCamNative.isStreaming(a2));

        a.findViewById(buttonId).performClick();
        // Closing completes later, so the label is polled until it returns to the button's
        // original text, and both readers must then be closed.
        waitFor(10, () -> text(a, buttonId).equals(buttonText));
        assertFalse(ShadowAlCamNative.isOpen(a1) || ShadowAlCamNative.isOpen(a2));
    }

    @Test
    public void twoDevicesStreamTogetherThenClose() throws Exception {
        streamTwoThenClose(R.id.BtonClickTestTwoDevices, "Two Devices");
    }

    @Test
    public void twoDevicesStreamInSequenceThenClose() throws Exception {
        streamTwoThenClose(R.id.BtonClickTestTwoDevicesSeq, "Two Devices Sequential");
    }

    @Test
    public void twoDevicesNeedTwoCheckedDevices() {
        attach(2, true);
        MainActivity a = start();
        a.onClickTestTwoDevices(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only one reader is attached and checked, so OK is refused with a toast and the button
        // keeps its label.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Not enough Devices", toast());
        assertEquals("Two Devices", text(a, R.id.BtonClickTestTwoDevices));
    }

    @Test
    public void aDeviceAttachedWhileTheTwoDeviceListIsOpenHasNoCheckBox() {
        attach(2, true);
        MainActivity a = start();
        int number = 3;
        for (int buttonId : new int[]{R.id.BtonClickTestTwoDevices, R.id.BtonClickTestTwoDevicesSeq}) {
            a.findViewById(buttonId).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // A reader attached after the dialog opened gets no checkable item, so checking item 0
            // still selects one device and OK is refused; number++ gives each round a distinct
            // reader.
            attach(number++, true);
            shadowOf(dialog).clickOnItem(0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("Not enough Devices", toast());
        }
    }

    private static String showLogcat(MainActivity a) {
        a.onClickShowLogcat(null);
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.logTextView)).getText().toString();
    }

    @Test
    public void logcatShowsLoggedLinesUntilCleared() {
        MainActivity a = start();
        Log.i("LogcatTest", "a line for the dialog");
        // The line is expected with its trailing newline, so the dialog must list log lines one
        // per line.
        assertTrue(showLogcat(a).contains("a line for the dialog\n"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(showLogcat(a).contains("a line for the dialog"));
    }

    @Test
    public void logcatDialogOpensAndExitEndsTheProcess() throws Exception {
        MainActivity a = start();
        a.onClickShowLogcat(null);
        ShadowLooper.idleMainLooper();
        Dialog logs = ShadowDialog.getLatestDialog();
        assertTrue(logs.isShowing());
        // The title is matched together with its trailing space.
        assertEquals("Logcat ", shadowOf((AlertDialog) logs).getTitle().toString());

        int[] exitStatus = {-1};
        // A temporary SecurityManager keeps System.exit from ending the test JVM: checkPermission
        // allows everything else, while checkExit records the status and throws.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                exitStatus[0] = status;
                throw new SecurityException("exit " + status);
            }
        });
        // If exit runs on the calling thread, the SecurityException lands in the catch; if it runs
        // elsewhere, waitFor sees the recorded status. Either way the status must be 0, and the
        // starting value of -1 shows whether exit was reached at all.
        try {
            a.onClickExit(null);
            waitFor(10, () -> exitStatus[0] == 0);
        } catch (SecurityException expected) {
            assertEquals(0, exitStatus[0]);
        } finally {
            // The previous manager is restored so that later tests run without the exit
            // interception.
            System.setSecurityManager(before);
        }
    }
}

/*
 * Robolectric tests of the Info activity's RD_SERVICE_INFO status and DEVICE_INFO. The first call
 * registers the reader and stores the dc, certificate files and idHash. Later calls answer from
 * the stored registration until the sync gap passes, which is 24 hours in production and 30
 * minutes in staging. Server messages, setup updates, server errors, missing readers, denied
 * permissions, test-keys builds and a cancelled serial screen each give NOTREADY.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import ValdaTor.FDxSDKPro.JSGFPLib;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static Intent deviceInfo() {
        return RdRig.answerOf(Info.class, new Intent("com.valdator.rdservice.Info"));
    }

    private static String status(Intent answer) {
        // The greedy prefix captures the last status value in the text; if no status attribute is
        // present, the whole string comes back unchanged.
        return answer.getStringExtra("RD_SERVICE_INFO").replaceAll("(?s).*status=\"(\\w+)\".*", "$1");
    }

    /** Writes the last sync time back by the given minutes. */
    private static void lastSyncAgo(Application app, int minutes) {
        // The offset is computed in long milliseconds; for example, 1440 minutes gives 86400000.
        String ago = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() - minutes * 60000L));
        PreferrenceConnector.writeString(app, "lastsync", ago);
    }

    @Test
    public void deviceInfoRegistersTheReaderThenAnswersFromItUntilTheSyncGap() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007001", true);

        Intent first = deviceInfo();
        assertEquals("READY", status(first));
        String dc = PreferrenceConnector.readString(app, "dc", "");
        String info = first.getStringExtra("DEVICE_INFO");
        // DEVICE_INFO must carry the dc that registration stored, together with the serial and a
        // pass value of N.
        assertTrue(info, info.contains(" dpId=\"VALDATOR.SGI\" rdsId=\"SGI.AND.001\"  mi=\"HU20\" dc=\"" + dc + "\" mc=\"MII"));
        assertTrue(info, info.contains("<Param name=\"srno\" value=\"H20000007001\" /><Param name=\"pass\" value=\"N\" />"));
        for (String f : new String[]{"cert_1.pem", "cert_2.pem", "cert_3.pem", "device.p12"}) {
            assertTrue(f, new File(app.getFilesDir(), f).exists());
        }
        // The idHash must be 44 characters, the length of padded Base64 for 32 bytes.
        assertEquals(44, PreferrenceConnector.readString(app, "idHash", "").length());

        // At one minute short of 24 hours no sync happens, so lastsync is unchanged. At a full 24
        // hours a sync rewrites lastsync but keeps the dc.
        lastSyncAgo(app, 23 * 60 + 59);
        String inGap = PreferrenceConnector.readString(app, "lastsync", "");
        assertEquals("READY", status(deviceInfo()));
        assertEquals(inGap, PreferrenceConnector.readString(app, "lastsync", ""));

        lastSyncAgo(app, 24 * 60);
        assertEquals("READY", status(deviceInfo()));
        assertNotEquals(inGap, PreferrenceConnector.readString(app, "lastsync", ""));
        assertEquals(dc, PreferrenceConnector.readString(app, "dc", ""));
    }

    @Test
    public void stagingRegistersOnItsOwnPathsAndSyncsAfterHalfAnHour() {
        Application app = RdRig.start();
        MainActivity.tstEnv = "Staging";
        RdRig.attachReader("H20000007002", true);

        assertEquals("READY", status(deviceInfo()));
        // Staging writes cert_0.pem instead of the production cert_1.pem.
        assertTrue(new File(app.getFilesDir(), "cert_0.pem").exists());
        assertFalse(new File(app.getFilesDir(), "cert_1.pem").exists());

        lastSyncAgo(app, 30);
        String before = PreferrenceConnector.readString(app, "lastsync", "");
        assertEquals("READY", status(deviceInfo()));
        assertNotEquals(before, PreferrenceConnector.readString(app, "lastsync", ""));
    }

    @Test
    public void serverMessagesAndAnInvalidBuildLeaveItNotReady() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007003", true);
        RdRig.server.setRdsMsg("H20000007003", "IMPORTANT: device recalled");
        assertEquals("NOTREADY", status(deviceInfo()));

        // The stored rdsMsg is cleared between cases so that the earlier message does not decide
        // the next status.
        PreferrenceConnector.writeString(app, "rdsMsg", "");
        RdRig.attachReader("H20000007004", true);
        RdRig.server.setRdsMsg("H20000007004", "UPDATE: version 2 is out");
        assertEquals("NOTREADY", status(deviceInfo()));
        // An UPDATE message also raises exactly one notification.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        PreferrenceConnector.writeString(app, "rdsMsg", "");
        RdRig.attachReader("H20000007005", true);
        RdRig.server.setUpdateType("H20000007005", "SETUP");
        // With update type SETUP, the first call's answer is not checked; the second call must be
        // NOTREADY.
        deviceInfo();
        assertEquals("NOTREADY", status(deviceInfo()));
    }

    @Test
    public void aServerErrorLeavesItNotReadyUnlessAnEarlierRegistrationStands() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007006", true);
        RdRig.server.setError("H20000007006", "ActivateDeviceV2Req", "Device blocked");
        assertEquals("NOTREADY", status(deviceInfo()));

        // Clearing the error with null lets the same serial register and become READY.
        RdRig.server.setError("H20000007006", "ActivateDeviceV2Req", null);
        assertEquals("READY", status(deviceInfo()));

        // A failing status check at sync time keeps READY and leaves lastsync as it was.
        RdRig.server.setError("H20000007006", "CheckSCStatusReq", "Server busy");
        lastSyncAgo(app, 24 * 60);
        String before = PreferrenceConnector.readString(app, "lastsync", "");
        assertEquals("READY", status(deviceInfo()));
        assertEquals(before, PreferrenceConnector.readString(app, "lastsync", ""));
    }

    @Test
    public void noReaderOrADeniedUsbPermissionGivesNotReady() {
        Application app = RdRig.start();
        final UsbDevice reader = RdRig.attachReader("H20000007007", false);
        // The callback answers the USB prompt: a denial gives NOTREADY and a grant gives READY.
        // Removing the device afterwards gives NOTREADY again.
        assertEquals("NOTREADY", status(RdRig.answerOf(Info.class, new Intent(), null,
                a -> RdRig.answerUsbPermission(reader, false))));
        assertEquals("READY", status(RdRig.answerOf(Info.class, new Intent(), null,
                a -> RdRig.answerUsbPermission(reader, true))));

        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(reader);
        assertEquals("NOTREADY", status(deviceInfo()));
    }

    @Test
    public void aDeniedAppPermissionOrARootedDeviceGivesNotReady() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007008", true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The permission result is delivered by hand with notifications denied and phone state
        // granted, and that alone must give NOTREADY.
        assertEquals("NOTREADY", status(RdRig.answerOf(Info.class, new Intent(), null,
                a -> a.onRequestPermissionsResult(Info.REQUEST_WRITE_STORAGE, new String[]{Manifest.permission.POST_NOTIFICATIONS,
                        Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}))));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The test-keys build tag by itself turns READY into NOTREADY, since the permission is
        // granted again first.
        ShadowBuild.setTags("test-keys");
        assertEquals("NOTREADY", status(deviceInfo()));
    }

    @Test
    public void aCancelledSerialScreenOrNoReaderHandedOverAfterInitGivesNotReady() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007009", true);
        MainActivity.bisManaged = true;
        try {
            assertEquals("NOTREADY", status(RdRig.answerOf(Info.class, new Intent(), null,
                    a -> shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null))));
        } finally {
            MainActivity.bisManaged = false;
        }

        // A library that reports no USB device after initialisation must also give NOTREADY.
        MainActivity.masterjsgfplib = new JSGFPLib(app, (UsbManager) app.getSystemService(Context.USB_SERVICE),
                app.getFilesDir().getPath()) {
            @Override
            public UsbDevice GetUsbDevice() {
                return null;
            }
        };
        assertEquals("NOTREADY", status(deviceInfo()));
    }
}

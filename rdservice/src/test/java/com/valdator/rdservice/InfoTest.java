package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static Intent deviceInfo() {
        return RdRig.answerOf(Info.class, new Intent("com.valdator.rdservice.Info"));
    }

    private static String status(Intent answer) {
        return answer.getStringExtra("RD_SERVICE_INFO").replaceAll("(?s).*status=\"(\\w+)\".*", "$1");
    }

    /** Writes the last sync time back by the given minutes. */
    private static void lastSyncAgo(Application app, int minutes) {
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
        assertTrue(info, info.contains(" dpId=\"VALDATOR.SGI\" rdsId=\"SGI.AND.001\"  mi=\"HU20\" dc=\"" + dc + "\" mc=\"MII"));
        assertTrue(info, info.contains("<Param name=\"srno\" value=\"H20000007001\" /><Param name=\"pass\" value=\"N\" />"));
        for (String f : new String[]{"cert_1.pem", "cert_2.pem", "cert_3.pem", "device.p12"}) {
            assertTrue(f, new File(app.getFilesDir(), f).exists());
        }
        assertEquals(44, PreferrenceConnector.readString(app, "idHash", "").length());

        lastSyncAgo(app, 23 * 60 + 59);
        String inGap = PreferrenceConnector.readString(app, "lastsync", "");
        assertEquals("READY", status(deviceInfo()));
        assertEquals(inGap, PreferrenceConnector.readString(app, "lastsync", ""));

        lastSyncAgo(app, 24 * 60);
        assertEquals("READY", status(deviceInfo()));
        assertNotEquals(inGap, PreferrenceConnector.readString(app, "lastsync", ""));
        assertEquals(dc, PreferrenceConnector.readString(app, "dc", ""));
    }
}

/*
 * Drives RDLOCK through RdRig as a calling activity would and reads the errCode of its PID_DATA
 * Resp, then checks the reader's password through the pass Param of Info's DEVICE_INFO. Only the
 * helper component, package and class both, gets 0. Another caller, or none, gets 995, and a lock
 * with no reader attached gets 999. Malformed, cut or missing lock_info gets 999 and leaves pass
 * at N. A reset set on the server brings pass back to N and is reported in the last lock status
 * body.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Base64;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RdLockTest {

    private static final ComponentName HELPER = new ComponentName("com.valdator.rdservicehelper", "com.valdator.rdservicehelper.RDHelper");
    /**
     * Filled with 0xFF below, matching the 16 bytes JSGFPLib gives a serial that has no password
     * yet, so oldpass fits a fresh reader.
     */
    private static final byte[] DEFAULT = new byte[16];
    /**
     * Sixteen bytes, the only length JSGFPLib.setPassword accepts for the new password.
     */
    private static final byte[] SECRET = "0123456789abcdef".getBytes();

    static {
        Arrays.fill(DEFAULT, (byte) 0xFF);
    }

    /**
     * Left open, without its closing tag, so each test can append a good end or a broken one, or
     * cut the password attribute off.
     */
    private static final String INFO = "<lock_info oldpass=\"" + Base64.encodeToString(DEFAULT, Base64.NO_WRAP) + "\" password=\""
            + Base64.encodeToString(SECRET, Base64.NO_WRAP) + "\"";

    private static String lock(ComponentName caller) {
        return lock(caller, new Intent().putExtra("lock_info", INFO + "/>"));
    }

    private static String lock(ComponentName caller, Intent intent) {
        // Passes a no-op consumer to reach the answerOf overload that accepts a null caller and
        // destroys the finished screen.
        return RdRig.answerOf(RDLOCK.class, intent, caller, a -> { }).getStringExtra("PID_DATA");
    }

    private static String pass(Intent deviceInfo) {
        // Returns the pass Param's value; if the Param is absent, the whole DEVICE_INFO is
        // returned and the comparison fails.
        return deviceInfo.getStringExtra("DEVICE_INFO").replaceAll("(?s).*name=\"pass\" value=\"([^\"]*)\".*", "$1");
    }

    @Test
    public void theHelperAppSetsTheReaderPassword() {
        RdRig.start();
        RdRig.attachReader("H20000007401", true);
        assertEquals("N", pass(RdRig.answerOf(Info.class, new Intent())));

        assertEquals("<Resp errCode=\"0\"/>", lock(HELPER));
        assertEquals("Y", pass(RdRig.answerOf(Info.class, new Intent())));
    }

    @Test
    public void anotherCallerOrAPlainStartGets995AndNoReader999() {
        RdRig.start();
        // No reader has been attached yet in this test.
        assertEquals("<Resp errCode=\"999\"/>", lock(HELPER));
        RdRig.attachReader("H20000007402", true);
        RdRig.answerOf(RDINFO.class, new Intent());
        assertEquals("<Resp errCode=\"995\"/>", lock(new ComponentName("com.other.app", "com.other.app.Main")));
        // Same class as the helper under another package: matching the class name alone is not
        // enough.
        assertEquals("<Resp errCode=\"995\"/>", lock(new ComponentName("com.other.app", HELPER.getClassName())));
        assertEquals("<Resp errCode=\"995\"/>", lock(null));
    }

    @Test
    public void malformedIncompleteOrMissingLockInfoGives999() {
        RdRig.start();
        RdRig.attachReader("H20000007404", true);
        RdRig.answerOf(RDINFO.class, new Intent());
        // A stray "<" after the closed element makes the XML malformed.
        assertEquals("<Resp errCode=\"999\"/>", lock(HELPER, new Intent().putExtra("lock_info", INFO + "/><")));
        // Keeps only the oldpass attribute.
        assertEquals("<Resp errCode=\"999\"/>", lock(HELPER, new Intent().putExtra("lock_info", INFO.substring(0, INFO.indexOf(" password")) + "/>")));
        assertEquals("<Resp errCode=\"999\"/>", lock(HELPER, new Intent()));
        assertEquals("N", pass(RdRig.answerOf(Info.class, new Intent())));
    }

    @Test
    public void aResetOrderedByTheServerPutsTheDefaultPasswordBack() {
        RdRig.start();
        RdRig.attachReader("H20000007403", true);
        RdRig.answerOf(RDINFO.class, new Intent());
        assertEquals("<Resp errCode=\"0\"/>", lock(HELPER));

        RdRig.server.setResetPassword("H20000007403", "1");
        Intent info = RdRig.answerOf(Info.class, new Intent());
        // Pulls the status attribute out of RD_SERVICE_INFO.
        assertEquals("READY", info.getStringExtra("RD_SERVICE_INFO").replaceAll("(?s).*status=\"(\\w+)\".*", "$1"));
        assertEquals("N", pass(info));
        List<String> locks = RdRig.server.getLockStatusBodies();
        // The reset report is expected in the most recent lock status body the server received.
        String last = locks.get(locks.size() - 1);
        assertTrue(last, last.contains("<Device Serial=\"H20000007403") && last.contains("LockOp=\"RESET\" errCode=\"0\""));
    }
}

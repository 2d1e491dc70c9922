/*
 * Robolectric tests of the Details table, read row by row into a label-to-value map. Before any
 * registration every registration row shows Not Initialized, with fixed DPID, PASSWORD and
 * WHITELIST defaults. After the Info activity registers a reader against the test server, the rows
 * mirror the stored registration and server settings. A revoked device that fails reactivation
 * after a forced sync shows an empty D certificate expiry.
 */
package com.valdator.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    private static Map<String, String> rows() {
        // A fresh Details activity is built on each call, so the rows reflect whatever was stored
        // before the call.
        TableLayout table = Robolectric.buildActivity(Details.class).setup().get().findViewById(R.id.tbllayout);
        // The insertion order is kept so that the toString comparison below also checks the row
        // order; a repeated label would keep only its last value.
        Map<String, String> rows = new LinkedHashMap<>();
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            rows.put(((TextView) row.getChildAt(0)).getText().toString(), ((TextView) row.getChildAt(1)).getText().toString());
        }
        return rows;
    }

    @Test
    public void detailsShowTheStoredRegistration() {
        Application app = RdRig.start();
        assertEquals("{MI=Not Initialized, DPID=VALDATOR.SGI, RDSID=Not Initialized, RDSVER=Not Initialized, "
                + "DC=Not Initialized, SRNO=Not Initialized, PASSWORD=No, WHITELIST=all;, STATUS=Not Initialized, "
                + "CUSTOMER=Not Initialized, RDS EXPIRY=Not Initialized, CERT EXPIRY(P)=Not Initialized, "
                + "CERT EXPIRY(PP)=Not Initialized, CERT EXPIRY(S)=Not Initialized, CERT EXPIRY(D)=Not Initialized, "
                + "CERT EXPIRY(DP)=Not Initialized}", rows().toString());

        RdRig.attachReader("H20000007301", true);
        RdRig.server.setWhitelist("H20000007301", "com.bank.app");
        RdRig.server.setCustomer("H20000007301", "Bank");
        RdRig.answerOf(Info.class, new Intent());
        Map<String, String> rows = rows();
        assertEquals("HU20", rows.get("MI"));
        assertEquals("SGI.AND.001", rows.get("RDSID"));
        assertEquals("1.0.5", rows.get("RDSVER"));
        // The DC row shows the stored dc with spaces put around each hyphen.
        assertEquals(PreferrenceConnector.readString(app, "dc", "").replace("-", " - "), rows.get("DC"));
        assertEquals("H20000007301", rows.get("SRNO").trim());
        assertEquals("N", rows.get("PASSWORD"));
        assertEquals("com.bank.app", rows.get("WHITELIST"));
        assertEquals("READY", rows.get("STATUS"));
        assertEquals("Bank", rows.get("CUSTOMER"));
        // RDS expiry and DP certificate expiry both equal the server CA certificate's notAfter,
        // formatted yyyyMMdd in the default zone. The D expiry is checked only for eight digits.
        String expiry = new SimpleDateFormat("yyyyMMdd").format(RdRig.server.getCaCertificate().getNotAfter());
        assertEquals(expiry, rows.get("RDS EXPIRY"));
        assertEquals(expiry, rows.get("CERT EXPIRY(DP)"));
        assertTrue(rows.get("CERT EXPIRY(D)").matches("\\d{8}"));
    }

    @Test
    public void aRevokedCertificateLeavesNoExpiry() {
        Application app = RdRig.start();
        RdRig.attachReader("H20000007302", true);
        RdRig.answerOf(Info.class, new Intent());
        RdRig.server.revoke("H20000007302");
        RdRig.server.setError("H20000007302", "ActivateDeviceV2Req", "Device blocked");
        // Moving lastsync far into the past forces the next Info call to sync, so it meets the
        // revocation and the blocked activation.
        PreferrenceConnector.writeString(app, "lastsync", "2000-01-01T00:00:00");
        RdRig.answerOf(Info.class, new Intent());
        assertEquals("", rows().get("CERT EXPIRY(D)"));
    }
}

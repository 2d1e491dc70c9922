/*
 * Narrows the base server post to IOException and the two security exceptions declared here, so a
 * keystore or certificate failure surfaces as an IOException. Errors then go to logcat and each
 * reply goes to the device log.
 */
package com.valdator.rdservice;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Posts SetLockStatusReq (the lock log) as RDServerStatus does; the answer and any failure are
 * only logged.
 */
class devCheck extends RDServerStatus {

    @Override
    String post(String url, String xmlBody, Activity activity) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        try {
            return super.post(url, xmlBody, activity);
        } catch (KeyStoreException | CertificateException e) {
            // The cause is kept inside the IOException, so the original keystore or certificate
            // failure can still be read from the stack trace.
            throw new IOException(e);
        }
    }

    @Override
    void onError(String error) {
        Log.e("devCheck", error);
    }

    @Override
    void onReply(String data) {
        // Each reply is added as one line with a trailing newline, so successive lock status
        // answers stay separate in the log.
        DevFunctions.appendLog("Lock Status Response :" + data + "\n");
    }
}

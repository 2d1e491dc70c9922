package com.valdator.rdservice;

import android.app.Activity;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts CheckSCStatusReq as RDServerStatus does; the answer goes to DeviceSetup.onCSCStatus with
 * the wire certificate type. The registration chain goes on only from that answer, so a failed
 * post ends it through DeviceSetup.onSockError.
 */
class CheckSCStatus extends RDServerStatus {

    private int certtype;

    String post(String url, String xmlBody, Activity activity, int certtype) throws IOException, NoSuchAlgorithmException, KeyManagementException {
        this.certtype = certtype;
        try {
            return post(url, xmlBody, activity);
        } catch (KeyStoreException | CertificateException e) {
            throw new IOException(e);
        }
    }

    @Override
    void onError(String error) {
        DeviceSetup.onSockError(error);
    }

    @Override
    void onReply(String data) throws XmlPullParserException, IOException {
        try {
            DeviceSetup.onCSCStatus(data, certtype);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}

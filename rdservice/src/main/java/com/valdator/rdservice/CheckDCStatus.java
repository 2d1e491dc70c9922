package com.valdator.rdservice;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts CheckDCStatusReq as RDServerStatus does; the answer goes to DeviceSetup.onCDCStatus.
 * A failed post is only logged.
 */
class CheckDCStatus extends RDServerStatus {

    @Override
    void onError(String error) {
        Log.e("CheckDCStatus", error);
    }

    @Override
    void onReply(String data) throws XmlPullParserException, IOException {
        DeviceSetup.onCDCStatus(data);
    }
}

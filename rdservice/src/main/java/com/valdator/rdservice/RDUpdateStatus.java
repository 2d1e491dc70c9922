package com.valdator.rdservice;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts CheckRDStatusV2Req as RDServerStatus does; the answer goes to DeviceSetup.onRDUStatus.
 * A failed post is only logged.
 */
class RDUpdateStatus extends RDServerStatus {

    @Override
    void onError(String error) {
        Log.e("RDUpdateStatus", error);
    }

    @Override
    void onReply(String data) throws XmlPullParserException, IOException {
        DeviceSetup.onRDUStatus(data);
    }
}

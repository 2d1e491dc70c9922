package com.valdator.rdservice;

import android.util.Log;

/**
 * Posts SetCaptureStatusReq as RDServerStatus does; the answer and any failure are only logged.
 */
class SendLog extends RDServerStatus {

    @Override
    void onError(String error) {
        Log.e("SendLog", error);
    }

    @Override
    void onReply(String data) {
        DevFunctions.appendLog("Capture Log Response :" + data + "\n");
    }
}

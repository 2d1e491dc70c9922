package com.valdator.rdservice;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts ActivateDeviceV2Req and SignDeviceKeyV2Req as RDServerStatus does; the answers go to
 * DeviceSetup.onADRResp, a failed post to DeviceSetup.onSockError.
 */
class ADRCSRPost extends RDServerStatus {

    @Override
    void onError(String error) {
        DeviceSetup.onSockError(error);
    }

    @Override
    void onReply(String data) throws XmlPullParserException, IOException {
        try {
            DeviceSetup.onADRResp(data);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }
}

package com.valdator.rdservice;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * ShadowUsbManager that also keeps the PendingIntent of the app's last USB permission request,
 * through which Android gives the user's answer (RdRig.answerUsbPermission).
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {

    static PendingIntent asked;

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        asked = pi;
    }
}

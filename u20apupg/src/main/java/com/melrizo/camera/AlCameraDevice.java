package com.melrizo.camera;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.melrizo.U20APFwUpdate.CameraException;

/** The camera device of com.melrizo.U20APFwUpdate, openable from this package's AlDevManager. */
public class AlCameraDevice extends com.melrizo.U20APFwUpdate.AlCameraDevice {
    AlCameraDevice(Context context, UsbDevice usbDevice, AlCamNative nativeLibrary) throws CameraException {
        super(context, usbDevice, nativeLibrary);
    }
}

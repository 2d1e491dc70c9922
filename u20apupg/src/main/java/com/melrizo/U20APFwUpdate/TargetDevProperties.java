package com.melrizo.U20APFwUpdate;

import android.hardware.usb.UsbDevice;

/** Decides which USB devices a device list or hotplug registration is about. */
public interface TargetDevProperties {
    Boolean isDevTarget(UsbDevice usbDevice);
}

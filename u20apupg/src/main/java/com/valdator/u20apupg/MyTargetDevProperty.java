/*
 * Matches a UsbDevice against a product ID, vendor ID and device class, where a field left at 0
 * matches anything. The constructors choose which fields get set. isDevTarget checks the fields in
 * that order and logs the first mismatch.
 */
package com.valdator.u20apupg;

import android.hardware.usb.UsbDevice;

import com.melrizo.U20APFwUpdate.TargetDevProperties;

public class MyTargetDevProperty implements TargetDevProperties {
    int classId;
    int pid;
    int vid;

    private MyTargetDevProperty() {
    }

    public MyTargetDevProperty(int pid, int vid, int classId) {
        this.pid = pid;
        this.vid = vid;
        this.classId = classId;
    }

    public MyTargetDevProperty(int pid, int vid) {
        this.pid = pid;
        this.vid = vid;
    }

    public MyTargetDevProperty(int classId) {
        this.classId = classId;
    }

    /**
     * Returns a boxed false at the first mismatch. For example, when built with (pid, vid) only,
     * classId stays 0, so any device class passes once both IDs match.
     */
    public Boolean isDevTarget(UsbDevice device) {
        Boolean ret = false;
        if (this.pid != 0) {
            if (device.getProductId() != this.pid) {
                MyLog.d("Comparing " + this.pid + " to " + device.getProductId());
                return ret;
            }
        }
        if (this.vid != 0) {
            if (device.getVendorId() != this.vid) {
                MyLog.d("Comparing " + this.vid + " to " + device.getVendorId());
                return ret;
            }
        }
        if (this.classId != 0) {
            if (device.getDeviceClass() != this.classId) {
                MyLog.d("Comparing" + this.classId + " to " + device.getDeviceClass());
                return ret;
            }
        }
        return true;
    }
}

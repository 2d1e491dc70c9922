package com.valdator.u20apupg;

class FirmwareUpgradeCallback implements OnReadyCallback {
    remote_check remoteCheck;

    public FirmwareUpgradeCallback(remote_check remoteCheck) {
        this.remoteCheck = remoteCheck;
    }

    @Override
    public int deviceReady(int result) {
        // Passes result on to remoteCheck. The return value is always 0, whatever result is.
        remoteCheck.returnfromhere(result);
        return 0;
    }
}

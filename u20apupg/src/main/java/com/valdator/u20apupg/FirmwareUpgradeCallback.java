package com.valdator.u20apupg;

class FirmwareUpgradeCallback implements OnReadyCallback {
    remote_check thisrct;

    public FirmwareUpgradeCallback(remote_check thisrct) {
        this.thisrct = thisrct;
    }

    @Override
    public int deviceReady(int i) {
        // Passes the ready value on to thisrct. The return value is always 0, whatever i is.
        thisrct.returnfromhere(i);
        return 0;
    }
}

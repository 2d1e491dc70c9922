package com.valdator.u20apupg;

class OpenCameraCallback implements OnReadyCallback {
    remote_check remoteCheck;

    public OpenCameraCallback(remote_check remoteCheck) {
        this.remoteCheck = remoteCheck;
    }

    /**
     * Any nonzero event is passed on as -1, and the return is always 0.
     */
    public int deviceReady(int event) {
        if (event == 0)
            // assign this to where caller will take action after device is ready.
            remoteCheck.doUpgrade();
        else
            remoteCheck.returnfromhere(-1);
        return 0;
    }
}

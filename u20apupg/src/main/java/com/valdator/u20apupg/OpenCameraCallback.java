package com.valdator.u20apupg;

class OpenCameraCallback implements OnReadyCallback {
    remote_check thisrct;

    public OpenCameraCallback(remote_check cb) {
        this.thisrct = cb;
    }

    /**
     * Any nonzero event is passed on as -1, and the return is always 0.
     */
    public int deviceReady(int event) {
        if (event == 0)
            // assign this to where caller will take action after device is ready.
            thisrct.doUpgrade();
        else
            thisrct.returnfromhere(-1);
        return 0;
    }
}

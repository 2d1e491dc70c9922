package com.melrizo.U20APFwUpdate;

/**
 * Maps a native result to an AlErrorCode code. The native library returns 0 for success and
 * libusb's negative error numbers (-1 I/O ... -12 not supported) otherwise; -6 busy becomes 163
 * and -7 timeout 164.
 */
public class Errors {
    public static int toErrorCode(int nativeResult) {
        if (nativeResult == 0) {
            return AlErrorCode.SUCCESS;
        }
        if (nativeResult >= -12 && nativeResult <= -1) {
            return AlErrorCode.ERR_IO - 1 - nativeResult;
        }
        return AlErrorCode.ERR_OTHER;
    }
}

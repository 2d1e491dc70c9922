/*
 * Turns an SDK error code into a readable name: SUCCESS for zero, a name from the table for the
 * block of consecutive error codes, and a text carrying the number for anything else.
 */
package com.melrizo.U20APFwUpdate;

/**
 * Error codes of the SDK, one per libusb error number in the same order (158 is libusb's -1).
 */
public class AlErrorCode {
    public static final int SUCCESS = 0;
    public static final int ERR_IO = 158;
    public static final int ERR_BUSY = 163;
    public static final int ERR_TIMEOUT = 164;
    public static final int ERR_OTHER = 170;

    private static final String[] NAMES = {"ERR_IO", "ERR_INVALID_PARAM", "ERR_ACCESS",
            "ERR_NO_DEVICE", "ERR_NOT_FOUND", "ERR_BUSY", "ERR_TIMEOUT", "ERR_OVERFLOW", "ERR_PIPE",
            "ERR_INTERRUPTED", "ERR_NO_MEM", "ERR_NOT_SUPPORTED", "ERR_OTHER"};

    public static String errorCode2String(int code) {
        if (code == SUCCESS) {
            return "SUCCESS";
        }
        // The table is indexed by offset from ERR_IO through ERR_OTHER, so 164 gives NAMES[6],
        // "ERR_TIMEOUT"; 171 or 100 fall through to the unknown text.
        if (code >= ERR_IO && code <= ERR_OTHER) {
            return NAMES[code - ERR_IO];
        }
        return "ERR_UNKNOWN(" + code + ")";
    }
}

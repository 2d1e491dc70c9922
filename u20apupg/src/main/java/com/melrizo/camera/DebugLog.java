package com.melrizo.camera;

/** This package's logger, writing into com.melrizo.debuglog.DebugLog. */
class DebugLog {
    static final DebugLog logger = new DebugLog();

    /** Logs the name of the calling method. */
    void trace() {
        com.melrizo.debuglog.DebugLog.logLine("%s", new Exception().getStackTrace()[1].getMethodName());
    }

    void log(String message) {
        com.melrizo.debuglog.DebugLog.logLine("%s", message);
    }
}

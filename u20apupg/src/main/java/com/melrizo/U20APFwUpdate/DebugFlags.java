package com.melrizo.U20APFwUpdate;

/** Build switches of the SDK. */
public class DebugFlags {
    public static boolean debugEnabled = false;
    /** When set, opening a device puts it into snapshot preview mode. */
    public static boolean previewModeEnabled = true;
}

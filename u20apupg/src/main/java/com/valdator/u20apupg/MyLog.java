/*
 * Collects log lines in a static 150-slot ring buffer and also sends them to android.util.Log
 * under the "AlCamera" tag, but only while mIsLogOpen is true. Each public logging method builds a
 * string, stores it at currentIndex, then calls updateMsgIndex to move forward; the level-gated
 * methods first test one bit of debugLevel. The caller's location comes from a new exception's
 * stack trace, so the helpers that read it must be called directly from the logging method.
 */
package com.valdator.u20apupg;

import android.util.Log;

public class MyLog {
    public static final String TAG = "AlCamera";
    private static final byte DBG_LEVEL_DEBUG = (byte) 4;
    private static final byte DBG_LEVEL_ERROR = (byte) 1;
    private static final byte DBG_LEVEL_IO = (byte) 16;
    private static final byte DBG_LEVEL_VERBOSE = (byte) 8;
    private static final byte DBG_LEVEL_WARN = (byte) 2;
    private static final String BOTTOM_BORDER = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
    /**
     * Bit mask of enabled levels: 23 is 16+4+2+1, so IO, debug, warn and error pass, while verbose
     * (8) is off and v() returns at once.
     */
    private static byte debugLevel = 23;
    private static boolean DBG_FRAME = false;
    private static boolean DBG_RECORD = false;
    private static final String ERROR_PREFIX = "XXXXXXXXXXXXXX";
    private static final String ENTER_PREFIX = "============>";
    private static final String LEAVE_PREFIX = "<-----------------";

    protected static final int MAX_DBG_MESSAGE = 150;
    protected static String[] msg = new String[MAX_DBG_MESSAGE];
    protected static int currentIndex = 0;
    public static boolean mIsLogOpen = false;

    // Ring buffer: on wrap-around, slot 0 holds a separator line.
    private static void updateMsgIndex() {
        // Worked wrap: after slot 149 is written, the index reaches 150, resets to 0 and writes
        // the border there, then ends at 1. The next message overwrites slot 1, and the border
        // stays in slot 0.
        if (++currentIndex == MAX_DBG_MESSAGE) {
            currentIndex = 0;
            msg[currentIndex] = BOTTOM_BORDER;
            currentIndex++;
        }
    }

    /**
     * Unlike d(), DBG is not gated by debugLevel; it prepends the caller's file and line.
     */
    public static void DBG(String format, Object... args) {
        String s = getFileLine() + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void v(String format, Object... args) {
        if ((debugLevel & DBG_LEVEL_VERBOSE) == 0)
            return;

        // v, w and e put the fixed marker in front in place of the caller location.
        String s = ERROR_PREFIX + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void d(String format, Object... args) {
        if ((debugLevel & DBG_LEVEL_DEBUG) == 0)
            return;

        String s = getFileLine() + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void w(String format, Object... args) {
        if ((debugLevel & DBG_LEVEL_WARN) == 0)
            return;

        String s = ERROR_PREFIX + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.w(TAG, s);
    }

    public static void e(String format, Object... args) {
        if ((debugLevel & DBG_LEVEL_ERROR) == 0)
            return;

        String s = ERROR_PREFIX + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.e(TAG, s);
    }

    public static void frame(int count) {
        if ((debugLevel & DBG_LEVEL_IO) == 0)
            return;

        // Only the count is stored, and only when DBG_FRAME is set; with its initial false value,
        // neither the buffer nor Log gets anything even with the IO bit on.
        if (DBG_FRAME) {
            String f = Integer.toString(count);
            msg[currentIndex] = f;
            updateMsgIndex();
        }
        if (mIsLogOpen)
            if (DBG_FRAME)
                Log.d(TAG, Integer.toString(count));
    }

    public static void record() {
        if ((debugLevel & DBG_LEVEL_IO) == 0)
            return;

        if (DBG_RECORD) {
            // _LINE_ is called directly from record, so frame 2 is the line in record's caller.
            String f = Integer.toString(_LINE_());
            msg[currentIndex] = f;
            updateMsgIndex();
        }
        if (mIsLogOpen)
            if (DBG_RECORD)
                Log.d(TAG, Integer.toString(_LINE_()));
    }

    public static void enter() {
        String s = ENTER_PREFIX + getFileMethod();
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void enter(String format, Object... args) {
        String s = ENTER_PREFIX + getFileMethod() + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void leave() {
        String s = LEAVE_PREFIX + getFileMethod();
        msg[currentIndex] = s;
        updateMsgIndex();
        if (mIsLogOpen)
            Log.d(TAG, s);
    }

    public static void leave(String format, Object... args) {
        String s = LEAVE_PREFIX + getFileMethod() + String.format(format, args);
        msg[currentIndex] = s;
        updateMsgIndex();
        // Log gets different text from the buffer: bracketed file and method names padded to 20
        // and 25 columns, with the arguments formatted a second time.
        if (mIsLogOpen)
            Log.d(TAG, LEAVE_PREFIX + "[" + _FILE_() + "-" + _FUNC_() + "]:" + String.format(format, args));
    }

    static String getFileLine() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        String file = String.format("%-20s", e.getFileName());
        String lineNo = String.format("%04d", e.getLineNumber());
        return "[" + file + " | " + lineNo + " ] ";
    }

    static String getFileMethod() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        String file = String.format("%-20s", e.getFileName());
        return "[" + file + " | " + e.getMethodName() + " ] ";
    }

    /**
     * This one is public, so frame 2 is the caller of whatever calls getLineMethod, not that code
     * itself.
     */
    public static String getLineMethod() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        String lineNo = String.format("%04d", e.getLineNumber());
        return "[" + lineNo + " | " + e.getMethodName() + "]";
    }

    public static String _FILE_() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        return String.format("%-20s", e.getFileName());
    }

    public static String _FUNC_() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        return String.format("%-25s", e.getMethodName());
    }

    public static int _LINE_() {
        StackTraceElement e = (new Exception()).getStackTrace()[2];
        return e.getLineNumber();
    }

}

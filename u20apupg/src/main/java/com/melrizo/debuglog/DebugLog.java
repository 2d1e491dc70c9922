/*
 * Keeps recent log lines in a fixed array of 150 strings used as a ring buffer, all static and
 * shared by every caller. logLine, logInfo and logDetail each check their bit in levelMask before
 * formatting, while logEntry always records; all four store at writeIndex and then call
 * advanceWriteIndex. Caller tags come from fixed stack depths, so the tag methods must be called
 * directly from a logging method.
 */
package com.melrizo.debuglog;

import com.melrizo.U20APFwUpdate.DebugFlags;

/**
 * Simple in-memory log that keeps the last few lines of log in memory
 * as a ring buffer.
 */
public class DebugLog {

    /**
     * Internal limits
     */
    private static final int MAX_LOG_LINES = 150;

    public static boolean enabled = DebugFlags.debugEnabled;

    /** The log. */
    protected static String[] messageBuffer = new String[MAX_LOG_LINES];
    /** Current position in log. */
    protected static int writeIndex = 0;
    
    private static boolean headerWritten = false;
    private static boolean bufferWrapped = false;
    
	/**
	 * 23 is binary 10111: LINE (4) and INFO (1) are set but DETAIL (8) is not, so logDetail
	 * records nothing.
	 */
	private static byte levelMask = 23;
	private static final byte LOGENT_LINE = (byte) (1<<2);
	private static final byte LOGENT_INFO = (byte) (1<<0);
	private static final byte LOGENT_DETAIL = (byte) (1<<3);

	public static void logLine(String message, Object... args) {
		if ((levelMask & LOGENT_LINE) == 0)
			return;
		
		String tag = callerFileLineTag();
		String messageLine = tag +String.format(message, args);
		messageBuffer[writeIndex] = messageLine;
		advanceWriteIndex();
	}
    
	public static void logInfo(String message, Object... args) {
		if ((levelMask & LOGENT_INFO) == 0)
			return;

		String messageLine = new StringBuffer("XXXXXXXXXXXXXX").append(String.format(message, args)).toString();
		messageBuffer[writeIndex] = messageLine;
		advanceWriteIndex();
	}
    
	public static void logDetail(String message, Object... args) {
		if ((levelMask & LOGENT_DETAIL) == 0)
			return;

		String messageLine = "XXXXXXXXXXXXXX" + String.format(message, args);
		messageBuffer[writeIndex] = messageLine;
		advanceWriteIndex();
	}
    
    /**
     * After a wrap, slot 0 holds only the separator, so each later lap stores 149 messages in
     * slots 1 to 149, overwriting the oldest.
     */
    private static void advanceWriteIndex(){
    	writeIndex++;
    	
    	// On wrap-around, slot 0 holds a separator line and writing continues at 1
    	if(writeIndex==MAX_LOG_LINES) {
    		writeIndex = 0;
        	messageBuffer[writeIndex] = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
        	writeIndex = 1;
		}
	}

	public static void logEntry() {
		String messageLine = new StringBuffer("============>").append(callerMethodTag()).toString();
		messageBuffer[writeIndex] = messageLine;
		advanceWriteIndex();
	}
    
    static String callerMethodTag() {
    	StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
    	// Frame 0 is this method and frame 1 is logEntry, so frame 2 is the method that called
    	// logEntry.
    	StackTraceElement element = stackTraceElements[2];
    	String classFileSgmt = String.format("%-20s", element.getFileName());
    	return new StringBuffer("[").append(classFileSgmt).append(" | ").append(element.getMethodName()).append(" ] ").toString();
    }
    
    static String callerFileLineTag() {
    	StackTraceElement[] stackTraceElements = (new Exception()).getStackTrace();
    	StackTraceElement element = stackTraceElements[2];
    	String classFileSgmt = String.format("%-20s", element.getFileName());
    	String lineSgmt = String.format("%04d", element.getLineNumber());

		return new StringBuffer("[").append(classFileSgmt).append(" | ").append(lineSgmt).append(" ] ").toString();
	}
    
}

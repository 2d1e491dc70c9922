/*
 * Checked exception for camera failures; the message-only constructor also keeps the text in a
 * private field that the other constructors leave null.
 */
package com.melrizo.U20APFwUpdate;

public class CameraException extends Exception {
    private String message;

    public CameraException() { }

    public CameraException(String message) {
        super(message);
        this.message = message;
    }

    public CameraException(Throwable cause) {
        super(cause);
    }

    public CameraException(String message, Throwable cause) {
        super(message, cause);
    }
}

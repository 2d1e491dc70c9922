/*
 * Declares one callback that reports a device-ready result as an int.
 */
package com.valdator.u20apupg;

public interface OnReadyCallback {
    int deviceReady(int result);
}

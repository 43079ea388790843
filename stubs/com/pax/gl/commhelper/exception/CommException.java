package com.pax.gl.commhelper.exception;

/**
 * Stand-in for a terminal maker's USB host helper (not served): a small replacement over
 * Android's UsbManager and UsbDeviceConnection bulk transfers.
 */
public class CommException extends Exception {
    public CommException(String message) {
        super(message);
    }
}

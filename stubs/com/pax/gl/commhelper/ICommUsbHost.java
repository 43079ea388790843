package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

/**
 * Stand-in for a terminal maker's USB host helper (not served): a small replacement over
 * Android's UsbManager and UsbDeviceConnection bulk transfers.
 */
public interface ICommUsbHost {

    interface IUsbDeviceInfo {
        boolean isPaxDevice();

        UsbDevice getDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /**
     * usbInterface null takes the first interface with bulk IN and OUT endpoints.
     */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex);

    void setPaxSpecialDevice(boolean special);

    void setConnectTimeout(int timeoutMs);

    void connect() throws CommException;

    void send(byte[] data) throws CommException;

    /**
     * Returns what arrived, or an empty array when nothing did.
     */
    byte[] recvNonBlocking() throws CommException;

    void disconnect() throws CommException;
}

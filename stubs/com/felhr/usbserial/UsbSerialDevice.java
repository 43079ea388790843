package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

/**
 * Stand-in for the USB serial driver library (not served): bulk transfers on the device's bulk
 * endpoints, reads handed to the callback.
 * Line settings go to a CDC ACM device as SET_LINE_CODING.
 */
public class UsbSerialDevice {

    private final UsbDevice device;
    private final UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in;
    private UsbEndpoint out;
    /** dwDTERate (little endian), bCharFormat, bParityType, bDataBits. */
    private final byte[] lineCoding = {0, (byte) 0x25, 0, 0, 0, 0, 8};
    private volatile Thread reader;

    private UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * Null when the device has no interface with bulk IN and OUT endpoints.
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        // Takes any interface with bulk IN and OUT endpoints and always speaks CDC line coding,
        // whereas the library picks a chip driver by vendor and product id and returns null for
        // unsupported devices.
        UsbSerialDevice serial = new UsbSerialDevice(device, connection);
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface candidate = device.getInterface(i);
            serial.in = null;
            serial.out = null;
            for (int j = 0; j < candidate.getEndpointCount(); j++) {
                UsbEndpoint e = candidate.getEndpoint(j);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        serial.in = e;
                    } else {
                        serial.out = e;
                    }
                }
            }
            if (serial.in != null && serial.out != null) {
                serial.usbInterface = candidate;
                return serial;
            }
        }
        return null;
    }

    public boolean open() {
        return connection.claimInterface(usbInterface, true);
    }

    private void sendLineCoding() {
        connection.controlTransfer(0x21, 0x20, 0, usbInterface.getId(), lineCoding, lineCoding.length, 0);
    }

    public void setBaudRate(int baudRate) {
        for (int i = 0; i < 4; i++) {
            lineCoding[i] = (byte) (baudRate >> (8 * i));
        }
        sendLineCoding();
    }

    public void setDataBits(int dataBits) {
        lineCoding[6] = (byte) dataBits;
        sendLineCoding();
    }

    /** CDC codes: 0 is one stop bit, 2 is two. */
    public void setStopBits(int stopBits) {
        lineCoding[4] = (byte) (stopBits == 1 ? 0 : 2);
        sendLineCoding();
    }

    public void setParity(int parity) {
        lineCoding[5] = (byte) parity;
        sendLineCoding();
    }

    /** Only "off" is offered: nothing to send. */
    public void setFlowControl(int flowControl) {
    }

    /**
     * Starts a thread that hands every bulk IN read to the callback until close.
     */
    public void read(UsbSerialInterface.UsbReadCallback callback) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            while (reader == Thread.currentThread()) {
                int n = connection.bulkTransfer(in, buffer, buffer.length, 50);
                if (n > 0) {
                    callback.onReceivedData(Arrays.copyOf(buffer, n));
                }
            }
        }, "usbserial-read");
        t.setDaemon(true);
        reader = t;
        t.start();
    }

    /**
     * Blocks the caller for up to 1000 ms and ignores the result, whereas the library queues the
     * bytes for its own write thread.
     */
    public void write(byte[] data) {
        connection.bulkTransfer(out, data, data.length, 1000);
    }

    public void close() {
        reader = null;
        connection.releaseInterface(usbInterface);
    }
}

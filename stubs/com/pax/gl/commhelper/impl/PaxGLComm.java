package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for a terminal maker's USB host helper (not served): a small replacement over
 * Android's UsbManager and UsbDeviceConnection bulk transfers.
 */
public final class PaxGLComm {

    private final UsbManager usbManager;

    private PaxGLComm(Context context) {
        this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context);
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost();
    }

    private final class UsbHost implements ICommUsbHost {
        private UsbDevice device;
        private UsbInterface usbInterface;
        private int timeoutMs = 1000;
        private UsbDeviceConnection connection;
        private UsbEndpoint in;
        private UsbEndpoint out;

        @Override
        public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            ArrayList<IUsbDeviceInfo> list = new ArrayList<>();
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                String maker = d.getManufacturerName();
                boolean pax = maker != null && maker.toUpperCase().contains("PAX");
                list.add(new IUsbDeviceInfo() {
                    @Override
                    public boolean isPaxDevice() {
                        return pax;
                    }

                    @Override
                    public UsbDevice getDevice() {
                        return d;
                    }
                });
            }
            return list;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int endpointIndex) {
            this.device = device;
            this.usbInterface = usbInterface;
        }

        @Override
        public void setPaxSpecialDevice(boolean special) {
        }

        @Override
        public void setConnectTimeout(int timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        @Override
        public void connect() throws CommException {
            if (device == null || !usbManager.hasPermission(device)) {
                throw new CommException("Dispositivo USB sem permissao");
            }
            for (int i = 0; usbInterface == null && i < device.getInterfaceCount(); i++) {
                if (findEndpoints(device.getInterface(i))) {
                    usbInterface = device.getInterface(i);
                }
            }
            if (usbInterface == null || !findEndpoints(usbInterface)) {
                throw new CommException("Interface USB sem endpoints bulk");
            }
            connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                throw new CommException("Falha ao abrir o dispositivo USB");
            }
        }

        private boolean findEndpoints(UsbInterface candidate) {
            in = null;
            out = null;
            for (int i = 0; i < candidate.getEndpointCount(); i++) {
                UsbEndpoint e = candidate.getEndpoint(i);
                if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (e.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = e;
                    } else {
                        out = e;
                    }
                }
            }
            return in != null && out != null;
        }

        @Override
        public void send(byte[] data) throws CommException {
            if (connection == null || connection.bulkTransfer(out, data, data.length, timeoutMs) != data.length) {
                throw new CommException("Falha no envio USB");
            }
        }

        @Override
        public byte[] recvNonBlocking() throws CommException {
            if (connection == null) {
                throw new CommException("USB desconectado");
            }
            byte[] buffer = new byte[in.getMaxPacketSize() > 0 ? in.getMaxPacketSize() : 2048];
            int read = connection.bulkTransfer(in, buffer, buffer.length, 10);
            return read > 0 ? Arrays.copyOf(buffer, read) : new byte[0];
        }

        @Override
        public void disconnect() throws CommException {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
        }
    }
}

/*
 * Connects to a PAX pinpad over USB through the PAX GL comm helper and moves raw byte frames to
 * and from it. open() must run first: it creates the shared commHost, picks a PAX device, connects
 * with one retry and checks that Android can open the device, returning 0 or -82. transmit() and
 * receive() then go through that same commHost, with receive() polling it until bytes arrive or a
 * deadline passes, and close() disconnects it. Errors come back as negative codes rather than
 * exceptions: -7 when open() never built commHost, -81 on a receive timeout, and -82 or -205 on
 * link failures.
 */
package br.com.talrezo.posplug.serial;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import br.com.talrezo.posplug.logs.Logs;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class PaxUsbChannel implements SerialDevice {

    public final Object usbService;
    public ICommUsbHost commHost;
    public int resultCode;
    public UsbManager usbManager = null;
    public ICommUsbHost.IUsbDeviceInfo selectedDevice;
    public Boolean connected;
    /**
     * Held weakly so the channel does not keep the Context alive; open() returns -82 once the
     * Context has been collected.
     */
    public final WeakReference<Context> contextRef;

    /**
     * Static receive slot, replaced by each array commHost.recvNonBlocking() returns and reset to
     * 2048 empty bytes after a successful open() and after a failed receive.
     */
    public static byte[] rxData;

    public PaxUsbChannel(Context context) {
        this.contextRef = new WeakReference<>(context);
        usbService = contextRef.get().getSystemService(Context.USB_SERVICE);
    }

    @Override
    public int open() {
        usbManager = (UsbManager) usbService;
        boolean ret = true;
        rxData = new byte[2048];
        Context context = contextRef.get();
        if (context != null) {
            if (commHost == null) {
                // Created once and reused, so a later open() reconfigures the same helper instead
                // of building a new one.
                commHost = PaxGLComm.getInstance(context).createUsbHost();
            }
            resultCode = 0;
            connected = false;
            selectedDevice = null;

            // Every qualifying PAX device overwrites selectedDevice and reconfigures commHost, so
            // the last one in the list is the one connected; a device whose ID is 1007 is passed
            // over.
            ArrayList<ICommUsbHost.IUsbDeviceInfo> list = commHost.getPeerDevice();
            for (ICommUsbHost.IUsbDeviceInfo device : list) {
                if (device.isPaxDevice() && device.getDevice() != null) {
                    int deviceId = device.getDevice().getDeviceId();
                    if(deviceId != 1007) {
                        selectedDevice = device;
                        Logs.PP_Log("========================");
                        Logs.PP_Log("deviceName:" + selectedDevice.getDevice().getDeviceName());
                        Logs.PP_Log("deviceVid:" + selectedDevice.getDevice().getDeviceId());
                        Logs.PP_Log("devicePid:" + selectedDevice.getDevice().getProductId());
                        Logs.PP_Log("deviceManufacturerName:" + selectedDevice.getDevice().getManufacturerName());
                        Logs.PP_Log("vendorId:" + selectedDevice.getDevice().getVendorId());
                        Logs.PP_Log("========================");

                        // Binds the helper to this device with a 10000 ms connect timeout before
                        // connect() is called below.
                        commHost.setUsbDevice(selectedDevice.getDevice(), null, 0);
                        commHost.setPaxSpecialDevice(false);
                        commHost.setConnectTimeout(10000);
                    }
                }
            }
            if (selectedDevice != null) {
                boolean isConnect = true;
                try {
                    commHost.connect();
                    Logs.PP_Log("Conexão mCommUsbHost.connect(): SUCESSO");
                } catch (Exception e) {
                    e.printStackTrace();
                    isConnect = false;
                    Logs.PP_Log("Conexão mCommUsbHost.connect(): ERRO");
                }
                // A failed first connect gets exactly one retry; if that also throws, resultCode
                // becomes -205.
                if (!isConnect) {
                    isConnect = true;
                    try {
                        commHost.connect();
                        Logs.PP_Log("Conexão mCommUsbHost.connect(): SUCESSO");
                    } catch (Exception e) {
                        e.printStackTrace();
                        isConnect = false;
                        Logs.PP_Log("Conexão mCommUsbHost.connect(): ERRO");
                    }
                    if (!isConnect) {
                        resultCode = -205;
                    } else {
                        resultCode = 0;
                    }
                } else {
                    resultCode = 0;
                }
                connected = true;
            } else {
                // No PAX pinpad attached: nothing would end the wait below.
                Logs.PP_Log("Nenhum PIN-pad PAX USB conectado");
                return -82;
            }

            Logs.PP_Log("Inicia broadcast");
            while (!connected) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logs.PP_Log("Broadcast USB interrompido:" + e.getMessage());
                    resultCode = -205;
                    ret = false;
                    break;
                }
            }
            // Any nonzero resultCode, such as -205 after two failed connects, ends as the single
            // failure code -82 returned at the end.
            if (resultCode != 0) {
                ret = false;
            }
        } else {
            ret = false;
        }
        // Even after connect() succeeds, the pinpad is accepted only if Android reports permission
        // for it and openDevice() returns a connection.
        if (ret) {
            if (!usbManager.hasPermission(selectedDevice.getDevice())) {
                Logs.PP_Log("OpenUsb: mManager sem permissão.");
                ret = false;
            } else {
                UsbDeviceConnection mConnection = usbManager.openDevice(selectedDevice.getDevice());
                if (mConnection == null) {
                    Logs.PP_Log("OpenUsb: mConnection é nulo.");
                    ret = false;
                } else {
                    // Only shows that the device opens; the helper keeps its own connection.
                    mConnection.close();
                    ret = true;
                }
            }
        }
        if (!ret) {
            return -82;
        } else {
            rxData = new byte[2048];
            return resultCode;
        }
    }

    @Override
    public int listen() {
        return 0;
    }

    /**
     * The timeout is not used here; send() is handed the whole frame, and any exception it throws
     * becomes -205.
     */
    @Override
    public int transmit(final int timeoutMs, final byte[] data) {
        if (commHost == null) {
            Logs.PP_Log("enviaComandoPinpad com mCommUsbHost nulo");
            return -7;
        }
        try {
            commHost.send(data);
            return 0;
        } catch (Exception e) {
            Logs.PP_Log("enviaComandoPinpad USB bulkTransfer erro: " + e.getMessage());
            return -205;
        }
    }

    @Override
    public int receive(long timeoutMs, final int size, byte[] buffer) {
        // Timeouts below 100 ms are raised to 100, so a caller passing 0 still gets one 100 ms
        // polling window.
        if (timeoutMs < 100) {
            timeoutMs = 100;
            Logs.PP_Log("rxBlk novo timeout- " + timeoutMs);
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        int read = 0;
        if (commHost != null) {
            // Polls recvNonBlocking() without sleeping: the first non-empty array ends the loop,
            // an empty one keeps polling until the deadline passes and then returns -81, and any
            // exception returns -82.
            while (true) {
                try {
                    rxData = commHost.recvNonBlocking();
                    read = rxData.length;
                    if (rxData.length != 0) {
                        Logs.PP_Log("paxUsb.read ret: " + read);
                    }
                    if (read > 0) {
                        break;
                    }
                    if (read == -1) {
                        read = -82;
                    } else {
                        if (deadline < System.currentTimeMillis()) {
                            read = -81;
                        }
                    }
                    if (read != 0) {
                        rxData = new byte[2048];
                        return read;
                    }
                } catch (Exception e) {
                    return -82;
                }
            }
        } else {
            Logs.PP_Log("recebeComandoPinpad com mCommUsbHost nulo");
            return -7;
        }
        if (rxData.length == 0) {
            Logs.PP_Log("EMPTY USB RX!");
            return -81;
        }
        // Bytes past the caller's buffer are dropped, not kept for the next call; with 300 bytes
        // received and a 256-byte buffer, 256 are copied and 256 is returned.
        int copyLen = Math.min(rxData.length, buffer.length);
        if (rxData.length > buffer.length) {
            Logs.PP_Log("paxUsb buffer pequeno: " + buffer.length + " de " + rxData.length + " bytes");
        }
        System.arraycopy(rxData, 0, buffer, 0, copyLen);
        return copyLen;
    }

    /**
     * Disconnect failures are only printed, so close() always returns 0 and leaves commHost set
     * for a later open() to reuse.
     */
    @Override
    public int close() {
        try {
            if (commHost != null) {
                commHost.disconnect();
            }
        } catch (CommException e) {
            e.printStackTrace();
        }
        return 0;
    }

}

/*
 * Finds a USB pinpad among attached devices, opens it and moves bytes over its bulk or interrupt
 * endpoints behind the SerialDevice calls. open() scans the device list, asks for permission where
 * needed and waits on permissionDone. openAndValidate() reopens the chosen device, claims an
 * interface with an IN and an OUT endpoint, probes it with a one-byte exchange and records the
 * outcome in lastResult. The USB state is held in static fields, so every instance shares one
 * device, connection and endpoint pair. transmit() and receive() return -82 unless isReady()
 * holds, and close() releases the connection.
 */
package br.com.talrezo.posplug.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import br.com.talrezo.posplug.logs.Logs;

import java.util.HashMap;
import java.util.Iterator;

public final class UsbSerial implements SerialDevice {

    // ========================= CONST =========================
    private static final String ACTION_USB_PERMISSION = "br.com.talrezo.Aplicacao.USB_PERMISSION";

    // ========================= INSTANCE =========================
    public final Context context;
    /**
     * Cast to UsbManager in open(); null when the service is unavailable, which open() turns into
     * -82.
     */
    public final Object usbService;

    // ========================= USB =========================
    public static UsbManager usbManager;
    /**
     * Current device: open() sets it to each device it scans, and openAndValidate() replaces it
     * with the entry found again in the live device list.
     */
    public static UsbDevice device;
    public static UsbDeviceConnection connection;
    public static PendingIntent permissionIntent;
    /**
     * Set by findEndpoints(), which clears both before searching, so a failed search leaves them
     * null and transmit() or receive() give -7 when otherwise ready.
     */
    public static UsbEndpoint inEndpoint;
    public static UsbEndpoint outEndpoint;
    /**
     * Completion flag: open() clears it before requesting permission and then waits for it to turn
     * true; each exit path of openAndValidate() sets it.
     */
    public static boolean permissionDone = false;
    /**
     * Outcome returned by open(): 0 for a validated pinpad, -205 for no device or an unsupported
     * manufacturer, -82 for other failures.
     */
    public static int lastResult;

    // ========================= CONSTRUCTOR =========================
    public UsbSerial(final Context context) {
        this.context = context;
        this.usbService = context.getSystemService(Context.USB_SERVICE);
    }

    // ========================= FIND INTERFACE =========================
    public static UsbInterface findInterface(final UsbDevice usbDevice) {
        // Returns the first interface, in index order, with at least one IN and one OUT endpoint
        // of bulk or interrupt type; an exception while querying is logged and yields null.
        try {
            final int interfaceCount = usbDevice.getInterfaceCount();
            for (int i = 0; i < interfaceCount; i++) {
                final UsbInterface candidate = usbDevice.getInterface(i);
                final int interfaceClass = candidate.getInterfaceClass();
                Logs.PP_Log("USB Interface:\nIndex=" + i + "\nClass=" + interfaceClass + "\nEndpoints="+ candidate.getEndpointCount());
                boolean hasBulkIn = false;
                boolean hasBulkOut = false;

                for (int j = 0; j < candidate.getEndpointCount(); j++) {
                    final UsbEndpoint endpoint = candidate.getEndpoint(j);
                    Logs.PP_Log("Endpoint:\nType=" + endpoint.getType() + "\nDirection=" + endpoint.getDirection());
                    // The same bulk-or-interrupt rule is used in findEndpoints(), so an interface
                    // accepted here yields both endpoints there.
                    final boolean isBulk = endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT;
                    if (isBulk){
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            hasBulkIn = true;
                        }
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            hasBulkOut = true;
                        }
                    }
                }

                if (hasBulkIn && hasBulkOut) {
                    Logs.PP_Log("Interface USB completa encontrada");
                    return candidate;
                }
            }
        } catch (final Exception e) {
            Logs.PP_Log("Erro interface USB: " + e.getMessage());
        }

        Logs.PP_Log("Nenhuma interface USB completa");
        return null;
    }

    // ========================= FIND ENDPOINTS =========================
    public static boolean findEndpoints(final UsbInterface usbInterface) {
        // Clearing first keeps a previous interface's endpoints from surviving a failed search;
        // when several qualify, the last IN and last OUT in endpoint order win.
        inEndpoint = null;
        outEndpoint = null;

        try {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                final UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                final boolean isBulk = endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT;
                if (isBulk){
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        inEndpoint = endpoint;
                    } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                        outEndpoint = endpoint;
                    }
                }
            }
        } catch (final Exception e) {
            Logs.PP_Log("Erro endpoints USB: " + e.getMessage());
        }

        return inEndpoint != null && outEndpoint != null;
    }

    // ========================= IS READY =========================
    public static boolean isReady() {
        // Checks device, then connection, then permission, logging the first one missing;
        // usbManager must already be set by open(), as it is used without a check.
        if (device == null) {
            Logs.PP_Log("USB device nulo");
            return false;
        }

        if (connection == null) {
            Logs.PP_Log("USB connection nula");
            return false;
        }

        if (!usbManager.hasPermission(device)) {
            Logs.PP_Log("USB sem permissao");
            return false;
        }

        return true;
    }

    // Opens the current device and checks that it answers 0x18 with 0x04
    public static void openAndValidate() {
        // Here and for an unsupported manufacturer the result is -205; every exit of this method
        // sets permissionDone, so a waiting open() stops.
        if (device == null) {
            lastResult = -205;
            permissionDone = true;
            return;
        }

        if (!DispositivoUsb.isSupportedManufacturer(device)) {
            Logs.PP_Log("Fabricante nao suportado");
            lastResult = -205;
            permissionDone = true;
            return;
        }

        boolean opened = false;

        try {
            if (device == null) {
                Logs.PP_Log("OpenUsb device nulo");
            } else if (!usbManager.hasPermission(device)) {
                Logs.PP_Log("OpenUsb sem permissao");
            } else {
                final UsbDevice freshDevice = device;
                UsbDevice matchedDevice = null;

                // The device is looked up again by name in the current list, so one detached since
                // the scan is caught here and the fresh object is used afterwards.
                try {
                    final String targetDeviceName = freshDevice.getDeviceName();
                    final HashMap<String, UsbDevice> map = usbManager.getDeviceList();
                    matchedDevice = map.get(targetDeviceName);
                } catch (final Exception e) {
                    Logs.PP_Log("Erro refresh device: " + e.getMessage());
                }

                if (matchedDevice == null) {
                    Logs.PP_Log("Device removido antes openDevice");
                } else {
                    device = matchedDevice;

                    final UsbInterface usbInterface = findInterface(device);
                    if (usbInterface == null) {
                        Logs.PP_Log("USB sem interface valida");
                    } else {
                        boolean openFailed = false;
                        try {
                            // A connection left by an earlier attempt is closed before it is replaced.
                            if (connection != null) {
                                connection.close();
                            }
                            connection = usbManager.openDevice(matchedDevice);
                        } catch (final Exception e) {
                            Logs.PP_Log("Erro openDevice USB: " + e.getMessage());
                            openFailed = true;
                        }

                        if (!openFailed) {
                            if (connection == null) {
                                Logs.PP_Log("openDevice retornou null");
                            } else {
                                // Passing true makes claimInterface detach a kernel driver bound
                                // to the interface; endpoints are looked up only after the claim
                                // succeeds.
                                if (!connection.claimInterface(usbInterface, true)) {
                                    Logs.PP_Log("Erro claimInterface");
                                } else if (findEndpoints(usbInterface)) {
                                    opened = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (final Exception e) {
            Logs.PP_Log("Erro OpenUsb: " + e.getMessage());
            e.printStackTrace();
        }

        // Any failure in opening, claiming or endpoint lookup ends here with -82; an open
        // connection is closed by the next attempt or by close().
        if (!opened) {
            Logs.PP_Log("Erro abrir USB antigo");
            lastResult = -82;
            permissionDone = true;
            return;
        }

        boolean pinpadValid = false;

        // If isReady() fails here, pinpadValid stays false and the result is -82.
        if (isReady()) {
            try {
                final byte[] message = new byte[] { 0x18 };
                final long timeOut = System.currentTimeMillis() + 1000;

                int sndCount = 0;
                boolean interrupted = false;
                // The one-byte probe is resent every 50 ms until a send moves a byte or the 1 s
                // window has passed. The check follows each attempt, so at least one send is made.
                // Each bulkTransfer may wait up to 1000 ms, so the loop can overrun the window by
                // that much.
                do {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so callers can still see it, and the
                        // send-count log below is skipped.
                        Thread.currentThread().interrupt();
                        Logs.PP_Log("Thread interrompida");
                        interrupted = true;
                        break;
                    }

                    sndCount = connection.bulkTransfer(outEndpoint,message, message.length,1000);
                } while (timeOut > System.currentTimeMillis() && sndCount <= 0);
                if (sndCount > 0) {
                    final byte[] resposta = new byte[100];
                    try {
                        // One read of up to 100 bytes waits at most 1000 ms, and only the first
                        // byte of the reply is checked.
                        final int recCount = connection.bulkTransfer(inEndpoint,resposta, resposta.length,1000);
                        if (recCount > 0) {
                            if (resposta[0] == 0x04) {
                                pinpadValid = true;
                            } else {
                                Logs.PP_Log("Resposta USB invalida");
                            }
                        } else {
                            Logs.PP_Log("USB rec count invalido");
                        }
                    } catch (final Exception e) {
                        Logs.PP_Log("USB rec erro: " + e.getMessage());
                    }
                } else if (!interrupted) {
                    Logs.PP_Log("USB snd count invalido");
                }
            } catch (final Exception e) {
                Logs.PP_Log("USB snd erro: " + e.getMessage());
            }
        }

        if (!pinpadValid) {
            Logs.PP_Log("USB encontrado nao e pinpad antigo");
            lastResult = -82;
            permissionDone = true;
            return;
        }

        Logs.PP_Log("Pinpad antigo validado");
        lastResult = 0;
        permissionDone = true;
    }

    // ========================= SERIAL OPEN =========================
    @Override
    public int open() {
        // usbManager is static, so this assignment also serves the static helpers called below.
        usbManager = (UsbManager) this.usbService;
        if (usbManager == null) {
            Logs.PP_Log("UsbManager nulo");
            return -82;
        }

        final int flags;
        // From Android 12 a PendingIntent needs an explicit mutability flag; mutable lets the
        // system add the permission result to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        } else {
            flags = 0;
        }

        final Intent permissionAction = new Intent(ACTION_USB_PERMISSION);
        // Making the intent explicit limits the permission broadcast to this app.
        permissionAction.setPackage(this.context.getPackageName());
        permissionIntent = PendingIntent.getBroadcast(this.context, 0, permissionAction, flags);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(ACTION_USB_PERMISSION);

        final HashMap<String, UsbDevice> map = usbManager.getDeviceList();
        final Iterator<UsbDevice> deviceIterator = map.values().iterator();

        Logs.PP_Log(map.size() + " dispositivos USB");

        // This return comes before the receiver is registered, so there is nothing to unregister.
        if (!deviceIterator.hasNext()) {
            Logs.PP_Log("Nenhum USB conectado");
            return -82;
        }

        final UsbEventReceiver receiver = new UsbEventReceiver(this);
        // From API 33 the not-exported flag keeps broadcasts from other apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.getApplicationContext().registerReceiver(receiver, intentFilter);
        }

        // A result from an earlier open is not this scan's.
        lastResult = -82;
        // Each device becomes the current one in turn; the vendor, manufacturer and interface
        // checks skip devices before any permission request.
        while (deviceIterator.hasNext()) {
            try {
                device = deviceIterator.next();
                Logs.PP_Log("USB encontrado:\nVendorId=" + device.getVendorId() + "\nProductId=" + device.getProductId() + "\nManufacturer=" + device.getManufacturerName() + "\nProduct=" + device.getProductName());

                // Devices with this vendor id are skipped before any other check, so they are
                // never opened.
                if (device.getVendorId() == 0x0FE6) {
                    Logs.PP_Log("Ignorando SK210 fantasma");
                    continue;
                }

                if (!DispositivoUsb.isSupportedManufacturer(device)) {
                    continue;
                }

                final UsbInterface usbInterface = findInterface(device);
                if (usbInterface == null) {
                    continue;
                }

                // With permission already granted, validation runs on this thread and sets
                // permissionDone itself, so the wait below is skipped; otherwise the flag is
                // cleared and something acting on the permission result must set it.
                if (!usbManager.hasPermission(device)) {
                    Logs.PP_Log("Solicitando permissao USB");
                    permissionDone = false;
                    usbManager.requestPermission(device, permissionIntent);
                } else {
                    openAndValidate();
                }

                int loop = 0;
                // Waits in 500 ms steps for at most 120 steps, about 60 s; when that runs out the
                // scan moves on with lastResult as it stands.
                while (!permissionDone && loop < 120) {
                    try {
                        Thread.sleep(500);
                    } catch (final InterruptedException e) {
                        // An interrupt restores the flag, unregisters the receiver and abandons
                        // the scan with -82.
                        Thread.currentThread().interrupt();
                        Logs.PP_Log("Thread USB interrompida");
                        this.context.getApplicationContext().unregisterReceiver(receiver);
                        return -82;
                    }
                    loop++;
                }

                // The scan stops at the first device that validates. Otherwise it moves on, and
                // open() returns whatever lastResult holds after the last device tried (-82 when
                // none was tried).
                if (lastResult == 0) {
                    break;
                }

            } catch (final Exception e) {
                // An exception for one device is logged and the scan continues with the next.
                Logs.PP_Log("Erro serialOpen USB: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // An unregister error is ignored so the result is still returned.
        try {
            this.context.getApplicationContext().unregisterReceiver(receiver);
        } catch (final Exception ignored) {
        }

        return lastResult;
    }

    // ========================= SIO CONTROL =========================
    @Override
    public int listen() {
        // No connection check is made here; transmit() and receive() check readiness themselves.
        return 0x00;
    }

    // ========================= SERIAL TX =========================
    @Override
    public int transmit(final int len, final byte[] data) {
        // Sends the first len bytes of data in one bulk transfer with a 500 ms timeout. A short or
        // failed transfer gives -7; for example len 10 with 8 bytes sent returns -7.
        if (!isReady()) {
            return -82;
        }

        if (outEndpoint == null) {
            Logs.PP_Log("Endpoint OUT nulo");
            return -7;
        }

        try {
            final int sent = connection.bulkTransfer(outEndpoint,data,len,500);
            if (sent != len) {
                Logs.PP_Log("Erro envio USB");
                return -7;
            }
            return 0;
        } catch (final Exception e) {
            Logs.PP_Log("serialTx erro: " + e.getMessage());
            return -82;
        }
    }

    // ========================= SERIAL RX =========================
    @Override
    public int receive(final long timeoutMs, final int max, final byte[] data) {
        final int REC_SIZE = 3;

        // Not ready gives -82 and a missing IN endpoint -7; a negative max makes the buffer
        // allocation throw, which the catch turns into -82.
        if (!isReady()) {
            return -82;
        }

        if (inEndpoint == null) {
            Logs.PP_Log("Endpoint IN nulo");
            return -7;
        }

        if (!usbManager.hasPermission(device)) {
            Logs.PP_Log("USB sem permissao");
            Serial.HW_iSerialOpen();
        }

        int total = 0;
        int firstLoop = 0x01;

        try {
            // Each read lands at the start of this scratch buffer and is copied to data at offset
            // total. With max 64, reads of 20, 10 and 0 bytes leave data[0..29] filled and return
            // 30.
            final byte[] buffer = new byte[max];

            long firstTimeout = timeoutMs;
            if (firstTimeout == 0) {
                firstTimeout = 100;
            }

            // The first read waits timeoutMs, or 100 ms when it is 0, and later reads wait 100 ms
            // each. With timeoutMs=0 this is at most about 300 ms. The remaining capacity keeps
            // total at or below max, so data must hold max bytes.
            for (int i = 0; i < REC_SIZE; i++) {
                final int remaining = max - total;
                final int timeout = firstLoop == 1 ? (int) firstTimeout : 100;

                final int recv = connection.bulkTransfer(inEndpoint, buffer, remaining, timeout);

                if (recv > 0) {
                    Logs.PP_Log("serialRx USB bulkTransfer antigo recv: " + recv + " bytes");
                    System.arraycopy(buffer, 0, data, total, recv);
                    total += recv;
                }

                firstLoop = 0x00;
            }

            // -81 means none of the three reads returned bytes.
            if (total <= 0) {
                return -81;
            }

            Logs.PP_Log("serialRx total: " + total + " bytes");
            return total;

        } catch (final Exception e) {
            Logs.PP_Log("serialRx erro: " + e.getMessage());
            return -82;
        }
    }

    // ========================= SERIAL CLOSE =========================
    @Override
    public int close() {
        // Only the connection is released; device and endpoints stay set, and with connection null
        // isReady() fails, so transmit() and receive() return -82 until open() runs again. A close
        // error is only logged, and 0 is returned either way.
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (final Exception e) {
            Logs.PP_Log("Erro close USB: " + e.getMessage());
        }

        return 0;
    }
}

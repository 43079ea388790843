/*
 * Finds a pinpad among the attached USB serial devices and exchanges bytes with it through the
 * felhr usbserial library. The device, connection, port and receive buffer sit in static fields
 * shared with UsbEventReceiver. open() walks the attached devices; each one either gets
 * validatePinpad() at once or, lacking permission, a permission request whose broadcast runs
 * validatePinpad() later while open() polls permissionDone. Validation opens the device, sets up a
 * port whose read callback appends into rxBuffer, and sends a probe that must be answered.
 * transmit() clears rxBuffer and writes, and receive() waits for the reply to stop growing before
 * copying it out.
 */
package br.com.talrezo.posplug.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import br.com.talrezo.posplug.logs.Logs;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public final class UsbSerialChannel implements SerialDevice {

    /**
     * Static so the broadcast receiver, the read callback and every channel instance share one
     * device, connection and port.
     */
    public static UsbDevice device;
    public static UsbDeviceConnection connection;
    public static UsbSerialDevice serialDevice;
    public static UsbManager usbManager;
    /**
     * Broadcast the system sends back with the permission decision, using the action
     * UsbEventReceiver checks for.
     */
    public PendingIntent permissionIntent;

    /**
     * Outcome of the latest validatePinpad(): 0 for a validated pinpad, -82 or -205 otherwise;
     * open() returns it.
     */
    public static int lastResult;
    public final Object usbService;
    public final Context context;
    /**
     * Set to false before a permission request and true on every exit of validatePinpad(); this is
     * how the broadcast path tells open() to stop waiting.
     */
    public static boolean permissionDone = false;

    // Filled by the USB read callback
    public static byte[] rxBuffer;
    /**
     * Volatile so the polling loops see growth from the callback thread without taking the lock;
     * all writes happen under the class lock.
     */
    public static volatile int rxLength = 0;

    /**
     * Static synchronized, so it takes the same class lock as onUsbData() and cannot run in the
     * middle of an append; a fresh 4096-byte array drops any leftover bytes.
     */
    public static synchronized void resetRxBuffer() {
        rxBuffer = new byte[4096];
        rxLength = 0;
    }

    public static final UsbSerialInterface.UsbReadCallback readCallback = UsbSerialChannel::onUsbData;

    public UsbSerialChannel(Context context) {
        this.context = context;
        this.usbService = context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Probes the open port: it clears the buffer, writes the single byte 0x18 and accepts the
     * device only if the first byte received is 0x04. It gives up after 4000 ms with no data; once
     * data arrives, it stops when the length has not changed for 150 ms, so a reply at 300 ms that
     * never grows ends the loop at about 450 to 500 ms.
     */
    public static boolean testTransfer() {
        try {
            resetRxBuffer();
            byte[] cmd = {0x18};
            serialDevice.write(cmd);
            long timeout = 4000L;
            // The timeout restarts whenever new data arrives
            long lastChange = System.currentTimeMillis();
            long stable = 150L;
            boolean hasData = false;
            int lastLen = 0;

            while (System.currentTimeMillis() - lastChange < timeout) {
                int len = rxLength;
                if (len > 0) {
                    if (!hasData) {
                        hasData = true;
                        lastChange = System.currentTimeMillis();
                        lastLen = rxLength;
                    } else {
                        if (len != lastLen) {
                            lastLen = len;
                            lastChange = System.currentTimeMillis();
                        }
                        if (System.currentTimeMillis() - lastChange >= stable) {
                            break;
                        }
                    }
                }
                Thread.sleep(50);
            }
            if (rxLength <= 0) {
                Logs.PP_Log("USB sem resposta");
                return false;
            }
            // A wrong answer is logged byte by byte and discarded, so no stray bytes stay in the
            // buffer after a failed probe.
            if (rxBuffer[0] != (byte) 0x04) {
                StringBuilder sbTestTransferInvalidBytes = new StringBuilder();
                sbTestTransferInvalidBytes.append("Resposta inválida USB: ");
                for (int i = 0; i < rxLength; i++) {
                    sbTestTransferInvalidBytes.append(String.format("[0x%02X]", rxBuffer[i]));
                }
                Logs.PP_Log(sbTestTransferInvalidBytes.toString());
                resetRxBuffer();
                return false;
            }
            resetRxBuffer();
            return true;
        } catch (Exception e) {
            Logs.PP_Log("TestTransfer erro: " + e.getMessage());
            return false;
        }
    }

    /**
     * Opens the stored device only when permission is already held; the connection stays in the
     * static field for openSerial() and close().
     */
    public static boolean openUsb() {
        try {
            if (usbManager != null && device != null) {
                if (!usbManager.hasPermission(device)) {
                    Logs.PP_Log("OpenUsb: sem permissão");
                    return false;
                }
                connection = usbManager.openDevice(device);
                if (connection == null) {
                    Logs.PP_Log("OpenUsb: openDevice retornou null");
                    return false;
                }
                if (openSerial()) {
                    return true;
                }
                // The device opened but its serial port did not, so the connection is released.
                connection.close();
                connection = null;
                return false;
            }
            Logs.PP_Log("OpenUsb: manager/device nulo");
            return false;
        } catch (IllegalArgumentException e) {
            Logs.PP_Log("OpenUsb IllegalArgumentException: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Logs.PP_Log("OpenUsb Exception: " + e.getMessage());
            return false;
        }
    }

    /**
     * serialDevice is assigned before the null check, so a null from the library leaves it null
     * and transmit() and receive() answer -7.
     */
    public static boolean openSerial() {
        try {
            UsbSerialDevice serial = UsbSerialDevice.createUsbSerialDevice(device, connection);
            serialDevice=serial;
            if (serial == null) {
                Logs.PP_Log("serialDevice == null");
                return false;
            }
            if (!serial.open()) {
                Logs.PP_Log("serialDevice.open() == false");
                return false;
            }
            // The buffer is emptied before the callback is attached, so the first incoming chunk
            // lands at index 0.
            resetRxBuffer();
            serialDevice.setBaudRate(115200);
            serialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
            serialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
            serialDevice.setParity(UsbSerialInterface.PARITY_NONE);
            serialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);
            // From here on the library delivers incoming data asynchronously to onUsbData().
            serialDevice.read(readCallback);
            return true;
        } catch (Exception e) {
            Logs.PP_Log("openSerial erro: " + e.getMessage());
            return false;
        }
    }

    /**
     * Records its outcome in lastResult and sets permissionDone on every return, since open() may
     * be waiting on it from another thread. A null device or one rejected by the manufacturer
     * filter gives -205; a device that will not open or does not answer the probe gives -82.
     */
    public static Boolean validatePinpad() {
        if (device == null) {
            lastResult = -205;
            permissionDone = true;
            return false;
        }
        try {
            Logs.PP_Log("Validando USB: VID=" + device.getVendorId() + " PID=" + device.getProductId() +
                    " Manufacturer=" + device.getManufacturerName() + " Product=" + device.getProductName());

            if (!DispositivoUsb.isSupportedManufacturer(device)) {
                Logs.PP_Log("Dispositivo ignorado por filtro de fabricante");
                lastResult = -205;
                permissionDone = true;
                return false;
            }
            if (!openUsb()) {
                Logs.PP_Log("Erro ao abrir USB ID=" + device.getDeviceId() + " VendorID=" + device.getVendorId());
                lastResult = -82;
                permissionDone = true;
                return false;
            }
            if (testTransfer()) {
                Logs.PP_Log("PINPAD USB encontrado ID=" + device.getDeviceId() + " VendorID=" + device.getVendorId());
                lastResult = 0;
                permissionDone = true;
                return true;
            }
            Logs.PP_Log("USB encontrado nao e PINPAD ID=" + device.getDeviceId() + " VendorID=" + device.getVendorId());
        } catch (Exception e) {
            Logs.PP_Log("validaPinpad erro: " + e.getMessage());
            lastResult = -82;
            permissionDone = true;
            return false;
        }
        // A device that opened but failed the probe has its port and connection released, so the
        // next candidate in open() starts with neither held.
        try {
            if (serialDevice != null) {
                serialDevice.close();
                serialDevice = null;
            }
        } catch (Exception ignored) {}

        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ignored) {}

        lastResult = -82;
        permissionDone = true;
        return false;
    }

    /**
     * Runs on the library's read thread. Chunks are appended in arrival order; a chunk that would
     * pass the 4096-byte capacity is dropped whole, while the bytes already buffered stay.
     */
    public static void onUsbData(byte[] data) {
        if (data == null || data.length == 0)
            return;
        Logs.PP_Log("serialRx USB callback " + String.format("[%02X]", data[0]) + " length " + data.length);
        synchronized (UsbSerialChannel.class) {
            if (rxBuffer == null)
                resetRxBuffer();

            if (rxLength + data.length > rxBuffer.length) {
                Logs.PP_Log("appendBytes overflow");
                return;
            }
            System.arraycopy(data, 0, rxBuffer, rxLength, data.length);
            rxLength += data.length;
        }
    }

    /**
     * Waits for a reply to finish arriving and moves it into buffer. With no data the wait ends
     * after max(timeoutMs, 100) ms; each time rxLength grows, the limit moves to 100 ms after that
     * moment, and after the third growth the loop stops. Example: timeoutMs 2000 and a single
     * chunk at 500 ms end the wait near 600 ms.
     */
    public static int readFromUsb(long timeoutMs, byte[] buffer) {
        long stableTimeout = timeoutMs;
        int MAX_STABLE_CHECKS = 3;
        if (stableTimeout < 100)
            stableTimeout = 100;
        long stableTimeLimit = System.currentTimeMillis() + stableTimeout;

        int lastLen = 0;
        int stableCount = 0;
        while (System.currentTimeMillis() < stableTimeLimit && stableCount < MAX_STABLE_CHECKS) {
            int currentLen = rxLength;

            if (currentLen > lastLen) {
                lastLen = currentLen;
                stableTimeLimit = System.currentTimeMillis() + 100;
                stableCount++;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                Logs.PP_Log("readFromUsb interrompido");
                break;
            }
        }
        int totalLen;
        synchronized (UsbSerialChannel.class) {
            totalLen = Math.min(rxLength, buffer.length);
            if (rxLength > buffer.length) {
                Logs.PP_Log(String.format(Locale.US, "serialRx buffer pequeno: %d de %d bytes", buffer.length, rxLength));
            }
            System.arraycopy(rxBuffer, 0, buffer, 0, totalLen);

            // Reset inside the same lock as the copy, so a chunk arriving meanwhile goes into the
            // fresh buffer rather than being wiped unseen; bytes beyond buffer.length are
            // discarded here.
            resetRxBuffer();
        }

        Logs.PP_Log(String.format(Locale.US,"serialRx recv: %d bytes", totalLen));

        // Bytes 0x16 and 0x17 are only logged with their position; the data is returned unchanged.
        for (int i = 0; i < totalLen; i++) {
            if (buffer[i] == 0x16 || buffer[i] == 0x17) {
                Logs.PP_Log(String.format(Locale.US,"Control char [%02X] at %d", buffer[i], i));
            }
        }
        return totalLen;
    }

    /**
     * Returns -82 when no USB device is attached, no candidate validates, the wait is interrupted
     * or anything throws; otherwise it returns the lastResult of the device that validated, and
     * the search ends at the first pinpad.
     */
    @Override
    public int open() {
        try {
            usbManager = (UsbManager) usbService;
            int intentFlag = 0;
            // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
            // set there; older versions get no flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                intentFlag = PendingIntent.FLAG_IMMUTABLE;
            }
            permissionIntent = PendingIntent.getBroadcast(context, 0,
                    new Intent("br.com.talrezo.Aplicacao.USB_PERMISSION"), intentFlag);

            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction("br.com.talrezo.Aplicacao.USB_PERMISSION");

            HashMap<String, UsbDevice> list = usbManager.getDeviceList();
            Logs.PP_Log(list.size() + " dispositivo(s) USB");

            Iterator<UsbDevice> it = list.values().iterator();
            if (!it.hasNext()) {
                Logs.PP_Log("Nenhum USB conectado");
                return -82;
            }
            UsbEventReceiver mUsbReceiver = new UsbEventReceiver(this);
            // Android 13 and later require runtime-registered receivers to state whether they are
            // exported; exported lets the system's permission broadcast reach this one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.getApplicationContext().registerReceiver(mUsbReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.getApplicationContext().registerReceiver(mUsbReceiver, filter);
            }
            // Try each device until one validates as a pinpad; -82 when none is tried
            lastResult = -82;
            while (it.hasNext()) {
                // Each candidate overwrites the static device, which is what validatePinpad() and
                // the receiver act on.
                device = it.next();

                Logs.PP_Log("USB encontrado: VID=" + device.getVendorId() + " PID=" + device.getProductId() +
                        " Manufacturer=" + device.getManufacturerName() + " Product=" + device.getProductName());
                // Devices with vendor ID 4070 are skipped before the manufacturer filter is
                // consulted.
                if (device.getVendorId() == 4070) {
                    Logs.PP_Log("Ignorando device fantasma SK210");
                    continue;
                }

                if (!DispositivoUsb.isSupportedManufacturer(device)) {
                    Logs.PP_Log("Fabricante nao suportado: " + device.getManufacturerName());
                    continue;
                }
                if (!usbManager.hasPermission(device)) {
                    Logs.PP_Log("Solicitando permissão USB");
                    permissionDone = false;
                    usbManager.requestPermission(device, permissionIntent);
                } else {
                    validatePinpad();
                }
                // Waits up to 120 × 500 ms = 60 s for permissionDone; when validatePinpad()
                // already ran on this thread the flag is true and the wait is skipped. If no
                // answer comes, lastResult keeps its previous value and the next device is tried.
                int count = 0;
                while (count < 120 && !permissionDone) {
                    try {
                        Thread.sleep(500);
                        count++;
                    } catch (InterruptedException e) {
                        Logs.PP_Log("Thread interrompida");
                        context.getApplicationContext().unregisterReceiver(mUsbReceiver);
                        Thread.currentThread().interrupt();
                        return -82;
                    }
                }

                if (lastResult == 0) {
                    break;
                }
            }
            // Wrapped so that a failure to unregister cannot replace the result being returned.
            try {
                context.getApplicationContext().unregisterReceiver(mUsbReceiver);
            } catch (Exception ignored) {
            }
            return lastResult;
        } catch (Exception e) {
            Logs.PP_Log("serialOpen erro: " + e.getMessage());
            return -82;
        }
    }

    /**
     * Gives a pending reply up to 1000 ms to be read, then clears rxBuffer anyway before writing,
     * so the next receive() sees only bytes that arrive after this frame.
     */
    @Override
    public int transmit(int timeoutMs, byte[] data) {
        try {
            if (serialDevice == null) {
                Logs.PP_Log("serialTx serialDevice null");
                return -7;
            }
            long timeLimit = System.currentTimeMillis() + 1000;
            while (rxLength != 0 && timeLimit > System.currentTimeMillis()) {
                Thread.sleep(100);
            }
            resetRxBuffer();
            serialDevice.write(data);
            return 0;
        } catch (Exception e) {
            Logs.PP_Log("serialTx erro: " + e.getMessage());
            return -82;
        }
    }

    @Override
    public int receive(long timeoutMs, int size, byte[] buffer) {
        try {
            if (serialDevice == null) {
                Logs.PP_Log("serialRx serialDevice null");
                return -7;
            }
            UsbDevice dev = device;
            // If permission has been lost, Serial.HW_iSerialOpen() is called before reading.
            if (dev != null && !usbManager.hasPermission(dev)) {
                Logs.PP_Log("serialRx reopen");
                Serial.HW_iSerialOpen();
            }
            int total = readFromUsb(timeoutMs, buffer);
            if (total > 0) {
                Logs.PP_Log("serialRx total: " + total);
                return total;
            }

            // An empty read becomes -81; -82 is returned only when an exception is thrown.
            return -81;
        } catch (Exception e) {
            Logs.PP_Log("serialRx erro: " + e.getMessage());
            return -82;
        }
    }

    @Override
    public int close() {
        // Each release is tried separately, so a failure closing the port still lets the
        // connection close; both fields end up null and close() returns 0.
        try {
            if (serialDevice != null) {
                serialDevice.close();
                serialDevice = null;
            }
        } catch (Exception ignored) {
        }

        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception ignored) {
        }

        return 0;
    }

    @Override
    public int listen() {
        return 0;
    }

}

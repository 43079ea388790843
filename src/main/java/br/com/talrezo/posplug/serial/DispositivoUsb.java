/*
 * Identifies USB pinpads and decides which USB protocol family an attached pinpad uses. The enum
 * constants map vendor ids to names for logs, and the static helpers filter devices by
 * manufacturer string and interface class. validaTipoConexaoUSB walks every attached device and
 * skips those that fail the filters. For each remaining device it requests and waits for
 * permission, re-reads the device from the manager, then classifies it as old USB, PAX or new USB.
 * It returns at the first match, or NONE when no device qualifies, and it blocks the calling
 * thread while waiting for permission.
 */
package br.com.talrezo.posplug.serial;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import br.com.talrezo.posplug.logs.Logs;

import java.util.Iterator;

enum DispositivoUsb {
    SAGEM(1947, "INGENICO (SAGEM)"),
    SAGEM_MONETEL(1920, "INGENICO (SAGEM MONETEL)"),
    SAGEM_ORGA(6767, "INGENICO (SAGEM ORGA)"),
    GERTEC(5971, "GERTEC"),
    NEWLAND(1840, "NEWLAND"),
    VERIFONE(4554, "VERIFONE"),
    INGENICO(2816, "INGENICO"),
    PAX(0x1234, "PAX"),
    PAX_Q25(3823, "PAX_Q25"),
    /**
     * NONE carries -1, which no USB vendor id takes, as the no-pinpad marker.
     */
    NONE(-1, "PINPAD INEXISTENTE");

    private static final String TAG = "DispositivoUsb";

    private static final String ACTION_USB_PERMISSION = "br.com.talrezo.Aplicacao.USB_PERMISSION";

    private static final String[] SUPPORTED_MANUFACTURERS = {
            "PAX",
            "GERTEC",
            "INGENICO",
            "VERIFONE",
            "NEWLAND",
            "CASTLES",
            "BBPOS",
            "NEXGO"
    };

    public int idEnum;
    public String pinpadEnum;

    DispositivoUsb(int id_enum, String pinpad_enum) {
        this.idEnum = id_enum;
        this.pinpadEnum = pinpad_enum;
    }

    /**
     * Scans every constant, so an id of -1 also matches NONE and reports true.
     */
    public static boolean isPinpad(int idDispositivo) {
        for (DispositivoUsb disp : values()) {
            if (disp.idEnum == idDispositivo) {
                Log.d(TAG, idDispositivo + " PIN-Pad, tipo: " + disp.pinpadEnum);
                return true;
            }
        }

        Log.d(TAG, idDispositivo + " nao e um PIN-Pad.");
        return false;
    }

    /**
     * Only the VERIFONE and INGENICO vendor ids count as the old protocol; every other id, PAX
     * included, is logged as new.
     */
    public static boolean isPinpadOldUSB(int idDispositivo) {
        if (VERIFONE.idEnum == idDispositivo || INGENICO.idEnum == idDispositivo) {
            Logs.PP_Log(idDispositivo + " e um PIN-Pad Old USB, tipo: " + idDispositivo);
            return true;
        }

        Logs.PP_Log(idDispositivo + " e um PIN-Pad New USB");
        return false;
    }

    private static boolean isPaxUSB(int idDispositivo) {
        return idDispositivo == DispositivoUsb.PAX.idEnum
                || idDispositivo == DispositivoUsb.PAX_Q25.idEnum;
    }

    /**
     * Matching is by substring on the trimmed, upper-cased name, so a manufacturer string such as
     * "PAX TECHNOLOGY" is accepted through the PAX entry. A device that reports no manufacturer is
     * rejected.
     */
    public static boolean isSupportedManufacturer(UsbDevice device) {

        String manufacturer = device.getManufacturerName();

        if (manufacturer == null) {
            Logs.PP_Log("Fabricante nulo para device: " + device.getDeviceName());
            return false;
        }

        manufacturer = manufacturer.trim().toUpperCase();
        for (String supported : SUPPORTED_MANUFACTURERS) {
            if (manufacturer.contains(supported.toUpperCase())) {
                Logs.PP_Log("Fabricante suportado: " + manufacturer);
                return true;
            }
        }

        Logs.PP_Log("Fabricante nao suportado: " + manufacturer);
        return false;
    }


    /**
     * Accepts the device as soon as any interface is CDC data, communication or vendor specific.
     * An exception while reading the interfaces is logged and treated as having no valid
     * interface.
     */
    private static boolean hasValidUsbInterface(UsbDevice device) {

        try {

            int interfaceCount = device.getInterfaceCount();

            if (interfaceCount <= 0) {
                Logs.PP_Log("USB sem interfaces: " + device.getDeviceName());
                return false;
            }

            for (int i = 0; i < interfaceCount; i++) {

                android.hardware.usb.UsbInterface usbInterface =
                        device.getInterface(i);

                int interfaceClass = usbInterface.getInterfaceClass();

                Logs.PP_Log("USB InterfaceClass: " + interfaceClass);

                // CDC Data
                if (interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_CDC_DATA) {
                    return true;
                }

                // Communication
                if (interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_COMM) {
                    return true;
                }

                // Vendor Specific
                if (interfaceClass == android.hardware.usb.UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    return true;
                }
            }

        } catch (Exception e) {

            Logs.PP_Log("Erro validando interface USB: " + e.getMessage());
        }

        Logs.PP_Log("Interface USB nao suportada");

        return false;
    }


    /**
     * The device list is keyed by device name, so a fresh lookup returns the current object for
     * the same port, or null when the device is gone or the lookup throws.
     */
    private static UsbDevice refreshDevice(
            UsbManager usbManager,
            UsbDevice originalDevice) {

        try {

            return usbManager.getDeviceList()
                    .get(originalDevice.getDeviceName());

        } catch (Exception e) {

            Logs.PP_Log("Erro ao revalidar USB: " + e.getMessage());
        }

        return null;
    }
    public static USBType validaTipoConexaoUSB(Context contexto) {

        UsbManager usbManager =
                (UsbManager) contexto.getSystemService(Context.USB_SERVICE);

        if (usbManager == null) {
            Logs.PP_Log("UsbManager nulo");
            return USBType.NONE;
        }

        PendingIntent pendingPermission;

        // From Android 12 a PendingIntent must declare its mutability; FLAG_MUTABLE lets the
        // system add the device and the grant result to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            pendingPermission = PendingIntent.getBroadcast(
                    contexto,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    PendingIntent.FLAG_MUTABLE);

        } else {

            pendingPermission = PendingIntent.getBroadcast(
                    contexto,
                    0,
                    new Intent(ACTION_USB_PERMISSION),
                    0);
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);

        Iterator<UsbDevice> iterator =
                usbManager.getDeviceList().values().iterator();

        // With nothing attached it returns NONE at once, before any device is logged or permission
        // requested.
        if (!iterator.hasNext()) {

            Logs.PP_Log("Nenhum PIN-pad USB conectado");

            return USBType.NONE;
        }

        while (iterator.hasNext()) {

            UsbDevice initialDevice = iterator.next();

            try {

                Logs.PP_Log(
                        "USB Device:\n" +
                                "DeviceName=" +
                                initialDevice.getDeviceName() +
                                "\nVendorId=" +
                                initialDevice.getVendorId() +
                                "\nProductId=" +
                                initialDevice.getProductId() +
                                "\nManufacturer=" +
                                initialDevice.getManufacturerName() +
                                "\nProduct=" +
                                initialDevice.getProductName()
                );

                // FILTRO SK210 FANTASMA
                if (initialDevice.getVendorId() == 4070) {

                    Logs.PP_Log("Ignorando device fantasma SK210");

                    continue;
                }

                // FILTRO FABRICANTE
                if (!isSupportedManufacturer(initialDevice)) {
                    continue;
                }

                // FILTRO INTERFACE
                if (!hasValidUsbInterface(initialDevice)) {

                    Logs.PP_Log("Ignorando USB sem interface serial valida");

                    continue;
                }

                UsbDevice usbDevice = initialDevice;

                // --------------------------------------------------
                // PERMISSÃO
                // --------------------------------------------------

                if (!usbManager.hasPermission(usbDevice)) {

                    Logs.PP_Log("Solicitando permissao USB");

                    usbManager.requestPermission(
                            usbDevice,
                            pendingPermission);
                }

                int tentativasPermissao = 0;

                // Polls every 500 ms for at most 120 tries, so one device can block for about 60
                // seconds. A denied or unanswered request then moves on to the next device.
                while (!usbManager.hasPermission(usbDevice)
                        && tentativasPermissao < 120) {

                    try {

                        Thread.sleep(500);

                    } catch (InterruptedException e) {

                        // Restores the interrupt flag for the caller and abandons the whole scan
                        // with NONE rather than trying further devices.
                        Thread.currentThread().interrupt();

                        Logs.PP_Log("Thread interrompida aguardando permissao USB");

                        return USBType.NONE;
                    }

                    tentativasPermissao++;
                }

                if (!usbManager.hasPermission(usbDevice)) {

                    Logs.PP_Log("Permissao USB negada");

                    continue;
                }

                // --------------------------------------------------
                // REVALIDA DEVICE
                // --------------------------------------------------

                usbDevice = refreshDevice(usbManager, usbDevice);

                if (usbDevice == null) {

                    Logs.PP_Log("USB removido antes da abertura");

                    continue;
                }

                Logs.PP_Log("USB validado com sucesso");

                // --------------------------------------------------
                // TIPOS USB
                // --------------------------------------------------

                if (isPinpadOldUSB(usbDevice.getVendorId())) {

                    Logs.PP_Log("PIN-Pad Old USB");

                    return USBType.OLD_USB;
                }

                if (isPaxUSB(usbDevice.getVendorId())) {

                    Logs.PP_Log("PIN-Pad PAX USB");

                    return USBType.PAX_USB;
                }

                if (!UsbSerialChannel.validatePinpad()) {
                    continue;
                }

                Logs.PP_Log("PIN-Pad New USB");
                return USBType.USB;

            } catch (Exception e) {

                Logs.PP_Log(
                        "Erro validando USB: " + e.getMessage()
                );

                e.printStackTrace();
            }
        }

        Logs.PP_Log("PIN-Pad USBType NONE");
        return USBType.NONE;
    }

}

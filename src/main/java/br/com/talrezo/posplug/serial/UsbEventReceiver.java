/*
 * Receives the USB permission and detach broadcasts and hands them to whichever side is waiting. A
 * permission result goes to UsbSerial when a listener was supplied, and otherwise to
 * UsbSerialChannel's static state. In either case it fills in the device and UsbManager only if
 * they are still null, then runs that side's validation even when permission was denied. A detach
 * that carries a device calls DispositivoUsb.validaTipoConexaoUSB with the context.
 */
package br.com.talrezo.posplug.serial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public final class UsbEventReceiver extends BroadcastReceiver {

    public UsbSerial listener = null;

    /**
     * Does not keep the channel; listener stays null, so permission results from this receiver are
     * routed to UsbSerialChannel's static fields.
     */
    public UsbEventReceiver(UsbSerialChannel channel) {
        super();
    }

    public UsbEventReceiver(UsbSerial usbSerial) {
        this.listener = usbSerial;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        UsbDevice device;
        if (action.equals("br.com.talrezo.Aplicacao.USB_PERMISSION")) {
            device = (UsbDevice) intent.getExtras().get(UsbManager.EXTRA_DEVICE);
            if (listener != null) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        // An already stored device is kept, so the device that open() asked about
                        // is not replaced by the one in the broadcast.
                        if (UsbSerial.device == null) {
                            UsbSerial.device = device;
                        }
                        if (UsbSerial.usbManager == null) {
                            UsbSerial.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        }
                        UsbSerial.openAndValidate();
                    }
                } else {
                    UsbSerial.openAndValidate();
                }
            } else {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        if (UsbSerialChannel.device == null) {
                            UsbSerialChannel.device = device;
                        }
                        if (UsbSerialChannel.usbManager == null) {
                            UsbSerialChannel.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        }
                        UsbSerialChannel.validatePinpad();
                    }
                } else {
                    // Validation runs on denial too, so that lastResult and permissionDone are set
                    // either way and UsbSerialChannel.open() stops waiting instead of running out
                    // its 60 second limit.
                    UsbSerialChannel.validatePinpad();
                }
            }
        } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
            device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device != null) {
                DispositivoUsb.validaTipoConexaoUSB(context);
            }
        }
    }
}

package br.com.talrezo.posplug.serial;

import android.content.Context;

/**
 * Fabrica para objetos do tipo serial
 * @see SerialDevice
 */
public class SerialFactory {

    /**
     * Gera objetos do tipo serial
     *
     * @param pSerialTypes Tipo de comunicação, usb, tcp e bluetooth
     * @param pContext Contexto da aplicação
     * @return SerialDevice objeto  para conexão serial
     */
    public SerialDevice obtemDeviceSerial(final SerialTypes pSerialTypes, final Context pContext) {

        // The USB type is detected on every call, even when TCP or Bluetooth is requested.
        final USBType usbType = DispositivoUsb.validaTipoConexaoUSB(pContext);

        switch (pSerialTypes) {
            case USB:
                if (usbType == USBType.OLD_USB) {
                    return new UsbSerial(pContext);
                } else if (usbType == USBType.PAX_USB) {
                    return new PaxUsbChannel(pContext);
                } else {
                    return new UsbSerialChannel(pContext);
                }
            case TCP:
                return new TcpSerial(pContext);
            case BLUETOOTH:
                return new BluetoothSerialDevice(pContext);
            // A new SerialTypes constant needs its own case here, or requesting it throws.
            default:
                throw new IllegalArgumentException("Serial invalida: " + pSerialTypes.name());
        }
    }
}

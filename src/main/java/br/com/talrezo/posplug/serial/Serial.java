/*
 * Holds the one active serial device and a receive buffer in static fields shared by every caller
 * of the HW_ functions. iniciaModuloSerial runs first: it keeps or replaces the device through the
 * given factory so its class fits the requested type, and it opens the device at once only for
 * TCP. Other types need HW_iSerialOpen before any receive, since that call creates the buffer
 * HW_iSerialRxBlk reads from. HW_iSerialClose drops the buffer and closes the device.
 */
package br.com.talrezo.posplug.serial;

import android.content.Context;

public class Serial {

    public static SerialDevice device;

    public static  SerialBuffer rxBuffer;

    public static SerialTypes pinpadType;


    public static void iniciaModuloSerial(SerialTypes pinpadType,
                                          Context context, SerialFactory factory) {
        // A device is reused only while its class fits the type; e.g. a TcpSerial left from a TCP
        // session is replaced when BLUETOOTH is requested.
        if ((device == null)
                || ((pinpadType == SerialTypes.BLUETOOTH) && !(device instanceof  BluetoothSerialDevice))
                || ((pinpadType == SerialTypes.USB) && !(device instanceof UsbSerialChannel) && !(device instanceof UsbSerial))
                || ((pinpadType == SerialTypes.TCP) && !(device instanceof TcpSerial))
                || ((pinpadType == SerialTypes.PIN_EMBARCADO) && (device instanceof TcpSerial
                        || device instanceof BluetoothSerialDevice || device instanceof UsbSerial
                        || device instanceof UsbSerialChannel || device instanceof PaxUsbChannel))
        ) {

            device =  factory.obtemDeviceSerial(pinpadType, context);
        }


        if(pinpadType == SerialTypes.USB){
            //Importante chamar validaTipoConexaoUSB sempre que iniciaModuloSerial for chamado e pinpadType for USB
            USBType usbType = DispositivoUsb.validaTipoConexaoUSB(context);

            // An old-protocol device paired with a new-style channel, a new-protocol device paired
            // with UsbSerial, or a PAX device and the generic channel the wrong way round, gets a
            // fresh device from the factory.
            if( ( (usbType == USBType.OLD_USB) && (device instanceof  UsbSerialChannel || device instanceof PaxUsbChannel)) ||
                    ( (usbType != USBType.OLD_USB) && ( device instanceof UsbSerial) ) ||
                    ( (usbType == USBType.PAX_USB) && (device instanceof UsbSerialChannel) ) ||
                    ( (usbType == USBType.USB) && (device instanceof PaxUsbChannel) )) {

                device =  factory.obtemDeviceSerial(pinpadType, context);
            }
        }

        Serial.pinpadType = pinpadType;
        // Only TCP is opened here; for other types the caller must call HW_iSerialOpen itself.
        if(pinpadType == SerialTypes.TCP)
        {
            HW_iSerialOpen();
        }
    }


    public static SerialTypes getSerialTipoPinpad() {
        return pinpadType;
    }

    /**
     * Each open discards any unread bytes by creating a new, empty buffer.
     */
    public static int HW_iSerialOpen() {
        rxBuffer = new SerialBuffer();
        int ret = device.open();

        return ret;
    }

    public static int HW_iSerialListen() {
        return device.listen();
    }

    public static int HW_iSerialTxBlk(byte[] sCarMsg, int iLenMsg) {
        return device.transmit(iLenMsg, sCarMsg);
    }

    /**
     * Serves reads from the buffer and calls the device only once the buffer is drained. Example:
     * receive returns 10 bytes and iMaxLenMsg is 4, so successive calls return 4, 4 and 2, and the
     * fourth call reads from the device again. A zero or negative device result is returned
     * unchanged and leaves the buffer as it was. Open must have run since the last close.
     */
    public static int HW_iSerialRxBlk(long ucWaitEventFD, int iMaxLenMsg, byte[] sCarMsg) {
        if (rxBuffer.position >= rxBuffer.limit) {
            int len = device.receive(ucWaitEventFD, rxBuffer.data.length, rxBuffer.data);
            if (len <= 0) {
                return len;
            }
            rxBuffer.position = 0;
            rxBuffer.limit =len;
        }

        int size = Math.min(iMaxLenMsg, rxBuffer.limit - rxBuffer.position);
        System.arraycopy(rxBuffer.data, rxBuffer.position, sCarMsg, 0, size);
        rxBuffer.position +=size;
        return size;
    }


    /**
     * Returns 0 when no device has been set; the buffer is dropped either way.
     */
    public static int HW_iSerialClose() {
        int ret = 0;
        rxBuffer = null;
        if (device != null) {
            ret = device.close();
        }
        return ret;
    }


    public static void clearSerialTipoPinpad() {
        pinpadType = null;
    }

    public static SerialDevice getSerialDevice() {
        return device;
    }

    /**
     * Bytes from index position up to limit are still unread.
     */
    public static final class SerialBuffer {

        public final byte[] data;

        public int position;

        public int limit;

        public SerialBuffer() {
            this.data = new byte[2048];
            this.position = 0;
            this.limit = 0;
        }

    }

}

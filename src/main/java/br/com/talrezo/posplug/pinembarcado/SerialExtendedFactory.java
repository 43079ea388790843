/*
 * Extends the serial factory so that the embedded-pinpad type yields a PinpadSerialDriver. Every
 * other type is handed unchanged to the base SerialFactory.
 */
package br.com.talrezo.posplug.pinembarcado;

import android.content.Context;

import app.pinpad.PinpadSerialDriver;

import br.com.talrezo.posplug.serial.SerialDevice;
import br.com.talrezo.posplug.serial.SerialFactory;
import br.com.talrezo.posplug.serial.SerialTypes;

public class SerialExtendedFactory extends SerialFactory {
    @Override
    public SerialDevice obtemDeviceSerial(SerialTypes tipo, Context contexto) {
        if (tipo == SerialTypes.PIN_EMBARCADO) {
            return new PinpadSerialDriver();
        }else  {
            return super.obtemDeviceSerial(tipo, contexto);
        }

    }
}

/*
 * Adapts the PGWPinpad interface to the serial and native layers. It keeps the Android Context
 * needed to build serial configuration and native listeners. configurePinPad reads a map keyed by
 * integers, where key 0 selects the connection type and other keys carry that type's parameters.
 * Card-number entry is a three-step sequence: typeCardNumber starts it, then setCardNumber or
 * cancelTyping ends it. Each of these methods, like abort, is forwarded to static
 * PGWebNativeAccess calls.
 */
package br.com.talrezo.pgweblib.implementacao;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import br.com.talrezo.bibliotecapinpad.InterfaceUsuarioPinpad;
import br.com.talrezo.pgweblib.PGWPinpad;
import br.com.talrezo.pgweblib.entidades.PinpadListener;
import br.com.talrezo.posplug.serial.BluetoothSerialDevice;
import br.com.talrezo.posplug.serial.ConfigSerial;
import br.com.talrezo.posplug.serial.Serial;
import br.com.talrezo.posplug.serial.SerialTypes;

import app.pinpad.PinpadSerialDriver;

import java.util.List;
import java.util.Map;
import java.util.Objects;

public class PGWPinpadImpl implements PGWPinpad {

    public final Context context;

    public PGWPinpadImpl(Context context){
        this.context = context;
    }

    /**
     * Stores the UI on the current serial device. That device must be a PinpadSerialDriver, or the
     * cast throws ClassCastException.
     */
    public void setInterfaceUsuarioPinpad(InterfaceUsuarioPinpad userInterface){
        ((PinpadSerialDriver) Serial.getSerialDevice()).userInterface = userInterface;
    }

    @Override
    public void configurePinPad(Map<Integer, String> mConfigPinPad) {
        // Key 0 holds the PIN-pad connection mode
        if (mConfigPinPad.containsKey(0)) {
            ConfigSerial confSerial = new ConfigSerial(context);

            // A null value under key 0 throws NullPointerException, and non-numeric text throws
            // NumberFormatException. For example, {0:"1", 1:"a", 2:"b"} calls
            // configurePin(BLUETOOTH, "b", "a"), passing key 2 before key 1.
            switch (Integer.parseInt(Objects.requireNonNull(mConfigPinPad.get(0)))) {
                case 0:
                    // Mode 0 clears the stored PIN-pad type before passing all nulls to
                    // configurePin.
                    Serial.clearSerialTipoPinpad();
                    confSerial.configurePin(null, null, null);
                    break;

                case 1:
                    confSerial.configurePin(SerialTypes.BLUETOOTH, mConfigPinPad.get(2), mConfigPinPad.get(1));
                    break;

                case 2:
                    confSerial.configurePin(SerialTypes.USB, null, null);
                    break;

                case 3:
                    confSerial.configurePin(SerialTypes.PIN_EMBARCADO, null, null);
                    break;
                case 4:
                    // TCP reads its two parameters from keys 3 and 4, in that order.
                    confSerial.configurePin(SerialTypes.TCP, mConfigPinPad.get(3), mConfigPinPad.get(4));
                    break;

                default:
                    // Any other mode number, such as "5" or "-1", is rejected.
                    throw new IllegalArgumentException("Tipo incorreto de PIN-Pad configurado!");
            }
        }else{
            throw new IllegalArgumentException("Modo de PIN-Pad é obrigatório!");
        }
    }

    @Override public void abort() {
        PGWebNativeAccess.abort();
    }

    @Override
    public void display(String mensagem, PinpadListener respostas) {
        // The listener is built with null as its first argument. The caller's PinpadListener is
        // attached to it so the display result reaches that caller.
        PGWebNativeAccess.PGWebNativeListener listener = new PGWebNativeAccess.PGWebNativeListener(null, context);
        listener.setPinpadListener(respostas);
        PGWebNativeAccess.display(mensagem, listener);
    }

    @Override public List<BluetoothDevice> getBondedBluetoothDevices(){
        return BluetoothSerialDevice.getPairedDevices();
    }

    @Override
    public void typeCardNumber(){
        PGWebNativeAccess.startTyping();
    }

    @Override
    public void setCardNumber(String cardNumber){
        PGWebNativeAccess.finishTyping(cardNumber);
    }

    @Override
    public void cancelTyping() {
        PGWebNativeAccess.cancelTyping();
    }

}

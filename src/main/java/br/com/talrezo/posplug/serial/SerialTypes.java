/*
 * Lists the pinpad connection types; ConfigSerial persists their ordinals, so their order must
 * stay fixed.
 */
package br.com.talrezo.posplug.serial;

public enum SerialTypes {

    BLUETOOTH,
    USB,
    PIN_EMBARCADO,
    TCP,
}

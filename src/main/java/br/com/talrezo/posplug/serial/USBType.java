package br.com.talrezo.posplug.serial;

/**
 * Result of DispositivoUsb.validaTipoConexaoUSB; NONE also covers scan failures and denied
 * permission.
 */
public enum USBType {
    USB,        // PIN-Pad com comunicacao usb tipo novo
    OLD_USB,    // PIN-Pad com comunicacao usb velho
    PAX_USB,    // PIN-Pad PAX com comunicacao usb
    NONE        // Nao ha PIN-Pad USB conectado
}

/*
 * Holds fixed integer codes for the cancel, backspace, OK, back and touch keys as shared
 * constants.
 */
package br.com.talrezo.posplug.bas;

public class KeyCodes {
    public static final int POS_KEYCANCEL = 0xc8;
    public static final int POS_KEYBACKSP = 0xc9;
    public static final int POS_KEYOK = 0xca;
    public static final int POS_KEYBACK = 0xcb;
    public static final int POS_KEYTOUCH = 0x15e;
}

/*
 * Defines the open, listen, transmit, receive and close operations through which Serial drives any
 * pinpad transport.
 */
package br.com.talrezo.posplug.serial;

public interface SerialDevice {


    int open();

    int listen();

    int transmit(int iLen, byte[] msg);

    int receive(long timeout, int iLen, byte[] msg);

    int close();

}

/*
 * Callbacks given to init for a transaction: capture requests, pinpad commands returning a
 * PinpadListener, messages, QR codes and the final status.
 */
package br.com.talrezo.pgweblib.entidades;

public interface TransactionListener {
    boolean onMoreData(GetData[] getData);

    String onMoreDataGetString(GetData[] getData);

    PinpadListener onPinpadCommand(int command, boolean display, String pinMessage);

    String onTypedData(GetData getData);

    void onDisplayMessage(String message);

    void onDisplayQRCode(String url, String base64);

    void onTransactionFinished(int status);
}

/*
 * Callbacks given to initAutoInstall for data prompts, messages, Wi-Fi toggling, printing and the
 * final install status.
 */
package br.com.talrezo.pgweblib.entidades;

public interface AutoInstallListener {

    public abstract String onMoreDataAutoInstallation(GetData[] getData);

    public abstract int onDisplayMessageAutoInstallation(String mensagem, int espera);

    public abstract int onConfigureWifi(boolean Enable);

    public abstract void onPrinterAutoInstall();

    public abstract void onTransactionFinishedAutoInstallation(int statusAutoInstall);

}

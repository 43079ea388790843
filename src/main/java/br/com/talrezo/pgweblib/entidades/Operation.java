/*
 * A public-field record for one entry returned by getOperations.
 */
package br.com.talrezo.pgweblib.entidades;

public final class Operation {
    public String valor;
    public String texto;
    public byte operType;
    public String autorizador;
    public byte paymentMode;
    public boolean autorizadorPreferencial;
}

/*
 * A single callback that supplies the query and notification server addresses.
 */
package br.com.talrezo.pgweblib.entidades;

public interface ServerUpdateListener {

    public abstract UpdateServerInfo getUpdateServerInfo();
}

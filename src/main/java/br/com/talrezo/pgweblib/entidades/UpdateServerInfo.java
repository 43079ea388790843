package br.com.talrezo.pgweblib.entidades;

/**
 * Plain holder returned by ServerUpdateListener.getUpdateServerInfo; both fields are public
 * Strings that start null.
 */
public final class UpdateServerInfo {
    /*!<  IP do servidor de consultas */
    public String queryIPPorta;
    /*!< IP do servidor notificacoes */
    public String notificationIPPorta;
}

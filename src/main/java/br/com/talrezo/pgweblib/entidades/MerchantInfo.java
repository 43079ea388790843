package br.com.talrezo.pgweblib.entidades;

/**
 * Plain holder; both fields are public Strings and start null.
 */
public final class MerchantInfo {
    /*!< Nome PDC do logista */
    public String namePdc;
    /*!< CNPJ/CPF do logista */
    public String cnpjCpf;
}

package br.com.talrezo.pgweblib.entidades;

/**
 * installments is kept as text rather than a number; both fields start null.
 */
public final class PaymentInfo {
    /*!< Número de parcelas */
    public String installments;
    /*!< Tipo de cartão */
    public String cardType;
}

/*
 * A public-field record describing a transaction type, as returned by getTransactionOperations. It
 * holds value and installment ranges, product name, payment method and authorizer name.
 */
package br.com.talrezo.pgweblib.entidades;

public class TransactionOperation {
    public byte msgType;
    public byte cardType;
    public byte finType;
    public int minValueTransaction;
    public int maxValueTransaction;
    public int minInstallments;
    public int maxInstallments;
    public int valueMinInstallmentsTransaction;
    public int valueMaxInstallmentsTransaction;
    /**
     * Stored separately and not derived from productName in this class.
     */
    public int lenghtProductName;
    public String productName;
    public int qtdDaysDefault;
    public int paymentMethod;
    public int idUser;
    public String AuthSystemName;
}

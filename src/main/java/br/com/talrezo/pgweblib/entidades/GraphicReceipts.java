/*
 * Holds the rendered receipt bitmaps returned by getGraphicReceipts, with an enum naming which
 * receipts apply. The setters are independent, so nothing here ties the receipts value to which
 * bitmaps are non-null.
 */
package br.com.talrezo.pgweblib.entidades;

import android.graphics.Bitmap;

public class GraphicReceipts {

    /**
     * NONE means no receipt, and MERCHANT_AND_CARDHOLDER means both receipts.
     */
    public enum Receipts {
        NONE, MERCHANT, CARDHOLDER, MERCHANT_AND_CARDHOLDER
    }

    private Receipts receipts;
    private Bitmap merchantReceipt;
    private Bitmap cardholderReceipt;

    public Receipts getReceipts() {
        return receipts;
    }

    public void setReceipts(Receipts receipts) {
        this.receipts = receipts;
    }

    public Bitmap getMerchantReceipt() {
        return merchantReceipt;
    }

    public void setMerchantReceipt(Bitmap merchantReceipt) {
        this.merchantReceipt = merchantReceipt;
    }

    public Bitmap getCardholderReceipt() {
        return cardholderReceipt;
    }

    public void setCardholderReceipt(Bitmap cardholderReceipt) {
        this.cardholderReceipt = cardholderReceipt;
    }
}

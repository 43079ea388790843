/*
 * Carries the values passed to PGWebLib.confirmation: a status code, a requisition number, and
 * optional references, merchant, authorizer and SMS phone fields. Status and blockConfirmation are
 * set by the constructors. blockConfirmation has no setter, so it stays false unless the
 * three-argument constructor is used, and it cannot change after construction.
 */
package br.com.talrezo.pgweblib.entidades;

public class ConfirmationParams {

    private int status;

    /**
     * These fields start null unless a constructor or setter assigns them. Only requisitionNumber
     * can be set through a constructor.
     */
    private String requisitionNumber;
    private String localReference;
    private String externalReference;
    private String virtualMerchant;
    private String authorizerSystem;
    private String smsPhone;
    private boolean blockConfirmation;

    /**
     * @param status confirmation status
     * @deprecated use {@link #ConfirmationParams(int, String)}.
     */
    @Deprecated
    public ConfirmationParams(int status) {
        // Leaves requisitionNumber null, so getRequisitionNumber returns null until
        // setRequisitionNumber is called.
        this.status = status;
    }

    public ConfirmationParams(int status, String requisitionNumber) {
        this.status = status;
        this.requisitionNumber = requisitionNumber;
    }

    /**
     * This is the only way to make isBlockConfirmation return true.
     */
    public ConfirmationParams(int status, String requisitionNumber, boolean blockConfirmation) {
        this.status = status;
        this.requisitionNumber = requisitionNumber;
        this.blockConfirmation = blockConfirmation;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @param status
     * @deprecated use {@link #ConfirmationParams(int, String)}, to pass.
     */
    @Deprecated
    public void setStatus(int status) {
        // Apart from the constructors, this deprecated setter is the only code that changes
        // status.
        this.status = status;
    }

    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    public void setRequisitionNumber(String requisitionNumber) {
        this.requisitionNumber = requisitionNumber;
    }

    public String getLocalReference() {
        return localReference;
    }

    public void setLocalReference(String localReference) {
        this.localReference = localReference;
    }

    public String getExternalReference() {
        return externalReference;
    }

    public void setExternalReference(String externalReference) {
        this.externalReference = externalReference;
    }

    public String getVirtualMerchant() {
        return virtualMerchant;
    }

    public void setVirtualMerchant(String virtualMerchant) {
        this.virtualMerchant = virtualMerchant;
    }

    public String getAuthorizerSystem() {
        return authorizerSystem;
    }

    public void setAuthorizerSystem(String authorizerSystem) {
        this.authorizerSystem = authorizerSystem;
    }

    public String getSmsPhone() {
        return smsPhone;
    }

    public void setSmsPhone(String smsPhone) {
        this.smsPhone = smsPhone;
    }

    /**
     * Reports the flag fixed at construction. It is false for the one- and two-argument
     * constructors.
     */
    public boolean isBlockConfirmation() {
        return blockConfirmation;
    }
}

/*
 * Holds one pending payment's reference numbers, both account numbers, the amount and the creation
 * time, filled through setters with no constructor arguments or checks.
 */
package app.model;

/**
 * A payment an agent or merchant asked of the wallet, waiting for the user to approve it.
 */
public class PendingRequest {

    private String referenceNo;
    private String receiverAccountNumber;
    private String senderAccountNumber;
    /**
     * The amount stays text, so it must be parsed before any arithmetic.
     */
    private String transactionAmount;
    private String createdDate;
    private String billNo;
    private String merchantReferenceNo;

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getReceiverAccountNumber() {
        return receiverAccountNumber;
    }

    public void setReceiverAccountNumber(String receiverAccountNumber) {
        this.receiverAccountNumber = receiverAccountNumber;
    }

    /**
     * The sender account, bill number and merchant reference have setters only and cannot be read
     * back through this class.
     */
    public void setSenderAccountNumber(String senderAccountNumber) {
        this.senderAccountNumber = senderAccountNumber;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setMerchantReferenceNo(String merchantReferenceNo) {
        this.merchantReferenceNo = merchantReferenceNo;
    }
}

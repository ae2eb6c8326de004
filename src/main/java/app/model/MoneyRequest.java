/*
 * Holds one money request's parties, amount, description, status, seen flag and creation time as
 * plain values. The requester and receiver are identified by account numbers, and the receiver is
 * also identified by a numeric id.
 */
package app.model;

/**
 * A request for money from another wallet user, awaiting payment or a reply.
 */
public class MoneyRequest {

    private String requestMoneyId;
    private String requesterName;
    private String requesterAccountNo;
    private String receiverAccountNo;
    private int receiverId;
    /**
     * The amount is text as received, so totals or comparisons need it parsed first; nothing here
     * checks its format.
     */
    private String amount;
    private String description;
    /**
     * An int code whose meanings are defined elsewhere; this class does no range check on it.
     */
    private int status;
    /**
     * Written through setSeenByUser only, with no getter to read it back here.
     */
    private boolean seenByUser;
    /**
     * The creation time stays text and is never parsed or compared here.
     */
    private String createdDate;

    public String getRequestMoneyId() {
        return requestMoneyId;
    }

    public void setRequestMoneyId(String requestMoneyId) {
        this.requestMoneyId = requestMoneyId;
    }

    public String getRequesterName() {
        return requesterName;
    }

    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    public String getRequesterAccountNo() {
        return requesterAccountNo;
    }

    public void setRequesterAccountNo(String requesterAccountNo) {
        this.requesterAccountNo = requesterAccountNo;
    }

    public String getReceiverAccountNo() {
        return receiverAccountNo;
    }

    public void setReceiverAccountNo(String receiverAccountNo) {
        this.receiverAccountNo = receiverAccountNo;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSeenByUser(boolean seenByUser) {
        this.seenByUser = seenByUser;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}

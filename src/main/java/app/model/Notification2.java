/*
 * Holds one notification's text, sender, receiver, status, and its added and expiry times, all as
 * strings. An instance is either built empty and filled through setters or built in one call
 * through the seven-argument constructor.
 */
package app.model;

/**
 * A notification sent to the account, with the dates it was added and expires.
 */
public class Notification2 {

    private String id;
    private String message;
    private String status;
    /**
     * The expiry is plain text, and nothing here compares it with the current time.
     */
    private String expireDate;
    private String addedDate;
    private String sender;
    private String receiver;

    public Notification2() {
    }

    public Notification2(String status, String receiver, String message, String addedDate,
                         String expireDate, String sender, String id) {
        // Arguments come in the order status, receiver, message, added date, expiry date, sender,
        // id, which differs from the field order. Because all are strings, a swapped pair still
        // compiles and lands in the wrong field.
        this.status = status;
        this.receiver = receiver;
        this.message = message;
        this.addedDate = addedDate;
        this.expireDate = expireDate;
        this.sender = sender;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }
}

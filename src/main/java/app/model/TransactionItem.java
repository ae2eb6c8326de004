/*
 * Holds one transaction type's code, id, name and description as text. Only the code can be read
 * back; the other three are set and kept.
 */
package app.model;

/**
 * A transaction type the user may perform, as sent at login. The list is saved with Gson and read
 * back to build the menus.
 */
public class TransactionItem {

    private String transactionTypeCode;
    /**
     * The id is text, not a number, so it is stored exactly as received.
     */
    private String transactionTypeId;
    private String transactionTypeName;
    private String description;

    public String getTransactionTypeCode() {
        return transactionTypeCode;
    }

    public void setTransactionTypeCode(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    public void setTransactionTypeId(String transactionTypeId) {
        this.transactionTypeId = transactionTypeId;
    }

    public void setTransactionTypeName(String transactionTypeName) {
        this.transactionTypeName = transactionTypeName;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}

/*
 * Holds one card transaction row as received. Amounts and dates stay strings, and the type field
 * both gives the direction and marks the special rows.
 */
package app.model;

/**
 * A card transaction: its amount and currency, DR or CR as type ("-1" and "-2" mark the
 * no-transactions and title rows), the merchant description and the dates.
 */
public class CardTransaction {

    private String type;
    private String amount;
    private String currency;
    private String txnDescription;
    private String txnDate;
    private String settlementDate;

    /**
     * Compare against the DR and CR values or the row markers from the class comment; these are
     * strings, so they must be compared with equals.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * A string as received; it must be parsed before any arithmetic.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getTxnDescription() {
        return txnDescription;
    }

    public void setTxnDescription(String txnDescription) {
        this.txnDescription = txnDescription;
    }

    public String getTxnDate() {
        return txnDate;
    }

    public void setTxnDate(String txnDate) {
        this.txnDate = txnDate;
    }

    public String getSettlementDate() {
        return settlementDate;
    }

    public void setSettlementDate(String settlementDate) {
        this.settlementDate = settlementDate;
    }
}

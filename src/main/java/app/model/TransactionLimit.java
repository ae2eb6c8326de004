/*
 * Holds one type code with its per-transaction minimum and maximum and its daily maximum, all as
 * unchecked text.
 */
package app.model;

/**
 * The amount limits of a transaction type: the least and most per transaction and the most per
 * day.
 */
public class TransactionLimit {

    private String typeCode;
    /**
     * The limits are strings, so comparing them as text misorders values: "100" sorts before "50".
     * Parse them before any check against an amount.
     */
    private String minAmount;
    private String maxAmount;
    private String dailyMax;

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getDailyMax() {
        return dailyMax;
    }

    public void setDailyMax(String dailyMax) {
        this.dailyMax = dailyMax;
    }
}

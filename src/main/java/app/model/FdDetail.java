/*
 * Holds the terms of one fixed deposit, all kept as text exactly as received, with no parsing or
 * formatting.
 */
package app.model;

/**
 * Terms of a fixed deposit, shown under its account.
 */
public class FdDetail {

    private String interestRate;
    private String maturityDate;
    private String tenure;
    private String currency;

    public String getInterestRate() {
        return interestRate;
    }

    public void setInterestRate(String interestRate) {
        this.interestRate = interestRate;
    }

    public String getMaturityDate() {
        return maturityDate;
    }

    public void setMaturityDate(String maturityDate) {
        this.maturityDate = maturityDate;
    }

    public String getTenure() {
        return tenure;
    }

    public void setTenure(String tenure) {
        this.tenure = tenure;
    }

    /**
     * Setter-only: the currency is stored but this class offers no way to read it.
     */
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}

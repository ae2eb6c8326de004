/*
 * Carries a loan's amounts, dates, overdue count and currency from the code that fills it to the
 * screens that read it, with every value stored and returned unchanged as text.
 */
package app.model;

/**
 * Terms and repayment state of a loan, shown under its account.
 */
public class LoanDetail {

    /**
     * Amounts are kept as text exactly as set, with no parsing or rounding here, so any sum or
     * comparison must convert them first.
     */
    private String loanAmount;
    private String outstandingAmount;
    private String dueAmount;
    private String nextDueDate;
    /**
     * The overdue day count is also text, so "10" and "9" compare as strings with "10" first
     * unless parsed.
     */
    private String overDueDays;
    private String startDate;
    private String endDate;
    /**
     * Currency sits apart from the amounts, which carry no unit of their own.
     */
    private String currency;

    public String getLoanAmount() {
        return loanAmount;
    }

    public void setLoanAmount(String loanAmount) {
        this.loanAmount = loanAmount;
    }

    public String getOutstandingAmount() {
        return outstandingAmount;
    }

    public void setOutstandingAmount(String outstandingAmount) {
        this.outstandingAmount = outstandingAmount;
    }

    public String getDueAmount() {
        return dueAmount;
    }

    public void setDueAmount(String dueAmount) {
        this.dueAmount = dueAmount;
    }

    public String getNextDueDate() {
        return nextDueDate;
    }

    public void setNextDueDate(String nextDueDate) {
        this.nextDueDate = nextDueDate;
    }

    public String getOverDueDays() {
        return overDueDays;
    }

    public void setOverDueDays(String overDueDays) {
        this.overDueDays = overDueDays;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}

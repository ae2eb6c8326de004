/*
 * Holds one account as the screens receive it. Every value, including the balance, is kept as an
 * unparsed string, with no validation, formatting or derived fields. A CASA account can carry its
 * transactions, and fixed deposit or loan accounts their detail lists. The fsb fields describe a
 * wallet funding source. The selected flag lets list screens mark a choice on the object itself.
 */
package app.model;

import java.util.ArrayList;

/**
 * A bank or wallet account of the user: a CASA, fixed deposit or loan account, or a funding
 * source linked to the wallet.
 */
public class Account {

    private String title;
    private String accountNumber;
    private String accountType;
    /**
     * A string exactly as received; parsing and currency formatting are left to whoever displays
     * it.
     */
    private String balance;
    private String currency;
    private String branchCode;
    private String accountCasaStatus;
    private String fundingSourceAccountNo;
    private String fsbAccountType;
    private String fsbAccountId;
    private String fsbAccountCategory;
    /**
     * False until set, so a new Account starts unselected.
     */
    private boolean selected;
    /**
     * The three lists stay null until set. Readers must therefore check for null rather than
     * expect an empty list.
     */
    private ArrayList<Transaction> transactions;
    private ArrayList<FdDetail> fdDetails;
    private ArrayList<LoanDetail> loanDetails;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setAccountCasaStatus(String accountCasaStatus) {
        this.accountCasaStatus = accountCasaStatus;
    }

    public String getFundingSourceAccountNo() {
        return fundingSourceAccountNo;
    }

    public void setFundingSourceAccountNo(String fundingSourceAccountNo) {
        this.fundingSourceAccountNo = fundingSourceAccountNo;
    }

    public String getFsbAccountType() {
        return fsbAccountType;
    }

    public void setFsbAccountType(String fsbAccountType) {
        this.fsbAccountType = fsbAccountType;
    }

    public String getFsbAccountId() {
        return fsbAccountId;
    }

    public void setFsbAccountId(String fsbAccountId) {
        this.fsbAccountId = fsbAccountId;
    }

    public String getFsbAccountCategory() {
        return fsbAccountCategory;
    }

    public void setFsbAccountCategory(String fsbAccountCategory) {
        this.fsbAccountCategory = fsbAccountCategory;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show up in this
     * account.
     */
    public ArrayList<Transaction> getTransactions() {
        return transactions;
    }

    public void setTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions;
    }

    public ArrayList<FdDetail> getFdDetails() {
        return fdDetails;
    }

    public void setFdDetails(ArrayList<FdDetail> fdDetails) {
        this.fdDetails = fdDetails;
    }

    public ArrayList<LoanDetail> getLoanDetails() {
        return loanDetails;
    }

    public void setLoanDetails(ArrayList<LoanDetail> loanDetails) {
        this.loanDetails = loanDetails;
    }
}

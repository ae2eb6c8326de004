package app.model;

import java.io.Serializable;

/**
 * A row of an account summary: how many accounts of a type there are and their total in one
 * currency. Header rows carry "-2" as type and the header text as name, spacer rows "-1".
 */
public class AccountItem implements Serializable {

    private String accountCount;
    private String accountType;
    private String accountName;
    private String total;
    private String currencyType;

    public String getAccountCount() {
        return accountCount;
    }

    public void setAccountCount(String accountCount) {
        this.accountCount = accountCount;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getCurrencyType() {
        return currencyType;
    }

    public void setCurrencyType(String currencyType) {
        this.currencyType = currencyType;
    }
}

/*
 * Describes a destination bank offered for selection. It keeps the id, codes, branch code and
 * active flag alongside the display name.
 */
package app.model;

/**
 * A bank a transfer or card payment can go to, as offered in the bank spinner; the spinner
 * shows its name.
 */
public class BankInfo {

    private int id;
    private String name;
    private String code;
    private String description;
    private boolean active;
    private String branchCode;

    public BankInfo() {
    }

    /**
     * Sets only id and name, leaving code, description, branch code and the active flag unset.
     */
    public BankInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    @Override
    public String toString() {
        return name;
    }
}

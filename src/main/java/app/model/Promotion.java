/*
 * Holds one promotion's banner, merchant name, expiry, reference code, terms, category id and
 * active flag as set. Only the banner, merchant name and expiry can be read back through getters.
 */
package app.model;

/**
 * A merchant's promotion: its banner, terms and the date it expires.
 */
public class Promotion {

    /**
     * The id, reference code, terms, category id and active flag have setters only here.
     */
    private int id;
    private String banner;
    private String businessEntityName;
    /**
     * The expiry stays text, and nothing here compares it with today, so an expired promotion is
     * still returned as set.
     */
    private String expireDate;
    private String referenceCode;
    private String termsAndConditions;
    private int merchantCategoryId;
    private boolean active;

    public void setId(int id) {
        this.id = id;
    }

    public String getBanner() {
        return banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getBusinessEntityName() {
        return businessEntityName;
    }

    public void setBusinessEntityName(String businessEntityName) {
        this.businessEntityName = businessEntityName;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public void setReferenceCode(String referenceCode) {
        this.referenceCode = referenceCode;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setMerchantCategoryId(int merchantCategoryId) {
        this.merchantCategoryId = merchantCategoryId;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

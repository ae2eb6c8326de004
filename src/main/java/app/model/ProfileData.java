/*
 * Gathers the profile's identity, business registration and contact fields into one object that is
 * filled and read field by field. Personal and business fields sit side by side, and which set
 * gets filled depends on the caller, not on anything here. Every setter stores its argument as
 * given, without trimming, format checks or null replacement.
 */
package app.model;

/**
 * The user's profile as shown in settings: personal or business details and contact details.
 * Missing values are kept as empty text.
 */
public class ProfileData {

    private String walletNumber;
    /**
     * The identity number is text, and no length or format rule is applied to it.
     */
    private String nic;
    private String firstName;
    private String lastName;
    /**
     * The birth date is text and is never parsed here, so its format is whatever the setter
     * received.
     */
    private String dob;
    private String businessName;
    /**
     * The registration code and date belong to the business side and are independent of the
     * personal fields.
     */
    private String brCode;
    private String brDate;
    /**
     * The contact type is free text; no values are defined or checked here.
     */
    private String contactType;
    /**
     * The two address lines are kept separately, so joining them for display is left to the
     * reader.
     */
    private String address1;
    private String address2;
    private String city;
    private String postalCode;
    /**
     * Phone and mobile are separate fields, with no shared format and no fallback from one to the
     * other.
     */
    private String phone;
    private String mobile;
    private String email;
    /**
     * The web site text is stored unchanged, and nothing here checks that it is a URL.
     */
    private String webSite;

    public String getWalletNumber() {
        return walletNumber;
    }

    public void setWalletNumber(String walletNumber) {
        this.walletNumber = walletNumber;
    }

    public String getNic() {
        return nic;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBrCode() {
        return brCode;
    }

    public void setBrCode(String brCode) {
        this.brCode = brCode;
    }

    public String getBrDate() {
        return brDate;
    }

    public void setBrDate(String brDate) {
        this.brDate = brDate;
    }

    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebSite() {
        return webSite;
    }

    public void setWebSite(String webSite) {
        this.webSite = webSite;
    }
}

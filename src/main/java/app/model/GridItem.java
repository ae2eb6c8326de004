/*
 * Holds one merchant's code, names, image path, address, telephone number and coordinates, all as
 * strings that are set and read without checks or conversion. The two-argument constructor fills
 * only the code and display name; every other field is filled through its setter.
 */
package app.model;

import java.io.Serializable;

/**
 * A merchant shown in the merchant grid and its detail dialog. A business entity code of "-1"
 * marks a hidden grid placeholder.
 */
public class GridItem implements Serializable {

    /**
     * Latitude and longitude are also kept as strings, so nothing here parses them and no value is
     * ever rejected.
     */
    private String businessEntityCode;
    private String businessEntityName;
    private String displayName;
    private String filePath;
    private String address1;
    private String address2;
    private String city;
    private String telephoneNo;
    private String latitude;
    private String longitude;

    /**
     * Leaves every field null until the setters run.
     */
    public GridItem() {
    }

    /**
     * Every field besides these two stays null, so a grid entry built here has no address,
     * telephone number or image path.
     */
    public GridItem(String businessEntityCode, String displayName) {
        this.businessEntityCode = businessEntityCode;
        this.displayName = displayName;
    }

    public String getBusinessEntityCode() {
        return businessEntityCode;
    }

    public void setBusinessEntityCode(String businessEntityCode) {
        this.businessEntityCode = businessEntityCode;
    }

    public void setBusinessEntityName(String businessEntityName) {
        this.businessEntityName = businessEntityName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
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

    public String getTelephoneNo() {
        return telephoneNo;
    }

    public void setTelephoneNo(String telephoneNo) {
        this.telephoneNo = telephoneNo;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}

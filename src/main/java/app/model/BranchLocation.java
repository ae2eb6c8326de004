/*
 * Holds one map point for the locator. The coordinates are plain doubles in degrees, with the
 * name, address and contact number for display.
 */
package app.model;

/**
 * A branch, ATM, CDM, merchant or Pay & Go point shown on the locator map.
 */
public class BranchLocation {

    private int id;
    private String name;
    private String address;
    private String contactNumber;
    private double latitude;
    private double longitude;
    private boolean active;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    /**
     * Defaults to 0.0 until set, and 0.0, 0.0 is a real position on the map, so an unset location
     * would show there rather than being skipped.
     */
    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

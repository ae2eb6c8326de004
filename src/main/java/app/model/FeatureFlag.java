/*
 * Holds one server feature switch. It has only setters, so nothing can read a value back through
 * this class.
 */
package app.model;

/**
 * A feature the server turns on or off, as sent at login.
 */
public class FeatureFlag {

    private String featureCode;
    private String featureName;
    private boolean active;

    public void setFeatureCode(String featureCode) {
        this.featureCode = featureCode;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

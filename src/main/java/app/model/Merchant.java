/*
 * Holds a merchant's id, display name, logo URL and file name, and flattens them into a Parcel so
 * whole merchants can be passed between components. writeToParcel and the Parcel constructor move
 * the four strings in one fixed order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A merchant selling gift cards, with its logo. Id "-1" marks a hidden grid placeholder. The
 * merchants of a category travel in an Intent.
 */
public class Merchant implements Parcelable {

    private String id;
    private String businessEntityName;
    private String imageUrl;
    private String fileName;

    public Merchant() {
    }

    /**
     * The int id is stored as its decimal text, so 42 becomes "42" and -1 becomes "-1", the
     * placeholder value.
     */
    public Merchant(int id, String businessEntityName) {
        this.id = String.valueOf(id);
        this.businessEntityName = businessEntityName;
    }

    /**
     * Reads must follow the write order of id, name, image URL and file name; swapping two would
     * silently put one string in the other's field.
     */
    protected Merchant(Parcel in) {
        id = in.readString();
        businessEntityName = in.readString();
        imageUrl = in.readString();
        fileName = in.readString();
    }

    /**
     * Android finds this CREATOR field by name to rebuild merchants, and newArray returns an array
     * of nulls.
     */
    public static final Creator<Merchant> CREATOR = new Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusinessEntityName() {
        return businessEntityName;
    }

    public void setBusinessEntityName(String businessEntityName) {
        this.businessEntityName = businessEntityName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(businessEntityName);
        dest.writeString(imageUrl);
        dest.writeString(fileName);
    }
}

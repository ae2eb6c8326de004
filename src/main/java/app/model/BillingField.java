/*
 * Describes one input a biller asks for and passes through Parcels inside BillInfo. The
 * constructor reads the four fields in exactly the order writeToParcel writes them, so the two
 * must change together. The length is used as the entry's maximum length, and the id ties it to a
 * billing attribute.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An entry a biller requires with a payment: which billing attribute it is, its label and its
 * maximum length.
 */
public class BillingField implements Parcelable {

    private int id;
    private String name;
    private int length;
    private int utilityBillingAttributesId;

    public BillingField() {
    }

    /**
     * Must read id, name, length and the attributes id in the same order writeToParcel writes
     * them, or the values shift into the wrong fields.
     */
    protected BillingField(Parcel in) {
        id = in.readInt();
        name = in.readString();
        length = in.readInt();
        utilityBillingAttributesId = in.readInt();
    }

    public static final Creator<BillingField> CREATOR = new Creator<BillingField>() {
        @Override
        public BillingField createFromParcel(Parcel in) {
            return new BillingField(in);
        }

        @Override
        public BillingField[] newArray(int size) {
            return new BillingField[size];
        }
    };

    public int getId() {
        return id;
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

    public int getLength() {
        return length;
    }

    /**
     * The maximum length of the entry; 0 until set.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public void setUtilityBillingAttributesId(int utilityBillingAttributesId) {
        this.utilityBillingAttributesId = utilityBillingAttributesId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(length);
        dest.writeInt(utilityBillingAttributesId);
    }
}

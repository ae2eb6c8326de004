/*
 * Pairs a code with its label for selection lists and can be passed as a Parcelable, writing and
 * reading the key and then the value, in that order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A code and its label, as offered in a spinner; the spinner shows the label.
 */
public class KeyValueItem implements Parcelable {

    private String key;
    private String value;

    public KeyValueItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Must read key before value to match writeToParcel.
     */
    protected KeyValueItem(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<KeyValueItem> CREATOR = new Creator<KeyValueItem>() {
        @Override
        public KeyValueItem createFromParcel(Parcel in) {
            return new KeyValueItem(in);
        }

        @Override
        public KeyValueItem[] newArray(int size) {
            return new KeyValueItem[size];
        }
    };

    /**
     * The code that callers use once an item is picked; the label is not exposed by a getter.
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the label, which is what an adapter that renders items through toString shows for
     * each row.
     */
    @Override
    public String toString() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }
}

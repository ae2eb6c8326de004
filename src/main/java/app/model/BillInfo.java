/*
 * Describes a biller and travels between Android components as a Parcel. writeToParcel writes the
 * fields in a fixed order, and the Parcel constructor reads them back in exactly that order. Any
 * field added, removed or reordered must change both methods together, or every value after the
 * change will be read into the wrong field. The nested BillingField list is carried through that
 * class's own CREATOR.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A biller: its codes, logo, payment channel, the transaction types it takes (code to name) and
 * the fields a payment to it requires. Id -1 marks a hidden grid placeholder.
 */
public class BillInfo implements Parcelable {

    private int id;
    private String name;
    private String businessEntityCode;
    private String billCode;
    private String logo;
    private String paymentChannel;
    private String utilityCode;
    private String transactionTypeName;
    private HashMap<String, String> transactionTypes;
    private ArrayList<BillingField> requiredFields;

    public BillInfo() {
    }

    public BillInfo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    protected BillInfo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        businessEntityCode = in.readString();
        billCode = in.readString();
        logo = in.readString();
        paymentChannel = in.readString();
        utilityCode = in.readString();
        transactionTypeName = in.readString();
        // Loading with the String class loader is enough because both keys and values are Strings.
        // The unchecked cast is needed because readHashMap returns a raw HashMap.
        transactionTypes = in.readHashMap(String.class.getClassLoader());
        // Rebuilds each billing field through BillingField.CREATOR, matching writeTypedList below.
        requiredFields = in.createTypedArrayList(BillingField.CREATOR);
    }

    /**
     * Parcelable requires this public static CREATOR; it is what rebuilds a BillInfo from an
     * Intent or Bundle.
     */
    public static final Creator<BillInfo> CREATOR = new Creator<BillInfo>() {
        @Override
        public BillInfo createFromParcel(Parcel in) {
            return new BillInfo(in);
        }

        @Override
        public BillInfo[] newArray(int size) {
            return new BillInfo[size];
        }
    };

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBusinessEntityCode() {
        return businessEntityCode;
    }

    public void setBusinessEntityCode(String businessEntityCode) {
        this.businessEntityCode = businessEntityCode;
    }

    public String getBillCode() {
        return billCode;
    }

    public void setBillCode(String billCode) {
        this.billCode = billCode;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getPaymentChannel() {
        return paymentChannel;
    }

    public void setPaymentChannel(String paymentChannel) {
        this.paymentChannel = paymentChannel;
    }

    public String getUtilityCode() {
        return utilityCode;
    }

    public void setUtilityCode(String utilityCode) {
        this.utilityCode = utilityCode;
    }

    public void setTransactionTypeName(String transactionTypeName) {
        this.transactionTypeName = transactionTypeName;
    }

    public HashMap<String, String> getTransactionTypes() {
        return transactionTypes;
    }

    public void setTransactionTypes(HashMap<String, String> transactionTypes) {
        this.transactionTypes = transactionTypes;
    }

    public ArrayList<BillingField> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(ArrayList<BillingField> requiredFields) {
        this.requiredFields = requiredFields;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(businessEntityCode);
        dest.writeString(billCode);
        dest.writeString(logo);
        dest.writeString(paymentChannel);
        dest.writeString(utilityCode);
        dest.writeString(transactionTypeName);
        // writeMap records a null map as a marker, so a biller with no transaction types
        // round-trips as null.
        dest.writeMap(transactionTypes);
        dest.writeTypedList(requiredFields);
    }
}

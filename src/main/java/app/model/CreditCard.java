/*
 * Holds one wallet payment card so it can be passed between card screens as a Parcelable. Screens
 * set the fields one by one. writeToParcel flattens all twenty-one fields when the card goes into
 * an Intent, and CREATOR calls the Parcel constructor to rebuild them in the same order. Several
 * fields have only a setter, yet they are still written and read, so their values survive the trip
 * even though this class offers no getter for them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment card linked to the wallet, as listed, added or shown in detail. It travels between
 * the card screens in an Intent.
 */
public class CreditCard implements Parcelable {

    private String id;
    private String cardNumber;
    private String identificationNo;
    private String accountId;
    private String cardCategory;
    private String cardCategoryCode;
    private String cardProduct;
    private String cardStatusCode;
    private String cardStatusDescription;
    private String imageUrl;
    /**
     * Defaults to false. It travels as one byte set between strings, so its position in the read
     * and write sequences matters as much as the strings around it.
     */
    private boolean active;
    private String createdDate;
    private String modifiedDate;
    private String token;
    private String walletNo;
    private String cvv;
    private String expDate;
    private String mid;
    private String tid;
    private String accountNo;
    private String nic;

    public CreditCard() {
    }

    /**
     * Mirrors writeToParcel step for step: twenty strings and one byte, with the byte eleventh.
     * Reading a byte where a string was written, or the reverse, makes every later field misread.
     */
    protected CreditCard(Parcel in) {
        id = in.readString();
        cardNumber = in.readString();
        identificationNo = in.readString();
        accountId = in.readString();
        cardCategory = in.readString();
        cardCategoryCode = in.readString();
        cardProduct = in.readString();
        cardStatusCode = in.readString();
        cardStatusDescription = in.readString();
        imageUrl = in.readString();
        // A non-zero byte means true; writeToParcel only ever writes 1 or 0.
        active = in.readByte() != 0;
        createdDate = in.readString();
        modifiedDate = in.readString();
        token = in.readString();
        walletNo = in.readString();
        cvv = in.readString();
        expDate = in.readString();
        mid = in.readString();
        tid = in.readString();
        accountNo = in.readString();
        nic = in.readString();
    }

    /**
     * Looked up by name when Android unparcels the class; newArray gives the sized array that
     * typed-array reads need.
     */
    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            return new CreditCard(in);
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };

    /**
     * Setter-only field: its value is parcelled but cannot be read back through this class.
     */
    public void setId(String id) {
        this.id = id;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getIdentificationNo() {
        return identificationNo;
    }

    public void setIdentificationNo(String identificationNo) {
        this.identificationNo = identificationNo;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setCardCategory(String cardCategory) {
        this.cardCategory = cardCategory;
    }

    public String getCardCategoryCode() {
        return cardCategoryCode;
    }

    public void setCardCategoryCode(String cardCategoryCode) {
        this.cardCategoryCode = cardCategoryCode;
    }

    public String getCardProduct() {
        return cardProduct;
    }

    public void setCardProduct(String cardProduct) {
        this.cardProduct = cardProduct;
    }

    public void setCardStatusCode(String cardStatusCode) {
        this.cardStatusCode = cardStatusCode;
    }

    public void setCardStatusDescription(String cardStatusDescription) {
        this.cardStatusDescription = cardStatusDescription;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getWalletNo() {
        return walletNo;
    }

    public void setWalletNo(String walletNo) {
        this.walletNo = walletNo;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    /**
     * Like tid below, this field is write-only here but is still carried through the Parcel.
     */
    public void setMid(String mid) {
        this.mid = mid;
    }

    public void setTid(String tid) {
        this.tid = tid;
    }

    public String getAccountNo() {
        return accountNo;
    }

    public void setAccountNo(String accountNo) {
        this.accountNo = accountNo;
    }

    public String getNic() {
        return nic;
    }

    public void setNic(String nic) {
        this.nic = nic;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no special content is reported.
        return 0;
    }

    /**
     * Sets the read order for the Parcel constructor. A new field must go into this list and into
     * the constructor at the same position.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(cardNumber);
        dest.writeString(identificationNo);
        dest.writeString(accountId);
        dest.writeString(cardCategory);
        dest.writeString(cardCategoryCode);
        dest.writeString(cardProduct);
        dest.writeString(cardStatusCode);
        dest.writeString(cardStatusDescription);
        dest.writeString(imageUrl);
        // Written as 1 or 0 between the imageUrl and createdDate strings.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeString(createdDate);
        dest.writeString(modifiedDate);
        dest.writeString(token);
        dest.writeString(walletNo);
        dest.writeString(cvv);
        dest.writeString(expDate);
        dest.writeString(mid);
        dest.writeString(tid);
        dest.writeString(accountNo);
        dest.writeString(nic);
    }
}

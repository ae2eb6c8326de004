/*
 * Holds one gift card so it can be passed to the send screen as a Parcelable. Screens fill it
 * through the setters, writeToParcel flattens it into an Intent extra, and CREATOR calls the
 * Parcel constructor to rebuild it on the other side. The two methods move twelve strings and one
 * boolean byte in the same fixed order. Several fields have no getter but are still parcelled, so
 * they keep their values across the trip.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A gift card of a merchant, on sale in the store or received by the user, with its banner,
 * the merchant's logo and an optional wish. It travels to the send screen in an Intent.
 */
public class GiftCard implements Parcelable {

    private String giftCardId;
    private String giftCardName;
    private String referenceNumber;
    private String amount;
    /**
     * Defaults to false. It travels as a single byte placed fifth in the sequence, between amount
     * and giftCardFilePath.
     */
    private boolean current;
    private String giftCardFilePath;
    private String giftCardImagePath;
    private String merchantId;
    private String merchantFilePath;
    private String merchantFileName;
    private String wish;
    private String senderName;
    private String validTo;

    public GiftCard() {
    }

    /**
     * Reads in the exact order writeToParcel writes; inserting or moving a field in only one of
     * the two methods shifts every later value into the wrong field.
     */
    protected GiftCard(Parcel in) {
        giftCardId = in.readString();
        giftCardName = in.readString();
        referenceNumber = in.readString();
        amount = in.readString();
        // Any non-zero byte is true; writeToParcel writes only 1 or 0.
        current = in.readByte() != 0;
        giftCardFilePath = in.readString();
        giftCardImagePath = in.readString();
        merchantId = in.readString();
        merchantFilePath = in.readString();
        merchantFileName = in.readString();
        wish = in.readString();
        senderName = in.readString();
        validTo = in.readString();
    }

    /**
     * Android finds this static field by name when it unparcels the class.
     */
    public static final Creator<GiftCard> CREATOR = new Creator<GiftCard>() {
        @Override
        public GiftCard createFromParcel(Parcel in) {
            return new GiftCard(in);
        }

        @Override
        public GiftCard[] newArray(int size) {
            return new GiftCard[size];
        }
    };

    public String getGiftCardId() {
        return giftCardId;
    }

    public void setGiftCardId(String giftCardId) {
        this.giftCardId = giftCardId;
    }

    public void setGiftCardName(String giftCardName) {
        this.giftCardName = giftCardName;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public String getGiftCardFilePath() {
        return giftCardFilePath;
    }

    public void setGiftCardFilePath(String giftCardFilePath) {
        this.giftCardFilePath = giftCardFilePath;
    }

    public void setGiftCardImagePath(String giftCardImagePath) {
        this.giftCardImagePath = giftCardImagePath;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getMerchantFilePath() {
        return merchantFilePath;
    }

    public void setMerchantFilePath(String merchantFilePath) {
        this.merchantFilePath = merchantFilePath;
    }

    public void setMerchantFileName(String merchantFileName) {
        this.merchantFileName = merchantFileName;
    }

    public String getWish() {
        return wish;
    }

    public void setWish(String wish) {
        this.wish = wish;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getValidTo() {
        return validTo;
    }

    public void setValidTo(String validTo) {
        this.validTo = validTo;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    /**
     * Sets the order that the Parcel constructor follows; new fields must be added at the same
     * position in both methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(giftCardId);
        dest.writeString(giftCardName);
        dest.writeString(referenceNumber);
        dest.writeString(amount);
        // The boolean becomes 1 or 0 here, so the constructor must read a byte at this same step.
        dest.writeByte((byte) (current ? 1 : 0));
        dest.writeString(giftCardFilePath);
        dest.writeString(giftCardImagePath);
        dest.writeString(merchantId);
        dest.writeString(merchantFilePath);
        dest.writeString(merchantFileName);
        dest.writeString(wish);
        dest.writeString(senderName);
        dest.writeString(validTo);
    }
}

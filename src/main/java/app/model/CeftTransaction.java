/*
 * Carries one interbank transfer or card payment from the entry screen to later screens as a
 * Parcelable. Screens fill it through the setters. Android calls writeToParcel when the object is
 * put into an Intent extra, and CREATOR rebuilds it through the Parcel constructor on the
 * receiving side. The constructor and writeToParcel must handle the same fields in the same order,
 * because a Parcel stores only values and no field names.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A transfer to another bank (CEFT) or a payment to a card of another bank, as entered, on its
 * way to the summary and OTP screens in an Intent.
 */
public class CeftTransaction implements Parcelable {

    private String fundingAccountNumber;
    private String bankCode;
    private String bankName;
    private String beneficiaryBranchCode;
    private String otherAccountNumber;
    private String beneficiaryName;
    /**
     * Kept as the entered text; nothing here parses or checks it, so any caller that needs a
     * number must convert it itself.
     */
    private String amount;
    private String remark;
    private String mobileNo;
    private String verificationTypeCode;
    /**
     * Defaults to false on a new object; it crosses the Parcel as a single byte.
     */
    private boolean previousTransaction;

    public CeftTransaction() {
    }

    /**
     * Reads each field in exactly the order writeToParcel wrote it. A field added to only one of
     * the two methods, or moved in only one, shifts every later value into its neighbour's field.
     */
    protected CeftTransaction(Parcel in) {
        fundingAccountNumber = in.readString();
        bankCode = in.readString();
        bankName = in.readString();
        beneficiaryBranchCode = in.readString();
        otherAccountNumber = in.readString();
        beneficiaryName = in.readString();
        amount = in.readString();
        remark = in.readString();
        mobileNo = in.readString();
        verificationTypeCode = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        previousTransaction = in.readByte() != 0;
    }

    /**
     * Android finds this static field by name when it unparcels the class, so it must stay public,
     * static and named CREATOR.
     */
    public static final Creator<CeftTransaction> CREATOR = new Creator<CeftTransaction>() {
        @Override
        public CeftTransaction createFromParcel(Parcel in) {
            return new CeftTransaction(in);
        }

        @Override
        public CeftTransaction[] newArray(int size) {
            return new CeftTransaction[size];
        }
    };

    public String getFundingAccountNumber() {
        return fundingAccountNumber;
    }

    public void setFundingAccountNumber(String fundingAccountNumber) {
        this.fundingAccountNumber = fundingAccountNumber;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public void setBeneficiaryBranchCode(String beneficiaryBranchCode) {
        this.beneficiaryBranchCode = beneficiaryBranchCode;
    }

    public String getOtherAccountNumber() {
        return otherAccountNumber;
    }

    public void setOtherAccountNumber(String otherAccountNumber) {
        this.otherAccountNumber = otherAccountNumber;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getVerificationTypeCode() {
        return verificationTypeCode;
    }

    public void setVerificationTypeCode(String verificationTypeCode) {
        this.verificationTypeCode = verificationTypeCode;
    }

    public boolean isPreviousTransaction() {
        return previousTransaction;
    }

    public void setPreviousTransaction(boolean previousTransaction) {
        this.previousTransaction = previousTransaction;
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fundingAccountNumber);
        dest.writeString(bankCode);
        dest.writeString(bankName);
        dest.writeString(beneficiaryBranchCode);
        dest.writeString(otherAccountNumber);
        dest.writeString(beneficiaryName);
        dest.writeString(amount);
        dest.writeString(remark);
        dest.writeString(mobileNo);
        dest.writeString(verificationTypeCode);
        // Written last, so the constructor must also read it last; true becomes 1 and false
        // becomes 0.
        dest.writeByte((byte) (previousTransaction ? 1 : 0));
    }
}

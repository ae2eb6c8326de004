/*
 * Carries every field of a transaction record, whichever of the three screen uses fills it, and
 * copies all of them through a Parcel. The history-row constructor fills six fields, the empty
 * constructor fills none, and the rest come from setters. writeToParcel and the Parcel constructor
 * move the same thirty-one values in one fixed order, with the bill info nested as its own
 * Parcelable.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A transaction as the screens see it: a saved favourite (typeCode, parties, amount and, for
 * bills, the biller and its entries), a row of the transaction history (details, reference, code,
 * fee) or a row of an account's last transactions (typeLabel, direction). Favourites travel to
 * the payment screens in an Intent.
 */
public class Transaction implements Parcelable {

    /**
     * Every field is written to and read from the Parcel, including those with setters only. A
     * field added here must be added to both writeToParcel and the Parcel constructor at the same
     * position.
     */
    private int id;
    private String nickName;
    private String description;
    private String beneficiaryAccountNo;
    private String sender;
    private String accountNumber;
    private String refNo;
    private String remark;
    private String bankName;
    private String bankCode;
    /**
     * typeCode, transactionTypeCode and parentTransactionTypeCode are three separate fields, and
     * none is derived from another, so each must be set on its own.
     */
    private String typeCode;
    private String beneficiaryName;
    /**
     * The history-row constructor fills date. transactionDate, further down, is set only through
     * its setter and is not kept in step with this one.
     */
    private String date;
    private String amount;
    private String transactionTypeCode;
    /**
     * Null when the transaction has no bill; a Parcel writes and reads a null Parcelable as null,
     * so the null survives the round trip.
     */
    private BillInfo billInfo;
    /**
     * upAccNo through upRefNo are six separate text values, parceled in order between the bill
     * info and details; none has a default.
     */
    private String upAccNo;
    private String upCardNo;
    private String upInvoiceNo;
    private String upPhoneNo;
    private String upPolicyNo;
    private String upRefNo;
    private String details;
    private String reference;
    private String code;
    private String fee;
    private String sourceAccount;
    private String parentTransactionTypeCode;
    private String transactionDate;
    private String typeLabel;
    private String direction;

    public Transaction() {
    }

    public Transaction(String details, String reference, String date, String fee, String amount,
                       String code) {
        // Arguments come as details, reference, date, fee, amount, code. Because all are strings,
        // passing fee and amount swapped compiles and stores each in the other's field. Every
        // other field stays null, and id stays 0.
        this.details = details;
        this.reference = reference;
        this.date = date;
        this.fee = fee;
        this.amount = amount;
        this.code = code;
    }

    /**
     * Reads must mirror writeToParcel exactly: an int first, then fourteen strings, the bill info,
     * and fifteen more strings. If the two orders differ, for instance with typeLabel and
     * direction swapped in one of them, each field silently receives the other's text.
     */
    protected Transaction(Parcel in) {
        id = in.readInt();
        nickName = in.readString();
        description = in.readString();
        beneficiaryAccountNo = in.readString();
        sender = in.readString();
        accountNumber = in.readString();
        refNo = in.readString();
        remark = in.readString();
        bankName = in.readString();
        bankCode = in.readString();
        typeCode = in.readString();
        beneficiaryName = in.readString();
        date = in.readString();
        amount = in.readString();
        transactionTypeCode = in.readString();
        // BillInfo's class loader is passed so the Parcel can find its CREATOR when rebuilding the
        // nested object.
        billInfo = in.readParcelable(BillInfo.class.getClassLoader());
        upAccNo = in.readString();
        upCardNo = in.readString();
        upInvoiceNo = in.readString();
        upPhoneNo = in.readString();
        upPolicyNo = in.readString();
        upRefNo = in.readString();
        details = in.readString();
        reference = in.readString();
        code = in.readString();
        fee = in.readString();
        sourceAccount = in.readString();
        parentTransactionTypeCode = in.readString();
        transactionDate = in.readString();
        typeLabel = in.readString();
        direction = in.readString();
    }

    /**
     * Android looks this field up by name when rebuilding a Transaction from a Parcel, and
     * newArray returns an array of nulls.
     */
    public static final Creator<Transaction> CREATOR = new Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBeneficiaryAccountNo() {
        return beneficiaryAccountNo;
    }

    public void setBeneficiaryAccountNo(String beneficiaryAccountNo) {
        this.beneficiaryAccountNo = beneficiaryAccountNo;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * refNo has a setter only and is separate from reference, which the history-row constructor
     * fills.
     */
    public void setRefNo(String refNo) {
        this.refNo = refNo;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransactionTypeCode() {
        return transactionTypeCode;
    }

    public void setTransactionTypeCode(String transactionTypeCode) {
        this.transactionTypeCode = transactionTypeCode;
    }

    /**
     * Returns null when no bill info was set or parceled.
     */
    public BillInfo getBillInfo() {
        return billInfo;
    }

    public void setBillInfo(BillInfo billInfo) {
        this.billInfo = billInfo;
    }

    public String getUpAccNo() {
        return upAccNo;
    }

    public void setUpAccNo(String upAccNo) {
        this.upAccNo = upAccNo;
    }

    public String getUpCardNo() {
        return upCardNo;
    }

    public void setUpCardNo(String upCardNo) {
        this.upCardNo = upCardNo;
    }

    public String getUpInvoiceNo() {
        return upInvoiceNo;
    }

    public void setUpInvoiceNo(String upInvoiceNo) {
        this.upInvoiceNo = upInvoiceNo;
    }

    public String getUpPhoneNo() {
        return upPhoneNo;
    }

    public void setUpPhoneNo(String upPhoneNo) {
        this.upPhoneNo = upPhoneNo;
    }

    public String getUpPolicyNo() {
        return upPolicyNo;
    }

    public void setUpPolicyNo(String upPolicyNo) {
        this.upPolicyNo = upPolicyNo;
    }

    public String getUpRefNo() {
        return upRefNo;
    }

    public void setUpRefNo(String upRefNo) {
        this.upRefNo = upRefNo;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    /**
     * sourceAccount and parentTransactionTypeCode have setters only, yet they still travel through
     * the Parcel.
     */
    public void setSourceAccount(String sourceAccount) {
        this.sourceAccount = sourceAccount;
    }

    public void setParentTransactionTypeCode(String parentTransactionTypeCode) {
        this.parentTransactionTypeCode = parentTransactionTypeCode;
    }

    /** Always null: no screen sets a transaction's mobile number. */
    public String getMobileNo() {
        return null;
    }

    /** Always null: no screen sets a transaction's status. */
    public String getStatus() {
        return null;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public void setTypeLabel(String typeLabel) {
        this.typeLabel = typeLabel;
    }

    /**
     * Direction and typeLabel are free text set by the caller, and no values are checked here.
     */
    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the contract the Parcel constructor reads by, and the id goes
        // first as the only int.
        dest.writeInt(id);
        dest.writeString(nickName);
        dest.writeString(description);
        dest.writeString(beneficiaryAccountNo);
        dest.writeString(sender);
        dest.writeString(accountNumber);
        dest.writeString(refNo);
        dest.writeString(remark);
        dest.writeString(bankName);
        dest.writeString(bankCode);
        dest.writeString(typeCode);
        dest.writeString(beneficiaryName);
        dest.writeString(date);
        dest.writeString(amount);
        dest.writeString(transactionTypeCode);
        // The flags are passed on unchanged, so BillInfo writes itself under the same conditions
        // as this object.
        dest.writeParcelable(billInfo, flags);
        dest.writeString(upAccNo);
        dest.writeString(upCardNo);
        dest.writeString(upInvoiceNo);
        dest.writeString(upPhoneNo);
        dest.writeString(upPolicyNo);
        dest.writeString(upRefNo);
        dest.writeString(details);
        dest.writeString(reference);
        dest.writeString(code);
        dest.writeString(fee);
        dest.writeString(sourceAccount);
        dest.writeString(parentTransactionTypeCode);
        dest.writeString(transactionDate);
        dest.writeString(typeLabel);
        dest.writeString(direction);
    }
}

/*
 * Collects the answers from every step of a debit card application into one Parcelable that is
 * passed from step to step. Each step reads the fields it shows and sets the ones it collects
 * before it forwards the object in an Intent. The Parcel constructor and writeToParcel move
 * thirty-six fields of four kinds, strings, bytes for booleans, ints, and Uri parcelables, and
 * both must keep the same order and the same type at each position. Document images are held as
 * content Uris, not as image data.
 */
package app.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the applicant enters over the steps of a debit card application: personal details,
 * addresses, nationality, tax, funds and the photographed documents. It travels between the
 * steps in an Intent and is sent with the declaration.
 */
public class DebitCardData implements Parcelable {

    private String title;
    private String firstName;
    private String lastName;
    private String address;
    /**
     * Like sameCorrespondenceAddress and defaultNationality, this flag starts false on a new
     * object and crosses the Parcel as one byte.
     */
    private boolean usePassportAddress;
    private String billingProofType;
    /**
     * Holds a reference to the chosen image, not its bytes. The object stays small in an Intent,
     * but whoever reads it later must still be able to open the Uri.
     */
    private Uri billingProofUri;
    private boolean sameCorrespondenceAddress;
    private String correspondenceAddress;
    /**
     * Setter-only: the value is parcelled and kept, but nothing in this class returns it.
     */
    private String stateOfResidence;
    private String stateOfResidenceId;
    private String residenceOther;
    private Uri nicFrontImage;
    private Uri nicBackImage;
    private boolean defaultNationality;
    private String nationality;
    private String dateOfBirth;
    private String telephone;
    private String email;
    private String natureOfBusiness;
    private String businessName;
    private String businessAddress;
    private String mothersName;
    private String purposeOfOpen;
    /**
     * Int fields start at 0 on a new object, so an unset selection cannot be told apart from a
     * selection of 0.
     */
    private int taxPayerSelection;
    private String taxNo;
    private int exposedPersonPosition;
    private String exposedPersonDetail;
    private String sourceOfFundsCode;
    /**
     * Kept beside sourceOfFundsCode; nothing here keeps the code and this number in step, so
     * callers must set both together.
     */
    private int sourceOfFundsPosition;
    private String sourceOfFundsDetail;
    private String monthlyInFlowCode;
    private int monthlyInFlowPosition;
    private String preferredBranchCode;
    private int preferredBranchPosition;
    private Uri profileImageUri;

    public DebitCardData() {
    }

    /**
     * Reads fields in the order and with the types writeToParcel used. A readInt where a string
     * was written, or a byte where a parcelable was written, misreads every later field or throws
     * while unparcelling.
     */
    protected DebitCardData(Parcel in) {
        title = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        address = in.readString();
        // Any non-zero byte is true; writeToParcel writes only 1 or 0.
        usePassportAddress = in.readByte() != 0;
        billingProofType = in.readString();
        // Passing Uri's class loader lets the Parcel resolve the Uri class name that
        // writeParcelable stored. A null Uri that was written comes back as null, so an untaken
        // photo stays null after the trip.
        billingProofUri = in.readParcelable(Uri.class.getClassLoader());
        sameCorrespondenceAddress = in.readByte() != 0;
        correspondenceAddress = in.readString();
        stateOfResidence = in.readString();
        stateOfResidenceId = in.readString();
        residenceOther = in.readString();
        // The two identity-document images are read back to back, in the same front-then-back
        // order that writeToParcel uses.
        nicFrontImage = in.readParcelable(Uri.class.getClassLoader());
        nicBackImage = in.readParcelable(Uri.class.getClassLoader());
        defaultNationality = in.readByte() != 0;
        nationality = in.readString();
        dateOfBirth = in.readString();
        telephone = in.readString();
        email = in.readString();
        natureOfBusiness = in.readString();
        businessName = in.readString();
        businessAddress = in.readString();
        mothersName = in.readString();
        purposeOfOpen = in.readString();
        // Read as an int because it was written with writeInt; all five int fields keep their
        // exact positions in the sequence.
        taxPayerSelection = in.readInt();
        taxNo = in.readString();
        exposedPersonPosition = in.readInt();
        exposedPersonDetail = in.readString();
        sourceOfFundsCode = in.readString();
        sourceOfFundsPosition = in.readInt();
        sourceOfFundsDetail = in.readString();
        monthlyInFlowCode = in.readString();
        monthlyInFlowPosition = in.readInt();
        preferredBranchCode = in.readString();
        preferredBranchPosition = in.readInt();
        // The last field both written and read, so new fields are safest added after it in both
        // methods at once.
        profileImageUri = in.readParcelable(Uri.class.getClassLoader());
    }

    /**
     * Android resolves this static field by name to rebuild the object from an Intent extra.
     */
    public static final Creator<DebitCardData> CREATOR = new Creator<DebitCardData>() {
        @Override
        public DebitCardData createFromParcel(Parcel in) {
            return new DebitCardData(in);
        }

        @Override
        public DebitCardData[] newArray(int size) {
            return new DebitCardData[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isUsePassportAddress() {
        return usePassportAddress;
    }

    public void setUsePassportAddress(boolean usePassportAddress) {
        this.usePassportAddress = usePassportAddress;
    }

    public String getBillingProofType() {
        return billingProofType;
    }

    public void setBillingProofType(String billingProofType) {
        this.billingProofType = billingProofType;
    }

    public Uri getBillingProofUri() {
        return billingProofUri;
    }

    public void setBillingProofUri(Uri billingProofUri) {
        this.billingProofUri = billingProofUri;
    }

    public boolean isSameCorrespondenceAddress() {
        return sameCorrespondenceAddress;
    }

    public void setSameCorrespondenceAddress(boolean sameCorrespondenceAddress) {
        this.sameCorrespondenceAddress = sameCorrespondenceAddress;
    }

    public String getCorrespondenceAddress() {
        return correspondenceAddress;
    }

    public void setCorrespondenceAddress(String correspondenceAddress) {
        this.correspondenceAddress = correspondenceAddress;
    }

    public void setStateOfResidence(String stateOfResidence) {
        this.stateOfResidence = stateOfResidence;
    }

    public String getStateOfResidenceId() {
        return stateOfResidenceId;
    }

    public void setStateOfResidenceId(String stateOfResidenceId) {
        this.stateOfResidenceId = stateOfResidenceId;
    }

    public String getResidenceOther() {
        return residenceOther;
    }

    public void setResidenceOther(String residenceOther) {
        this.residenceOther = residenceOther;
    }

    public Uri getNicFrontImage() {
        return nicFrontImage;
    }

    public void setNicFrontImage(Uri nicFrontImage) {
        this.nicFrontImage = nicFrontImage;
    }

    public Uri getNicBackImage() {
        return nicBackImage;
    }

    public void setNicBackImage(Uri nicBackImage) {
        this.nicBackImage = nicBackImage;
    }

    public boolean isDefaultNationality() {
        return defaultNationality;
    }

    public void setDefaultNationality(boolean defaultNationality) {
        this.defaultNationality = defaultNationality;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNatureOfBusiness() {
        return natureOfBusiness;
    }

    public void setNatureOfBusiness(String natureOfBusiness) {
        this.natureOfBusiness = natureOfBusiness;
    }

    public String getBusinessName() {
        return businessName;
    }

    public void setBusinessName(String businessName) {
        this.businessName = businessName;
    }

    public String getBusinessAddress() {
        return businessAddress;
    }

    public void setBusinessAddress(String businessAddress) {
        this.businessAddress = businessAddress;
    }

    public String getMothersName() {
        return mothersName;
    }

    public void setMothersName(String mothersName) {
        this.mothersName = mothersName;
    }

    public String getPurposeOfOpen() {
        return purposeOfOpen;
    }

    public void setPurposeOfOpen(String purposeOfOpen) {
        this.purposeOfOpen = purposeOfOpen;
    }

    public int getTaxPayerSelection() {
        return taxPayerSelection;
    }

    public void setTaxPayerSelection(int taxPayerSelection) {
        this.taxPayerSelection = taxPayerSelection;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public int getExposedPersonPosition() {
        return exposedPersonPosition;
    }

    public void setExposedPersonPosition(int exposedPersonPosition) {
        this.exposedPersonPosition = exposedPersonPosition;
    }

    public String getExposedPersonDetail() {
        return exposedPersonDetail;
    }

    public void setExposedPersonDetail(String exposedPersonDetail) {
        this.exposedPersonDetail = exposedPersonDetail;
    }

    public String getSourceOfFundsCode() {
        return sourceOfFundsCode;
    }

    public void setSourceOfFundsCode(String sourceOfFundsCode) {
        this.sourceOfFundsCode = sourceOfFundsCode;
    }

    public int getSourceOfFundsPosition() {
        return sourceOfFundsPosition;
    }

    public void setSourceOfFundsPosition(int sourceOfFundsPosition) {
        this.sourceOfFundsPosition = sourceOfFundsPosition;
    }

    public String getSourceOfFundsDetail() {
        return sourceOfFundsDetail;
    }

    public void setSourceOfFundsDetail(String sourceOfFundsDetail) {
        this.sourceOfFundsDetail = sourceOfFundsDetail;
    }

    public String getMonthlyInFlowCode() {
        return monthlyInFlowCode;
    }

    public void setMonthlyInFlowCode(String monthlyInFlowCode) {
        this.monthlyInFlowCode = monthlyInFlowCode;
    }

    public int getMonthlyInFlowPosition() {
        return monthlyInFlowPosition;
    }

    public void setMonthlyInFlowPosition(int monthlyInFlowPosition) {
        this.monthlyInFlowPosition = monthlyInFlowPosition;
    }

    public String getPreferredBranchCode() {
        return preferredBranchCode;
    }

    public void setPreferredBranchCode(String preferredBranchCode) {
        this.preferredBranchCode = preferredBranchCode;
    }

    public int getPreferredBranchPosition() {
        return preferredBranchPosition;
    }

    public void setPreferredBranchPosition(int preferredBranchPosition) {
        this.preferredBranchPosition = preferredBranchPosition;
    }

    public Uri getProfileImageUri() {
        return profileImageUri;
    }

    public void setProfileImageUri(Uri profileImageUri) {
        this.profileImageUri = profileImageUri;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing here is a file descriptor; the Uris are ordinary parcelables.
        return 0;
    }

    /**
     * Sets the sequence that the Parcel constructor follows: strings, boolean bytes, ints and Uri
     * parcelables in a fixed interleaving.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(address);
        dest.writeByte((byte) (usePassportAddress ? 1 : 0));
        dest.writeString(billingProofType);
        // writeParcelable records the class name and then the Uri, or a null marker when the Uri
        // is null, so readParcelable can rebuild either case.
        dest.writeParcelable(billingProofUri, flags);
        dest.writeByte((byte) (sameCorrespondenceAddress ? 1 : 0));
        dest.writeString(correspondenceAddress);
        dest.writeString(stateOfResidence);
        dest.writeString(stateOfResidenceId);
        dest.writeString(residenceOther);
        dest.writeParcelable(nicFrontImage, flags);
        dest.writeParcelable(nicBackImage, flags);
        dest.writeByte((byte) (defaultNationality ? 1 : 0));
        dest.writeString(nationality);
        dest.writeString(dateOfBirth);
        dest.writeString(telephone);
        dest.writeString(email);
        dest.writeString(natureOfBusiness);
        dest.writeString(businessName);
        dest.writeString(businessAddress);
        dest.writeString(mothersName);
        dest.writeString(purposeOfOpen);
        // An int is written here, between purposeOfOpen and taxNo, so the constructor must call
        // readInt at the same point.
        dest.writeInt(taxPayerSelection);
        dest.writeString(taxNo);
        dest.writeInt(exposedPersonPosition);
        dest.writeString(exposedPersonDetail);
        dest.writeString(sourceOfFundsCode);
        dest.writeInt(sourceOfFundsPosition);
        dest.writeString(sourceOfFundsDetail);
        dest.writeString(monthlyInFlowCode);
        dest.writeInt(monthlyInFlowPosition);
        dest.writeString(preferredBranchCode);
        dest.writeInt(preferredBranchPosition);
        // The incoming flags are passed on to each nested Uri write unchanged.
        dest.writeParcelable(profileImageUri, flags);
    }
}

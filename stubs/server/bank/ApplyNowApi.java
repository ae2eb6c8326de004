/*
 * Part of the bank-server stand-in (see BankServer): opening a wallet without logging in. Apply
 * now (check the applicant, the KYC drop-downs, save the application) and sign-up with a debit
 * card of the bank (verify the card, one-time PIN, a new one-time PIN), with the terms both show.
 *
 * State it keeps, besides the seed's "kycDropDowns", "onboardingTerms", "debitCards" (each card
 * with its PIN, account and holder) and the branches among "locations": "kycValidations"
 * (applicants that passed the customer check), "kycApplications" (saved applications, each with
 * its reference) and "debitCardSignUps" (mobile number -> a verified card waiting for its
 * one-time PIN). A sign-up that completes creates the customer, with a temporary PIN sent by SMS
 * that must be changed at the first login, and their wallet, and gives them the card's account.
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;

final class ApplyNowApi {
    /** VerifyDebitCard's "result" when the mobile number already has a wallet: the app asks for another. */
    private static final String MOBILE_TAKEN = "0";
    private static final String CARD_REFUSED = "2";

    private ApplyNowApi() {
    }

    static void register(BankServer server) {
        server.route("api/ApplyNow/ValidateCustomer", r -> validateCustomer(server, r));
        server.route("api/ApplyNow/GetAllDropDownCategories", r -> BankServer.ok(dropDowns(server)));
        server.route("api/ApplyNow/SaveKycInfo", r -> saveKyc(server, r));
        server.route("api/DebitCardOnboarding/GetApplyNowTermsAndCondition",
                r -> BankServer.ok(server.data.optString("onboardingTerms")));
        server.route("api/DebitCardOnboarding/VerifyDebitCard", r -> verifyCard(server, r));
        server.route("api/DebitCardOnboarding/ValidateOTP", r -> validateOtp(server, r));
        server.route("api/DebitCardOnboarding/RegenerateOTP", r -> regenerateOtp(server, r));
    }

    // ---- apply now -----------------------------------------------------------------------------

    /** MobileNo, IdentificationNumber and IdType (1 NIC, 2 passport) of someone new to the bank. */
    private static BankServer.Reply validateCustomer(BankServer server, BankServer.Request request) throws JSONException {
        String mobileNo = request.param("MobileNo").trim();
        String idNo = request.param("IdentificationNumber").trim().toUpperCase(Locale.ROOT);
        String idType = request.param("IdType").trim();
        if (!mobileNo.matches("07\\d{8}")) {
            return BankServer.fail("Please enter a valid mobile number.");
        }
        if ("1".equals(idType) ? !idNo.matches("\\d{9}[VX]|\\d{12}") : !"2".equals(idType) || !idNo.matches("[A-Z]\\d{7}")) {
            return BankServer.fail("Please enter a valid NIC or passport number.");
        }
        if (server.find("customers", "nic", idNo) != null || server.find("customers", "mobileNo", mobileNo) != null
                || server.customer(mobileNo) != null) {
            return BankServer.fail("You already have a wallet. Please log in.");
        }
        if (server.find("debitCards", "nic", idNo) != null) {
            return BankServer.fail("You are already a customer of the bank. Please sign up with your debit card.");
        }
        JSONObject application = server.find("kycApplications", "idNumber", idNo);
        if (application != null) {
            return BankServer.fail("An application for this ID number is already being processed (reference "
                    + application.getString("referenceNo") + ").");
        }
        JSONObject validation = new JSONObject();
        validation.put("idNumber", idNo);
        validation.put("idType", idType);
        validation.put("mobileNo", mobileNo);
        validation.put("validatedOn", BankServer.now());
        server.list("kycValidations").put(validation);
        return BankServer.ok("Please continue with your application.", "");
    }

    /** The seed's lists, with the open branches as the preferred-branch choices. */
    private static JSONObject dropDowns(BankServer server) throws JSONException {
        JSONObject lists = new JSONObject(server.data.getJSONObject("kycDropDowns").toString());
        lists.put("preferredBranch", branches(server));
        return lists;
    }

    private static JSONArray branches(BankServer server) throws JSONException {
        JSONArray branches = new JSONArray();
        for (JSONObject location : server.findAll("locations", "typeCode", "1")) {
            if (!location.optBoolean("isActive", true)) continue;
            branches.put(new JSONObject().put("key", location.getString("id")).put("value", location.getString("name")));
        }
        return branches;
    }

    /**
     * The application as ApplyNowDeclarationActivity sends it: text upper-cased, flags as "true" /
     * "false", codes from the drop-downs, dateofBirth as yyyy-MM-dd'T'HH:mm:ss and the photos as
     * images [{imageName, imageType, image (Base64)}].
     */
    private static BankServer.Reply saveKyc(BankServer server, BankServer.Request request) throws JSONException {
        JSONObject kyc;
        try {
            kyc = request.json();
        } catch (JSONException e) {
            return BankServer.fail("The application could not be read.");
        }
        String idNo = kyc.optString("idNumber").trim().toUpperCase(Locale.ROOT);
        String mobileNo = kyc.optString("mobileNumber").trim();
        boolean validated = false;
        for (JSONObject v : server.findAll("kycValidations", "idNumber", idNo)) {
            validated |= mobileNo.equals(v.getString("mobileNo"));
        }
        if (!validated) {
            return BankServer.fail("Please start your application again.");
        }
        if (server.find("kycApplications", "idNumber", idNo) != null) {
            return BankServer.fail("An application for this ID number has already been received.");
        }
        JSONObject lists = dropDowns(server);
        String problem = kyc.optString("nameTitleId").matches("0?") ? ", title" : "";
        problem += missing(kyc, "firstName", "first name") + missing(kyc, "lastName", "last name")
                + missing(kyc, "permanentAddress", "permanent address") + missing(kyc, "dateofBirth", "date of birth")
                + missing(kyc, "maidenName", "mother's maiden name")
                + missing(kyc, "purposeofVvwOpening", "purpose of opening the wallet");
        if (!yes(kyc, "addressEqualsAsId")) {
            problem += choice(lists, "billingProof", kyc, "billingProofId", "type of billing proof");
            if (image(kyc, "Billing") == null) problem += ", billing proof";
        }
        if (!yes(kyc, "correspondenceEqualsPermanent")) {
            problem += missing(kyc, "correspondenceAddress", "correspondence address");
        }
        problem += choice(lists, "statusOfResidence", kyc, "residenceStatus", "state of residence");
        if (isOther(lists, "statusOfResidence", kyc.optString("residenceStatus"))) {
            problem += missing(kyc, "residenceStatusDescription", "state of residence");
        }
        if (!yes(kyc, "nationalitySLankan")) problem += missing(kyc, "nationalityOther", "nationality");
        if (yes(kyc, "isTaxPayer")) problem += missing(kyc, "taxFileNo", "tax file number");
        if (yes(kyc, "isPep")) problem += missing(kyc, "pepNameOrDesignation", "politically exposed person");
        problem += choice(lists, "sourceOfFunds", kyc, "sourceofFunds", "source of funds");
        if (isOther(lists, "sourceOfFunds", kyc.optString("sourceofFunds"))) {
            problem += missing(kyc, "fundDescription", "source of funds");
        }
        problem += choice(lists, "anticipatedMonthlyInflow", kyc, "monthlyInflow", "monthly inflow");
        problem += choice(lists, "preferredBranch", kyc, "preferredBranch", "preferred branch");
        for (String photo : new String[] {"NICFront", "NICBack", "Profile"}) {
            if (image(kyc, photo) == null) problem += ", " + photo.replace("NIC", "ID ").toLowerCase(Locale.ROOT) + " photo";
        }
        if (!problem.isEmpty()) {
            return BankServer.fail("Please complete your application: " + problem.substring(2) + ".");
        }
        String reference = String.format(Locale.ROOT, "KYC%06d", server.list("kycApplications").length() + 1);
        kyc.put("idNumber", idNo);
        kyc.put("referenceNo", reference);
        kyc.put("status", "Received");
        kyc.put("receivedOn", BankServer.now());
        server.list("kycApplications").put(kyc);
        server.log.add("SMS to " + mobileNo + ": application " + reference + " received");
        return BankServer.ok("Thank you. Your application has been received. Your reference number is "
                + reference + ".", new JSONObject().put("referenceNo", reference));
    }

    private static boolean yes(JSONObject kyc, String field) {
        return "true".equalsIgnoreCase(kyc.optString(field));
    }

    /** ", label" when the field is empty, else "". */
    private static String missing(JSONObject kyc, String field, String label) {
        return kyc.optString(field).trim().isEmpty() ? ", " + label : "";
    }

    /** ", label" when the field holds no key of the drop-down list, else "". */
    private static String choice(JSONObject lists, String list, JSONObject kyc, String field, String label) throws JSONException {
        return label(lists, list, kyc.optString(field)) == null ? ", " + label : "";
    }

    private static String label(JSONObject lists, String list, String key) throws JSONException {
        JSONArray items = lists.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString("key").equals(key)) return items.getJSONObject(i).getString("value");
        }
        return null;
    }

    /** The "Other" choice of a list asks for a description. */
    private static boolean isOther(JSONObject lists, String list, String key) throws JSONException {
        return "Other".equalsIgnoreCase(label(lists, list, key));
    }

    private static String image(JSONObject kyc, String name) {
        JSONArray images = kyc.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject image = images.optJSONObject(i);
            if (image != null && name.equals(image.optString("imageName")) && !image.optString("image").isEmpty()) {
                return image.optString("image");
            }
        }
        return null;
    }

    // ---- debit-card sign-up --------------------------------------------------------------------

    /**
     * CardNo, Pin, MobileNo, AccountType ("01" savings, "02" current), LegalIdType (NIC, EIC, PP)
     * and LegalId. A refusal carries "result" beside the envelope: "0" when the mobile number
     * already has a wallet.
     */
    private static BankServer.Reply verifyCard(BankServer server, BankServer.Request request) throws JSONException {
        String cardNo = request.param("CardNo").trim();
        String mobileNo = request.param("MobileNo").trim();
        String legalId = request.param("LegalId").trim();
        if (server.customer(mobileNo) != null || server.find("customers", "mobileNo", mobileNo) != null) {
            return refused(MOBILE_TAKEN, "The mobile number " + mobileNo
                    + " is already registered for a wallet. Please enter another number, or cancel to log in.");
        }
        JSONObject card = server.find("debitCards", "cardNumber", cardNo);
        if (card == null || !"Active".equals(card.optString("status"))) {
            return refused(CARD_REFUSED, "This debit card cannot be used to sign up. Please check the card number.");
        }
        if (card.optBoolean("blocked")) {
            return refused(CARD_REFUSED, "This debit card is blocked after too many incorrect PIN attempts. Please contact the bank.");
        }
        if (!card.getString("pin").equals(request.param("Pin"))) {
            int max = server.policy().optInt("maxPinAttempts", 3);
            int failed = card.optInt("failedPinAttempts") + 1;
            card.put("failedPinAttempts", failed);
            if (failed >= max) {
                card.put("blocked", true);
                return refused(CARD_REFUSED, "This debit card has been blocked after " + max + " incorrect PIN attempts. Please contact the bank.");
            }
            return refused(CARD_REFUSED, "The card number or PIN is incorrect.");
        }
        card.put("failedPinAttempts", 0);
        JSONObject account = server.account(card.getString("accountNumber"));
        String type = "01".equals(request.param("AccountType")) ? "SAVINGS" : "CURRENT";
        if (account == null || !type.equals(account.getString("type"))) {
            return refused(CARD_REFUSED, "The card is not linked to a " + type.toLowerCase(Locale.ROOT) + " account.");
        }
        if (!legalId.equalsIgnoreCase(card.getString(idField(request.param("LegalIdType"))))) {
            return refused(CARD_REFUSED, "The ID number does not match the bank's records for this card.");
        }
        if (!mobileNo.equals(card.getString("mobileNo"))) {
            return refused(CARD_REFUSED, "The mobile number does not match the bank's records for this card.");
        }
        if (!account.optString("owner").isEmpty()) {
            return refused(CARD_REFUSED, "You already have a wallet. Please log in.");
        }
        JSONObject signUp = new JSONObject();
        signUp.put("cardNumber", cardNo);
        signUp.put("accountNo", account.getString("accountNumber"));
        signUp.put("nic", card.getString("nic"));
        signUp.put("otp", server.issueOtp("DebitCardOnboarding", mobileNo));
        server.map("debitCardSignUps").put(mobileNo, signUp);
        JSONObject data = new JSONObject();
        data.put("accountNo", account.getString("accountNumber"));
        data.put("nic", card.getString("nic"));
        return BankServer.ok("Your card has been verified. A one-time PIN has been sent to " + BankServer.mask(mobileNo) + ".", data);
    }

    private static String idField(String legalIdType) {
        return "PP".equals(legalIdType) ? "passportNo" : "EIC".equals(legalIdType) ? "eic" : "nic";
    }

    /** AccountNo, Nic, MobileNo and OTP of a verified card: opens the wallet. */
    private static BankServer.Reply validateOtp(BankServer server, BankServer.Request request) throws JSONException {
        String mobileNo = request.param("MobileNo").trim();
        JSONObject signUp = server.map("debitCardSignUps").optJSONObject(mobileNo);
        if (signUp == null || !signUp.getString("accountNo").equals(request.param("AccountNo"))
                || !signUp.getString("nic").equalsIgnoreCase(request.param("Nic"))) {
            return BankServer.fail("Your sign-up has expired. Please start again.");
        }
        if (!signUp.getString("otp").equals(request.param("OTP").trim())) {
            int attempts = signUp.optInt("otpAttempts") + 1;
            signUp.put("otpAttempts", attempts);
            if (attempts >= server.policy().optInt("maxOtpAttempts", 3)) {
                server.map("debitCardSignUps").remove(mobileNo);
                return BankServer.fail("Too many incorrect one-time PINs. Please start again.");
            }
            return BankServer.fail("The one-time PIN is incorrect.");
        }
        server.map("debitCardSignUps").remove(mobileNo);
        JSONObject card = server.find("debitCards", "cardNumber", signUp.getString("cardNumber"));
        JSONObject customer = new JSONObject();
        customer.put("walletNo", mobileNo);
        customer.put("pin", server.issueOtp("wallet PIN", mobileNo));
        customer.put("type", "customer");
        customer.put("referenceCode", String.format(Locale.ROOT, "CU%06d", 100100 + server.list("customers").length()));
        for (Iterator<String> keys = card.getJSONObject("holder").keys(); keys.hasNext(); ) {
            String key = keys.next();
            customer.put(key, card.getJSONObject("holder").get(key));
        }
        customer.put("nic", card.getString("nic"));
        customer.put("mobileNo", mobileNo);
        customer.put("firstLogin", true);
        server.list("customers").put(customer);
        JSONObject wallet = new JSONObject();
        wallet.put("accountNumber", mobileNo);
        wallet.put("owner", mobileNo);
        wallet.put("type", "WALLET");
        wallet.put("name", "Wallet");
        wallet.put("balance", "0.00");
        wallet.put("currency", "LKR");
        server.list("accounts").put(wallet);
        server.account(signUp.getString("accountNo")).put("owner", mobileNo);
        return BankServer.ok("Your wallet " + mobileNo + " is ready. A temporary PIN has been sent to "
                + BankServer.mask(mobileNo) + ". Log in with it and set your own PIN.", new JSONObject().put("walletNo", mobileNo));
    }

    private static BankServer.Reply regenerateOtp(BankServer server, BankServer.Request request) throws JSONException {
        String mobileNo = request.param("MobileNo").trim();
        JSONObject signUp = server.map("debitCardSignUps").optJSONObject(mobileNo);
        if (signUp == null) {
            return BankServer.fail("Your sign-up has expired. Please start again.");
        }
        signUp.put("otp", server.issueOtp("DebitCardOnboarding", mobileNo));
        signUp.put("otpAttempts", 0);
        return BankServer.ok("A new one-time PIN has been sent to " + BankServer.mask(mobileNo) + ".", new JSONObject());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A refusal with the "result" that DebitCardSignUpActivity reads beside the message. */
    private static BankServer.Reply refused(String result, String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("statusCode", BankServer.FAILURE);
        json.put("result", result);
        json.put("message", message);
        json.put("data", "");
        return new BankServer.Reply(200, json.toString());
    }
}

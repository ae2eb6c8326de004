/*
 * Part of the bank-server stand-in (see BankServer): the login area. Device check, PIN login
 * (with new-device one-time PIN, expired PIN and first-login PIN change), PIN change, forgotten
 * PIN, demo-mode access and logout.
 *
 * State it keeps, besides the seed's sections "featureFlags", "appSettings", "transactionTypes"
 * and "loginPolicy": on a customer "devices" (device ids seen in the DeviceId header; a customer
 * without the field has the device of the first good login registered, one with the field needs a
 * one-time PIN for any other device), "pinExpiresOn" (yyyy-MM-dd), "firstLogin" (must set a new
 * PIN), "failedAttempts" and "locked"; "pendingLogins" (session key -> a login that still needs a
 * one-time PIN or a PIN change: its key does not open the other services until then) and
 * "pilotRequests" (demo-mode access requests).
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

final class LoginApi {
    /** Login result codes the app branches on (data.result.result). */
    private static final String OK = "1";
    private static final String PIN_EXPIRED = "6";
    private static final String NEW_DEVICE = "18";
    private static final String REFUSED = "2";
    private static final String LOCKED = "3";

    private LoginApi() {
    }

    static void register(BankServer server) {
        server.route("api/RootDeviceDetect/DeviceDetection", r -> deviceDetection(server, r));
        server.route("api/login/customermobilelogin", r -> login(server, r));
        server.route("api/login/ValidateImeiOtp", r -> validateDeviceOtp(server, r));
        server.route("api/login/ChangePassword", r -> changePin(server, r));
        server.route("api/login/ForgetPassword", r -> forgotPin(server, r));
        server.route("api/PilotMode/PilotModeAccessRequest", r -> pilotAccess(server, r));
        server.route("api/PilotMode/VerifyMessage", r -> pilotVerify(server, r));
        server.route("api/login/logout", r -> logout(server, r));
    }

    // ---- device check ------------------------------------------------------------------------

    /**
     * The body is the device's own report ({..., "isSimulator": bool}, where the app folds a
     * rooted or very slow device into isSimulator; "isRootedDevice" when a report carries it). A
     * device is never passed unless it reports itself clean. A clean device gets the feature flags
     * and app settings.
     */
    private static BankServer.Reply deviceDetection(BankServer server, BankServer.Request request) throws JSONException {
        JSONObject report;
        try {
            report = request.json();
        } catch (JSONException e) {
            return BankServer.fail("The device report could not be read.");
        }
        Object simulator = report.opt("isSimulator");
        if (!(simulator instanceof Boolean) && !"true".equals(simulator) && !"false".equals(simulator)) {
            return BankServer.fail("The device could not be verified.");
        }
        boolean isSimulator = report.optBoolean("isSimulator", true);
        boolean isRooted = report.optBoolean("isRootedDevice", false) || report.optBoolean("isRooted", false);
        JSONObject data = new JSONObject();
        data.put("isRootedDevice", isRooted);
        data.put("isSimulator", isSimulator);
        if (!isRooted && !isSimulator) {
            data.put("featureFlags", server.list("featureFlags"));
            data.put("appSettings", server.list("appSettings"));
        }
        return BankServer.ok(data);
    }

    // ---- login -------------------------------------------------------------------------------

    private static BankServer.Reply login(BankServer server, BankServer.Request request) throws JSONException {
        String walletNo = request.param("username").trim();
        String pin = request.param("password");
        String loginType = request.param("loginType").trim();
        if (walletNo.isEmpty() || pin.isEmpty()) {
            return refused(REFUSED, "Please enter your wallet number and PIN.");
        }
        JSONObject customer = server.customer(walletNo);
        if (customer == null) {
            return refused(REFUSED, "Incorrect wallet number or PIN.");
        }
        if (customer.optBoolean("locked")) {
            return refused(LOCKED, "Your wallet is locked after too many incorrect PIN attempts. Use Forgot PIN to get a new PIN.");
        }
        if (!pin.equals(customer.getString("pin"))) {
            int max = server.policy().optInt("maxPinAttempts", 3);
            int failed = customer.optInt("failedAttempts", 0) + 1;
            customer.put("failedAttempts", failed);
            if (failed >= max) {
                customer.put("locked", true);
                return refused(LOCKED, "Your wallet has been locked after " + max
                        + " incorrect PIN attempts. Use Forgot PIN to get a new PIN.");
            }
            int left = max - failed;
            return refused(REFUSED, "Incorrect wallet number or PIN. " + left + (left == 1 ? " attempt" : " attempts") + " left.");
        }
        boolean agent = "agent".equals(customer.optString("type"));
        if ("1".equals(loginType) && agent) {
            return refused(REFUSED, "This wallet belongs to an agent. Please use the agent login.");
        }
        if ("2".equals(loginType) && !agent) {
            return refused(REFUSED, "This wallet is not registered as an agent. Please use the customer login.");
        }
        customer.put("failedAttempts", 0);
        String token = request.param("DeviceRegistrationID");
        if (!token.isEmpty()) customer.put("deviceRegistrationId", token);

        String deviceId = deviceId(request);
        boolean firstLogin = customer.optBoolean("firstLogin");
        JSONArray devices = customer.optJSONArray("devices");
        if (firstLogin) {
            // The temporary PIN came by SMS to the registered mobile; the device is registered
            // once the new PIN is set.
            String key = pending(server, walletNo, "first", deviceId);
            return BankServer.ok(loginData(server, customer, key, OK, true));
        }
        if (devices != null && !contains(devices, deviceId)) {
            String key = pending(server, walletNo, "device", deviceId);
            JSONObject p = server.map("pendingLogins").getJSONObject(key);
            p.put("otp", server.issueOtp("login", customer.getString("mobileNo")));
            return BankServer.ok(loginData(server, customer, key, NEW_DEVICE, false));
        }
        if (devices == null) {
            devices = new JSONArray();
            devices.put(deviceId);
            customer.put("devices", devices);
        }
        if (pinExpired(customer)) {
            String key = pending(server, walletNo, "expired", deviceId);
            return BankServer.ok(loginData(server, customer, key, PIN_EXPIRED, false));
        }
        return BankServer.ok(loginData(server, customer, server.newSession(walletNo), OK, false));
    }

    /** A refused login: the app reads data.result before it shows the message. */
    private static BankServer.Reply refused(String code, String message) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("result", code);
        JSONObject data = new JSONObject();
        data.put("result", result);
        return BankServer.envelope(BankServer.FAILURE, message, data);
    }

    private static JSONObject loginData(BankServer server, JSONObject customer, String key, String code, boolean firstLogin)
            throws JSONException {
        String walletNo = customer.getString("walletNo");
        boolean agent = "agent".equals(customer.optString("type"));
        JSONObject wallet = server.walletOf(walletNo);

        JSONObject result = new JSONObject();
        result.put("result", code);
        result.put("isFirstLogin", firstLogin ? "true" : "false");
        JSONArray ads = server.data.optJSONArray("advertisements");
        result.put("hasAdvertiesments", ads != null && ads.length() > 0);
        result.put("baseCurrency", wallet != null ? wallet.optString("currency", "LKR") : "LKR");
        result.put("businessEntityTypeId", customer.optInt("businessEntityTypeId", 1));

        JSONObject c = new JSONObject();
        c.put("userName", walletNo);
        c.put("firstName", customer.optString("firstName"));
        c.put("referenceCode", customer.optString("referenceCode"));
        c.put("dateOfBirth", BankServer.dateTime(customer.optString("dateOfBirth")));
        c.put("branchId", customer.optInt("branchId", -1));
        c.put("isTeenAccount", customer.optBoolean("isTeenAccount"));
        c.put("hasNewMoneyRequests", hasNewMoneyRequests(server, walletNo));

        JSONArray types = new JSONArray();
        JSONArray all = server.list("transactionTypes");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            JSONArray forTypes = t.optJSONArray("for");
            if (forTypes != null && !contains(forTypes, agent ? "agent" : "customer")) continue;
            JSONObject item = new JSONObject();
            item.put("transactionTypeID", t.getString("transactionTypeID"));
            item.put("transactionTypeCode", t.getString("transactionTypeCode"));
            item.put("transactionTypeName", t.getString("transactionTypeName"));
            item.put("description", t.getString("description"));
            types.put(item);
        }

        JSONObject data = new JSONObject();
        data.put("key", key);
        data.put("tranactionExpirationTime", String.valueOf(server.policy().optInt("sessionMinutes", 5)));
        data.put("result", result);
        data.put("customer", c);
        data.put("transactionTypes", types);
        return data;
    }

    /** A money request waiting for this wallet to pay it (the payment part's "moneyRequests"). */
    private static boolean hasNewMoneyRequests(BankServer server, String walletNo) throws JSONException {
        for (JSONObject r : server.findAll("moneyRequests", "receiverAccountNo", walletNo)) {
            if ("P".equals(r.getString("status"))) return true;
        }
        return false;
    }

    private static boolean pinExpired(JSONObject customer) {
        String expires = customer.optString("pinExpiresOn");
        return !expires.isEmpty() && expires.compareTo(BankServer.today()) < 0;
    }

    // ---- device one-time PIN -----------------------------------------------------------------

    private static BankServer.Reply validateDeviceOtp(BankServer server, BankServer.Request request) throws JSONException {
        String key = request.header(BankServer.SESSION_HEADER);
        JSONObject pending = key == null ? null : server.map("pendingLogins").optJSONObject(key);
        if (pending == null || !"device".equals(pending.getString("reason"))) {
            return BankServer.fail("Your login has expired. Please log in again.");
        }
        String walletNo = pending.getString("walletNo");
        String userName = request.param("userName").trim();
        if (!userName.isEmpty() && !userName.equals(walletNo)) {
            return BankServer.fail("The one-time PIN was not issued for this wallet.");
        }
        if (!pending.getString("otp").equals(request.param("otp").trim())) {
            int attempts = pending.optInt("otpAttempts", 0) + 1;
            pending.put("otpAttempts", attempts);
            if (attempts >= server.policy().optInt("maxOtpAttempts", 3)) {
                server.map("pendingLogins").remove(key);
                return BankServer.fail("Too many incorrect one-time PINs. Please log in again.");
            }
            return BankServer.fail("The one-time PIN is incorrect.");
        }
        JSONObject customer = server.customer(walletNo);
        registerDevice(customer, pending.getString("deviceId"));
        promote(server, key);
        return BankServer.ok("This device has been registered.", "");
    }

    // ---- PIN change --------------------------------------------------------------------------

    /**
     * isContinueWithOldPassword "true" keeps an expired PIN for this login; otherwise oldPassword
     * must be the current PIN and newPassword a different six-digit PIN. Works for a pending
     * expired-PIN or first-login login (completing it) and for a logged-in session.
     */
    private static BankServer.Reply changePin(BankServer server, BankServer.Request request) throws JSONException {
        String key = request.header(BankServer.SESSION_HEADER);
        JSONObject pending = key == null ? null : server.map("pendingLogins").optJSONObject(key);
        if (pending != null && "device".equals(pending.getString("reason"))) pending = null;
        String walletNo = pending != null ? pending.getString("walletNo") : request.user();
        JSONObject customer = walletNo == null ? null : server.customer(walletNo);
        if (customer == null) {
            return BankServer.fail("Your session has expired. Please log in again.");
        }
        String oldPin = request.param("oldPassword");
        if (!oldPin.equals(customer.getString("pin"))) {
            return BankServer.fail("The current PIN is incorrect.");
        }
        if ("true".equalsIgnoreCase(request.param("isContinueWithOldPassword"))) {
            if (pending == null || !"expired".equals(pending.getString("reason"))) {
                return BankServer.fail("Please set a new PIN.");
            }
            promote(server, key);
            return BankServer.ok("You can continue with your current PIN.", "");
        }
        String newPin = request.param("newPassword");
        if (!newPin.matches("\\d{6}")) {
            return BankServer.fail("The new PIN must be six digits.");
        }
        if (newPin.equals(oldPin)) {
            return BankServer.fail("The new PIN must be different from the current PIN.");
        }
        customer.put("pin", newPin);
        customer.remove("firstLogin");
        customer.put("failedAttempts", 0);
        customer.put("pinExpiresOn", daysFromToday(server.policy().optInt("pinValidityDays", 90)));
        if (pending != null) {
            registerDevice(customer, pending.getString("deviceId"));
            promote(server, key);
        }
        return BankServer.ok("Your PIN has been changed successfully.", "");
    }

    // ---- forgotten PIN -----------------------------------------------------------------------

    private static BankServer.Reply forgotPin(BankServer server, BankServer.Request request) throws JSONException {
        String nic = request.param("nic").trim();
        String mobileNo = request.param("mobileNo").trim();
        JSONObject customer = null;
        for (JSONObject c : server.findAll("customers", "nic", nic)) {
            if (mobileNo.equals(c.optString("mobileNo")) || mobileNo.equals(c.optString("walletNo"))) customer = c;
        }
        if (nic.isEmpty() || mobileNo.isEmpty() || customer == null) {
            return BankServer.fail("The NIC and mobile number do not match our records.");
        }
        String mobile = customer.getString("mobileNo");
        String temporary = server.issueOtp("ForgetPassword", mobile);
        customer.put("pin", temporary);
        customer.put("firstLogin", true);
        customer.put("failedAttempts", 0);
        customer.remove("locked");
        String walletNo = customer.getString("walletNo");
        server.sessions.values().removeIf(walletNo::equals);
        return BankServer.ok("A temporary PIN has been sent to " + BankServer.mask(mobile)
                + ". Log in with it and set a new PIN.", "");
    }

    // ---- demo mode ---------------------------------------------------------------------------

    /** customerName + mobileNo ask for demo access; a one-time PIN goes to the mobile. */
    private static BankServer.Reply pilotAccess(BankServer server, BankServer.Request request) throws JSONException {
        String name = request.param("customerName").trim();
        String mobileNo = request.param("mobileNo").trim();
        if (name.isEmpty()) {
            return BankServer.fail("Please enter your name.");
        }
        if (!mobileNo.matches("07\\d{8}")) {
            return BankServer.fail("Please enter a valid mobile number.");
        }
        JSONObject entry = new JSONObject();
        entry.put("customerName", name);
        entry.put("mobileNo", mobileNo);
        entry.put("pin", server.issueOtp("PilotMode", mobileNo));
        entry.put("attempts", 0);
        entry.put("verified", false);
        entry.put("requestedOn", BankServer.now());
        server.list("pilotRequests").put(entry);
        return BankServer.ok("A one-time PIN has been sent to " + BankServer.mask(mobileNo) + ".", "");
    }

    private static BankServer.Reply pilotVerify(BankServer server, BankServer.Request request) throws JSONException {
        String name = request.param("customerName").trim();
        String mobileNo = request.param("mobileNo").trim();
        JSONObject entry = null;
        JSONArray requests = server.list("pilotRequests");
        for (int i = requests.length() - 1; i >= 0 && entry == null; i--) {
            JSONObject r = requests.getJSONObject(i);
            if (mobileNo.equals(r.getString("mobileNo"))) entry = r;
        }
        if (entry == null || entry.getBoolean("verified") || entry.getInt("attempts") >= 3
                || !name.equalsIgnoreCase(entry.getString("customerName"))) {
            return BankServer.fail("No demo access request is waiting for this mobile number. Please request access again.");
        }
        if (!entry.getString("pin").equals(request.param("pin").trim())) {
            entry.put("attempts", entry.getInt("attempts") + 1);
            return BankServer.fail("The one-time PIN is incorrect.");
        }
        entry.put("verified", true);
        entry.put("verifiedOn", BankServer.now());
        return BankServer.ok("Welcome " + entry.getString("customerName") + ", demo mode is ready.", "");
    }

    // ---- logout ------------------------------------------------------------------------------

    private static BankServer.Reply logout(BankServer server, BankServer.Request request) throws JSONException {
        String key = request.header(BankServer.SESSION_HEADER);
        if (key != null && !key.isEmpty()) {
            server.sessions.remove(key);
            server.map("pendingLogins").remove(key);
        }
        return BankServer.ok("You have been logged out.", "");
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** A session key that only the login steps accept until promote() makes it a session. */
    private static String pending(BankServer server, String walletNo, String reason, String deviceId) throws JSONException {
        String key = server.newKey();
        JSONObject p = new JSONObject();
        p.put("walletNo", walletNo);
        p.put("reason", reason);
        p.put("deviceId", deviceId);
        server.map("pendingLogins").put(key, p);
        return key;
    }

    private static void promote(BankServer server, String key) throws JSONException {
        JSONObject p = (JSONObject) server.map("pendingLogins").remove(key);
        server.sessions.put(key, p.getString("walletNo"));
    }

    private static void registerDevice(JSONObject customer, String deviceId) throws JSONException {
        JSONArray devices = customer.optJSONArray("devices");
        if (devices == null) {
            devices = new JSONArray();
            customer.put("devices", devices);
        }
        if (!contains(devices, deviceId)) devices.put(deviceId);
    }

    private static String deviceId(BankServer.Request request) {
        String id = request.header("DeviceId");
        return id == null ? "" : id.trim();
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    private static String daysFromToday(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
    }
}

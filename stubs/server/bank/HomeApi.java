/*
 * Part of the bank-server stand-in (see BankServer): the home area. Wallet balance, notifications,
 * the customer's profile, the FAQ, and the public directory of branches, ATMs, CDMs, Pay & Go
 * points, merchants, merchant categories and promotions.
 *
 * State it keeps, besides the customers and accounts: "notifications" ({id, accountNumber (the
 * wallet it is for), sender, message, addedDate, expireDate, read}), "locations" ({id, typeCode,
 * name, address, contactNumber, latitude, longitude, isActive}; typeCode 1 branch, 2 ATM, 4 CDM,
 * 5 Pay & Go, while merchants, typeCode 3, come from "merchants"), "merchantCategories"
 * ({merchantCategoryID, merchantCategoryName}), "merchants" ({businessEntityCode, ...,
 * merchantCategoryID, isActive}), "promotions" ({id, businessEntityCode, banner, expireDate,
 * termsAndConditions, isActive}) and "faqs" ({faqID, questions, answers, order, isActive, ...}).
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class HomeApi {
    private HomeApi() {
    }

    static void register(BankServer server) {
        server.route("api/BalanceInquiry/GetWalletBalance", r -> walletBalance(server, r));
        server.route("api/notification/HasUnReadNotifications", r -> hasUnread(server, r));
        server.route("api/notification/GetUnReadNotificationsByAccountNumber", r -> unread(server, r));
        server.route("api/notification/GetAllNotificationsByCreatedDate", r -> byCreatedDate(server, r));
        server.route("api/Profile/GetInformation", r -> profile(server, r));
        server.route("api/FaqMgmt/getAllFaq", r -> faqs(server));
        server.route("api/merchant/GetLocationsByTypeCode", r -> locations(server, r));
        server.route("api/merchant/GetAllMerchantCategoryList", r -> BankServer.ok(server.list("merchantCategories")));
        server.route("api/merchant/GetMerchantsByCategoryID", r -> merchants(server, r));
        server.route("api/merchant/GetMerchantCategoriesForPromotions", r -> promotionCategories(server));
        server.route("api/merchant/GetMerchantPromotionsByCategoryID", r -> promotions(server, r));
    }

    /** Adds a notification for a wallet, as the bank does when something happens to it. */
    static void notify(BankServer server, String walletNo, String sender, String message) throws JSONException {
        JSONArray all = server.list("notifications");
        JSONObject n = new JSONObject();
        n.put("id", String.valueOf(all.length() + 1));
        n.put("accountNumber", walletNo);
        n.put("sender", sender);
        n.put("message", message);
        n.put("addedDate", BankServer.now());
        n.put("expireDate", "");
        n.put("read", false);
        all.put(n);
    }

    // ---- session -----------------------------------------------------------------------------

    /** The logged-in wallet, when the account asked about is that wallet; else null. */
    private static String owner(BankServer.Request request, String accountNumber) {
        String user = request.user();
        return user != null && user.equals(accountNumber.trim()) ? user : null;
    }

    // ---- balance -----------------------------------------------------------------------------

    private static BankServer.Reply walletBalance(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        String walletNo = owner(request, request.param("accountNo"));
        JSONObject wallet = walletNo == null ? null : server.walletOf(walletNo);
        if (wallet == null) {
            return BankServer.fail("This wallet is not linked to your login.");
        }
        JSONObject data = new JSONObject();
        data.put("balance", BankServer.balance(wallet).toPlainString());
        data.put("currency", wallet.optString("currency", "LKR"));
        return BankServer.ok(data);
    }

    // ---- notifications -----------------------------------------------------------------------

    private static List<JSONObject> notificationsOf(BankServer server, BankServer.Request request) throws JSONException {
        String walletNo = owner(request, request.param("accountNumber"));
        return walletNo == null ? null : server.findAll("notifications", "accountNumber", walletNo);
    }

    private static BankServer.Reply hasUnread(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        List<JSONObject> mine = notificationsOf(server, request);
        if (mine == null) return BankServer.fail("This wallet is not linked to your login.");
        boolean unread = false;
        for (JSONObject n : mine) unread |= !n.optBoolean("read") && !expired(n);
        return BankServer.ok(unread);
    }

    /** The unread notifications, newest first; fetching them marks them read. */
    private static BankServer.Reply unread(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        List<JSONObject> mine = notificationsOf(server, request);
        if (mine == null) return BankServer.fail("This wallet is not linked to your login.");
        JSONArray data = new JSONArray();
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject n = mine.get(i);
            if (n.optBoolean("read") || expired(n)) continue;
            n.put("read", true);
            data.put(shown(n, "UNREAD"));
        }
        return BankServer.ok(data);
    }

    /** fromdate and toDate are yyyy-MM-dd HH:mm:ss.SSS; both ends are included. */
    private static BankServer.Reply byCreatedDate(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        List<JSONObject> mine = notificationsOf(server, request);
        if (mine == null) return BankServer.fail("This wallet is not linked to your login.");
        Date from = BankServer.parse(request.param("fromdate"), "yyyy-MM-dd HH:mm:ss.SSS");
        Date to = BankServer.parse(request.param("toDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        if (from == null || to == null) {
            return BankServer.fail("Please select a valid date range.");
        }
        if (to.before(from)) {
            return BankServer.fail("The end date must be after the start date.");
        }
        JSONArray data = new JSONArray();
        for (int i = mine.size() - 1; i >= 0; i--) {
            JSONObject n = mine.get(i);
            Date added = BankServer.parse(n.getString("addedDate"), "yyyy-MM-dd'T'HH:mm:ss");
            if (added != null && !added.before(from) && !added.after(to)) {
                data.put(shown(n, n.optBoolean("read") ? "READ" : "UNREAD"));
            }
        }
        return BankServer.ok(data);
    }

    private static JSONObject shown(JSONObject n, String status) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("id", n.getString("id"));
        item.put("message", n.getString("message"));
        item.put("status", status);
        item.put("addedDate", n.getString("addedDate"));
        String expires = n.optString("expireDate");
        item.put("expireDate", expires.isEmpty() ? n.getString("addedDate") : expires);
        item.put("sender", n.optString("sender"));
        item.put("receiver", n.getString("accountNumber"));
        return item;
    }

    private static boolean expired(JSONObject n) {
        String expires = n.optString("expireDate");
        return !expires.isEmpty() && expires.compareTo(BankServer.now()) < 0;
    }

    // ---- profile -----------------------------------------------------------------------------

    private static BankServer.Reply profile(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        String walletNo = owner(request, request.param("AccountNo"));
        JSONObject c = walletNo == null ? null : server.customer(walletNo);
        if (c == null) {
            return BankServer.fail("This wallet is not linked to your login.");
        }
        boolean agent = "agent".equals(c.optString("type"));
        JSONObject data = new JSONObject();
        data.put("nic", c.optString("nic"));
        data.put("firstName", c.optString("firstName"));
        data.put("lastName", c.optString("lastName"));
        data.put("dateOfBirth", BankServer.dateTime(c.optString("dateOfBirth")));
        data.put("businessEntityName", agent ? c.optString("firstName") + " " + c.optString("lastName") : "");
        data.put("businessRegistrationNo", c.optString("businessRegistrationNo"));
        data.put("businessRegistrationNoDate", BankServer.dateTime(c.optString("businessRegistrationDate")));
        JSONObject contact = new JSONObject();
        contact.put("contactType", c.optString("contactType", "0"));
        contact.put("address1", c.optString("address1"));
        contact.put("address2", c.optString("address2"));
        contact.put("city", c.optString("city"));
        contact.put("postalCode", c.optString("postalCode"));
        contact.put("phone", c.optString("phone"));
        contact.put("mobile", c.optString("mobileNo"));
        contact.put("webSite", c.optString("webSite"));
        contact.put("email", c.optString("email"));
        data.put("contactDetails", contact);
        return BankServer.ok(data);
    }

    // ---- FAQ ---------------------------------------------------------------------------------

    private static BankServer.Reply faqs(BankServer server) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        JSONArray faqs = server.list("faqs");
        for (int i = 0; i < faqs.length(); i++) all.add(faqs.getJSONObject(i));
        all.sort((a, b) -> a.optInt("order") - b.optInt("order"));
        return BankServer.ok(new JSONArray(all));
    }

    // ---- locations, merchants and promotions -------------------------------------------------

    private static BankServer.Reply locations(BankServer server, BankServer.Request request) throws JSONException {
        String typeCode = request.param("typeCode").trim();
        if (!typeCode.matches("[1-5]")) {
            return BankServer.fail("Unknown location type.");
        }
        JSONArray data = new JSONArray();
        if (typeCode.equals("3")) {
            JSONArray merchants = server.list("merchants");
            for (int i = 0; i < merchants.length(); i++) {
                JSONObject m = merchants.getJSONObject(i);
                JSONObject item = new JSONObject();
                item.put("id", i + 1);
                item.put("name", m.getString("displayName"));
                item.put("address", m.optString("address1") + ", " + m.optString("city"));
                item.put("contactNumber", m.optString("telephoneNo"));
                item.put("latitude", m.getDouble("latitude"));
                item.put("longitude", m.getDouble("longitude"));
                item.put("isActive", m.optBoolean("isActive", true));
                data.put(item);
            }
        } else {
            for (JSONObject l : server.findAll("locations", "typeCode", typeCode)) {
                JSONObject item = new JSONObject(l.toString());
                item.remove("typeCode");
                data.put(item);
            }
        }
        return BankServer.ok(data);
    }

    private static JSONObject category(BankServer server, String id) throws JSONException {
        return server.find("merchantCategories", "merchantCategoryID", id.trim());
    }

    private static BankServer.Reply merchants(BankServer server, BankServer.Request request) throws JSONException {
        String id = request.param("id");
        if (category(server, id) == null) {
            return BankServer.fail("Unknown merchant category.");
        }
        JSONArray data = new JSONArray();
        for (JSONObject m : server.findAll("merchants", "merchantCategoryID", id.trim())) {
            if (!m.optBoolean("isActive", true)) continue;
            JSONObject item = new JSONObject();
            item.put("businessEntityCode", m.getString("businessEntityCode"));
            item.put("businessEntityName", m.getString("businessEntityName"));
            item.put("displayName", m.getString("displayName"));
            item.put("filePath", m.optString("filePath"));
            item.put("address1", m.optString("address1"));
            item.put("address2", m.optString("address2"));
            item.put("city", m.optString("city"));
            item.put("telephoneNo", m.optString("telephoneNo"));
            item.put("latitude", String.valueOf(m.getDouble("latitude")));
            item.put("longitute", String.valueOf(m.getDouble("longitude")));
            data.put(item);
        }
        return BankServer.ok(data);
    }

    /** A promotion runs while it is active and its expiry day (yyyy-MM-dd...) has not passed. */
    private static boolean running(JSONObject p) throws JSONException {
        String expires = p.getString("expireDate");
        return p.optBoolean("isActive", true) && expires.substring(0, 10).compareTo(BankServer.today()) >= 0;
    }

    private static BankServer.Reply promotionCategories(BankServer server) throws JSONException {
        JSONArray data = new JSONArray();
        JSONArray categories = server.list("merchantCategories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject c = categories.getJSONObject(i);
            if (!promotionsIn(server, c.getString("merchantCategoryID")).isEmpty()) data.put(c);
        }
        return BankServer.ok(data);
    }

    private static List<JSONObject[]> promotionsIn(BankServer server, String categoryId) throws JSONException {
        List<JSONObject[]> found = new ArrayList<>();
        JSONArray promotions = server.list("promotions");
        for (int i = 0; i < promotions.length(); i++) {
            JSONObject p = promotions.getJSONObject(i);
            JSONObject m = server.find("merchants", "businessEntityCode", p.getString("businessEntityCode"));
            if (m != null && categoryId.trim().equals(m.getString("merchantCategoryID")) && running(p)) {
                found.add(new JSONObject[]{p, m});
            }
        }
        return found;
    }

    private static BankServer.Reply promotions(BankServer server, BankServer.Request request) throws JSONException {
        String id = request.param("id");
        if (category(server, id) == null) {
            return BankServer.fail("Unknown merchant category.");
        }
        JSONArray data = new JSONArray();
        for (JSONObject[] pm : promotionsIn(server, id)) {
            JSONObject p = pm[0];
            JSONObject item = new JSONObject();
            item.put("id", p.getInt("id"));
            item.put("banner", p.optString("banner"));
            item.put("businessEntityName", pm[1].getString("displayName"));
            item.put("expireDate", p.getString("expireDate"));
            item.put("referenceCode", p.getString("businessEntityCode"));
            item.put("termsAndConditions", p.optString("termsAndConditions"));
            item.put("merchantCategoryID", pm[1].getInt("merchantCategoryID"));
            item.put("isActive", true);
            data.put(item);
        }
        return BankServer.ok(data);
    }
}

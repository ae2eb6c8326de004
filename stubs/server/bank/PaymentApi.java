/*
 * Part of the bank-server stand-in (see BankServer): payments. Utility bills (from the wallet,
 * 4003, or from an account, 4004) with the Mobitel fee check and the bank's own credit card
 * check, the billers shown in demo mode, gift cards bought and sent (5006, and 5008 to a number
 * that has no wallet yet), wallet-to-wallet money (5002, 5005 to a number without a wallet),
 * money requests (5003) and their payment or rejection, and merchants' purchases: a purchase the
 * customer approves from the wallet (3000, then 3001) or a card (3100), or one the merchant
 * confirms with the customer's PIN (6000 / 3001), and gift cards redeemed at the merchant (3002,
 * then 6000 / 3002). Top up (1001) and return to bank (5001) are TransferApi's. A new money
 * request, a purchase to approve and the customer's approval also go out as push messages.
 *
 * State it reads and keeps, besides "customers", "accounts" and "transactions":
 * "utilityCategories" ({id, utilityProviderCategoryName, isActive, categoryLogo});
 * "utilityProviders" ({businessEntityCode, businessEntityName, billCode, logo, paymentChannel
 * (2: Mobitel, whose number is checked and which charges "fee"), utilityCode, categoryId,
 * transactionTypeCodeList, utilityBillingRequiredFieldsList}); "billPayments"; "ceftCardBanks"
 * (banks whose cards can be paid through CEFT: {id, code, name, description, isActive,
 * branchCode}); "giftCards" ({id, giftCardName, merchantID (a merchant's businessEntityCode),
 * merchantWallet (the wallet a redeemed card pays), amount, validTo, isCurrent, ...});
 * "issuedGiftCards" (cards bought, by referenceNumber, with their receiver and "balance");
 * "moneyRequests" ({requestMoneyID, requesterAccountNo, receiverAccountNo, amount, status P / S
 * (paid) / R (rejected), ...}); "purchaseRequests" (a merchant's purchases and gift card redeems
 * that wait for the customer: status P, then S or C); "temporaryWallets" (money held for a
 * number that has no wallet yet).
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

final class PaymentApi {
    /** The numbers of the Mobitel network. */
    private static final String MOBITEL = "07[01]\\d{7}";
    /** A mobile number that could hold a wallet. */
    private static final String MOBILE = "07\\d{8}";
    /** Field ids of a biller's required fields and the request fields that carry them. */
    private static final String[] BILL_FIELDS = {"", "upAccNo", "upInvoiceNo", "", "upPhoneNo", "upRefNo", "upPolicyNo", "upCardNo", "upNarration"};

    private PaymentApi() {
    }

    static void register(BankServer server) {
        server.route("api/merchant/GetAllUtilityProviderCategories", r -> categories(server, r));
        server.route("api/UtilityProvider/GetAllUtilityProviders", r -> providers(server, r, true));
        server.route("api/PilotMode/GetAllUtilityProviders", r -> providers(server, r, false));
        server.route("api/BalanceInquiry/GetFundingSourcesForBillPayments", r -> billFundingSources(server, r));
        server.route("api/BillPayment/ValidateMobitelBillPayment", r -> mobitelFee(server, r));
        server.route("api/CreditCard/ValidateCreditCard", r -> validateCard(server, r));
        server.route("api/Ceft/GetCeftCreditCardBanks", r -> cardBanks(server, r));
        server.route("api/AddToFavourite/AddToFavouriteV2", r -> TransferApi.addFavourite(server, r));
        server.route("api/merchant/MerchantsWithGiftCardsByCategory", r -> giftCardMerchants(server, r));
        server.route("api/merchant/GiftCardListByMerchantId", r -> giftCardList(server, r));
        server.route("api/customer/GetAllGiftCardsByUsername", r -> receivedGiftCards(server, r));
        server.route("api/RequestMoney/RequestMoney", r -> requestMoney(server, r));
        server.route("api/RequestMoney/GetAllMoneyRequestsByAccountNumber", r -> moneyRequests(server, r));
        server.route("api/RequestMoney/RejectRequetMoney", r -> rejectRequest(server, r));
        server.route("api/Transactions/CheckPurchaseStatus", r -> purchaseStatus(server, r));
        server.route("api/Purchase/GetAllPurchaseRequestsBySender", r -> pendingPurchases(server, r, "3000"));
        server.route("api/Purchase/GetAllPendingRedeemGiftCardRequests", r -> pendingPurchases(server, r, "3002"));
        for (String code : new String[] {"4003", "4004"}) {
            server.transaction(code, r -> billPayment(server, r, code));
        }
        server.transaction("5002", r -> sendMoney(server, r, false));
        server.transaction("5005", r -> sendMoney(server, r, true));
        server.transaction("5006", r -> buyGiftCard(server, r, false));
        server.transaction("5008", r -> buyGiftCard(server, r, true));
        server.transaction("3000", r -> purchase(server, r, "3000"));
        server.transaction("3002", r -> purchase(server, r, "3002"));
        server.transaction("3001", r -> approvePurchase(server, r, null));
        server.transaction("3100", r -> approvePurchase(server, r, r.param("creditCardMaskNumber").trim()));
        server.transaction("6000/3001", r -> confirmWithPin(server, r, false));
        server.transaction("6000/3002", r -> confirmWithPin(server, r, true));
    }

    // ---- utility bills -----------------------------------------------------------------------

    private static BankServer.Reply categories(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        return BankServer.ok(server.list("utilityCategories"));
    }

    /** The billers of category "id"; demo mode (no session) sees the same list. */
    private static BankServer.Reply providers(BankServer server, BankServer.Request request, boolean session) throws JSONException {
        if (session && request.user() == null) return BankServer.expired();
        JSONArray rows = new JSONArray();
        for (JSONObject p : server.findAll("utilityProviders", "categoryId", request.param("id").trim())) {
            JSONObject row = new JSONObject(p.toString());
            row.remove("categoryId");
            row.remove("fee");
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    /** The wallet (type W) and its current and savings accounts. */
    private static BankServer.Reply billFundingSources(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("accountNo").trim())) return BankServer.fail("These accounts are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject account : server.accountsOf(user)) {
            if (!"WALLET".equals(account.getString("type")) && !account.optBoolean("fundingSource", true)) continue;
            rows.put(TransferApi.row(account));
        }
        return BankServer.ok(rows);
    }

    /** The fee of a Mobitel bill (data), once the number is a Mobitel number. */
    private static BankServer.Reply mobitelFee(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject provider = server.find("utilityProviders", "billCode", request.param("BillCode").trim());
        if (provider == null || !"2".equals(provider.optString("paymentChannel"))) return BankServer.fail("This biller is not available.");
        if (!request.param("UpAccNo").trim().matches(MOBITEL)) {
            return BankServer.fail(request.param("UpAccNo").trim() + " is not a Mobitel number.");
        }
        if (BankServer.amount(request) == null) return BankServer.fail("Please enter a valid amount.");
        return BankServer.ok("Success", fee(provider).toPlainString());
    }

    /** The product of one of the bank's credit cards (data), for "cardNumber". */
    private static BankServer.Reply validateCard(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        String number = request.param("cardNumber").trim();
        JSONObject card = server.find("issuedCards", "cardNumber", number);
        if (card == null && !luhn(number)) return BankServer.fail("The card number is not valid.");
        if (card == null) return BankServer.fail("This card is not a credit card of this bank.");
        return BankServer.ok("Success", card.getString("product"));
    }

    private static BankServer.Reply cardBanks(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        return BankServer.ok(server.list("ceftCardBanks"));
    }

    /**
     * A bill: billCode, utilityTypeCode (one of the biller's types), amount and the biller's
     * required fields; from the wallet (4003) or from FundingSourceAccountNumber (4004). Mobitel
     * bills (channel 2) carry their number as upAccNo and the fee the check gave as Fee.
     */
    private static BankServer.Reply billPayment(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject provider = server.find("utilityProviders", "billCode", request.param("billCode").trim());
        if (provider == null) return BankServer.fail("This biller is not available.");
        String type = request.param("utilityTypeCode").trim();
        if (typeName(provider, type) == null) return BankServer.fail("This biller does not take " + type + " payments.");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        JSONArray fields = provider.optJSONArray("utilityBillingRequiredFieldsList");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            int id = field.getInt("billingAttributeId");
            if (id >= BILL_FIELDS.length || BILL_FIELDS[id].isEmpty()) continue;
            String value = request.param(BILL_FIELDS[id]).trim();
            int length = field.getInt("length");
            if (value.isEmpty() || (length > 0 && value.length() != length)) {
                return BankServer.fail("Please enter a valid " + field.getString("billingAttributeName") + ".");
            }
        }
        String pattern = numberPattern(server, type);
        String number = request.param("upAccNo").trim();
        if (!pattern.isEmpty() && !number.isEmpty() && !number.matches(pattern)) {
            return BankServer.fail(number + " is not a valid " + typeName(provider, type) + " number.");
        }
        BigDecimal fee = BigDecimal.ZERO;
        if ("2".equals(provider.optString("paymentChannel"))) {
            if (!number.matches(MOBITEL)) return BankServer.fail(number + " is not a Mobitel number.");
            fee = fee(provider);
            if (!request.param("Fee").trim().matches("\\d+(\\.\\d+)?") || new BigDecimal(request.param("Fee").trim()).compareTo(fee) != 0) {
                return BankServer.fail("The fee of this payment has changed. Please try again.");
            }
        }
        if (server.setting("CreditCardPaymentCode").equals(type) && server.find("issuedCards", "cardNumber", request.param("upCardNo").trim()) == null) {
            return BankServer.fail("This card is not a credit card of this bank.");
        }
        JSONObject from;
        if ("4003".equals(code)) {
            from = server.walletOf(user);
        } else {
            from = server.ownCasa(user, request.param("FundingSourceAccountNumber"));
            if (from == null) {
                return BankServer.fail("Please choose one of your accounts to pay from.");
            }
        }
        String billNumber = firstOf(request, "upAccNo", "upInvoiceNo", "upPolicyNo", "upCardNo", "upPhoneNo", "upRefNo");
        String name = provider.getString("businessEntityName");
        String reference = server.move(from, null, amount.add(fee), code, "Bill payment to " + name + " " + billNumber);
        if (reference == null) return BankServer.fail("The balance of " + from.getString("accountNumber") + " is not enough for this payment.");
        JSONObject bill = request.json();
        bill.put("user", user);
        bill.put("referenceNumber", reference);
        bill.put("date", BankServer.now());
        server.list("billPayments").put(bill);
        return BankServer.ok(BankServer.money(amount) + " was paid to " + name + " for " + billNumber + ". Reference " + reference + ".", reference);
    }

    private static String typeName(JSONObject provider, String type) throws JSONException {
        JSONArray types = provider.optJSONArray("transactionTypeCodeList");
        for (int i = 0; types != null && i < types.length(); i++) {
            if (type.equals(types.getJSONObject(i).getString("transactionTypeCode"))) {
                return types.getJSONObject(i).getString("transactionTypeName");
            }
        }
        return null;
    }

    private static BigDecimal fee(JSONObject provider) {
        return new BigDecimal(provider.optString("fee", "0"));
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{13,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            sum += digit;
        }
        return sum % 10 == 0;
    }

    // ---- gift cards --------------------------------------------------------------------------

    /** The merchant categories that have merchants with gift cards on sale, with those merchants. */
    private static BankServer.Reply giftCardMerchants(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        JSONArray rows = new JSONArray();
        JSONArray categories = server.list("merchantCategories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            JSONArray merchants = new JSONArray();
            for (JSONObject m : server.findAll("merchants", "merchantCategoryID", category.getString("merchantCategoryID"))) {
                if (currentCards(server, m.getString("businessEntityCode")).length() == 0) continue;
                JSONObject merchant = new JSONObject();
                merchant.put("merchantID", m.getString("businessEntityCode"));
                merchant.put("businessEntityName", m.getString("businessEntityName"));
                merchant.put("filePath", m.optString("filePath"));
                merchant.put("fileName", m.optString("fileName"));
                merchants.put(merchant);
            }
            if (merchants.length() == 0) continue;
            JSONObject row = new JSONObject();
            row.put("merchantCategoryID", category.getInt("merchantCategoryID"));
            row.put("merchantCategoryName", category.getString("merchantCategoryName"));
            row.put("merchants", merchants);
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    private static BankServer.Reply giftCardList(BankServer server, BankServer.Request request) throws JSONException {
        if (request.user() == null) return BankServer.expired();
        JSONArray rows = new JSONArray();
        JSONArray cards = currentCards(server, request.param("merchantId").trim());
        for (int i = 0; i < cards.length(); i++) {
            JSONObject row = new JSONObject(cards.getJSONObject(i).toString());
            row.remove("merchantWallet");
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    private static JSONArray currentCards(BankServer server, String merchantId) throws JSONException {
        JSONArray cards = new JSONArray();
        for (JSONObject card : server.findAll("giftCards", "merchantID", merchantId)) {
            if (card.optBoolean("isCurrent") && card.getString("validTo").compareTo(BankServer.now()) > 0) cards.put(card);
        }
        return cards;
    }

    /** The gift cards sent to "userName" that still hold money. */
    private static BankServer.Reply receivedGiftCards(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("userName").trim())) return BankServer.fail("These gift cards are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject issued : server.findAll("issuedGiftCards", "receiver", user)) {
            if (BankServer.balance(issued).signum() <= 0) continue;
            JSONObject card = server.find("giftCards", "id", issued.getString("giftCardId"));
            JSONObject merchant = server.find("merchants", "businessEntityCode", card.getString("merchantID"));
            JSONObject sender = server.customer(issued.getString("sender"));
            JSONObject row = new JSONObject();
            row.put("giftCardId", card.getString("id"));
            row.put("referenceNumber", issued.getString("referenceNumber"));
            row.put("giftCardFilePath", card.optString("giftCardFilePath"));
            row.put("merchantFilePath", merchant == null ? "" : merchant.optString("filePath"));
            row.put("merchantFileName", merchant == null ? "" : merchant.optString("fileName"));
            row.put("amount", issued.getString("balance"));
            row.put("merchantId", card.getString("merchantID"));
            row.put("giftCardImagePath", card.optString("giftCardImagePath"));
            row.put("validTo", card.getString("validTo"));
            row.put("giftCardWish", issued.optString("wish"));
            row.put("senderName", sender == null ? issued.getString("sender") : sender.optString("firstName") + " " + sender.optString("lastName"));
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    /**
     * Buys gift card giftCardId from the sender's wallet for receiver, with giftCardWish. A number
     * without a wallet is refused with isTemporyCustomer true, unless sent as 5008.
     */
    private static BankServer.Reply buyGiftCard(BankServer server, BankServer.Request request, boolean toTemporary) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        String receiver = request.param("receiver").trim();
        JSONObject card = server.find("giftCards", "id", request.param("giftCardId").trim());
        if (card == null || !card.optBoolean("isCurrent") || card.getString("validTo").compareTo(BankServer.now()) <= 0) {
            return temporary("This gift card is no longer on sale.", false);
        }
        if (receiver.equals(user)) return temporary("You cannot send a gift card to yourself.", false);
        boolean registered = server.customer(receiver) != null;
        if (!registered && !receiver.matches(MOBILE)) return temporary("Please enter a valid mobile number.", false);
        if (!registered && !toTemporary) {
            return temporary(receiver + " does not have a wallet yet. The gift card can be sent to the number by SMS.", true);
        }
        if (registered && toTemporary) return temporary(receiver + " already has a wallet.", false);
        BigDecimal amount = new BigDecimal(card.getString("amount"));
        JSONObject wallet = server.walletOf(user);
        String reference = server.move(wallet, null, amount, toTemporary ? "5008" : "5006",
                "Gift card " + card.getString("giftCardName") + " for " + receiver);
        if (reference == null) return temporary("Your wallet's balance is not enough for this gift card.", false);
        JSONObject issued = new JSONObject();
        issued.put("referenceNumber", reference);
        issued.put("giftCardId", card.getString("id"));
        issued.put("sender", user);
        issued.put("receiver", receiver);
        issued.put("amount", amount.toPlainString());
        issued.put("balance", amount.toPlainString());
        issued.put("wish", request.param("giftCardWish"));
        issued.put("issuedOn", BankServer.now());
        server.list("issuedGiftCards").put(issued);
        String text = "You received a " + card.getString("giftCardName") + " gift card worth " + BankServer.money(amount) + ". Reference " + reference + ".";
        if (registered) {
            HomeApi.notify(server, receiver, user, text);
        } else {
            server.log.add("SMS to " + receiver + ": " + text);
        }
        return BankServer.ok("The " + card.getString("giftCardName") + " gift card was sent to " + receiver + ". Reference " + reference + ".", reference);
    }

    // ---- wallet to wallet --------------------------------------------------------------------

    /**
     * Sends amount from the sender's wallet to receiver's wallet; with isRequestMoney it pays the
     * money request requestMoneyId. A number without a wallet is refused with isTemporyCustomer
     * true, unless sent as 5005, which keeps the money for the number until it gets a wallet.
     */
    private static BankServer.Reply sendMoney(BankServer server, BankServer.Request request, boolean toTemporary) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        String receiver = request.param("receiver").trim();
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return temporary("Please enter a valid amount.", false);
        if (receiver.equals(user)) return temporary("You cannot send money to your own wallet.", false);
        JSONObject moneyRequest = null;
        if ("true".equalsIgnoreCase(request.param("isRequestMoney"))) {
            moneyRequest = server.find("moneyRequests", "requestMoneyID", request.param("requestMoneyId").trim());
            if (moneyRequest == null || !user.equals(moneyRequest.getString("receiverAccountNo"))
                    || !receiver.equals(moneyRequest.getString("requesterAccountNo")) || !"P".equals(moneyRequest.getString("status"))
                    || new BigDecimal(moneyRequest.getString("amount")).compareTo(amount) != 0) {
                return temporary("This money request is no longer open.", false);
            }
        }
        JSONObject to = server.walletOf(receiver);
        if (to == null && !receiver.matches(MOBILE)) return temporary("Please enter a valid wallet number.", false);
        if (to == null && !toTemporary) {
            return temporary(receiver + " does not have a wallet yet. The money can be kept for the number until it has one.", true);
        }
        if (to != null && toTemporary) return temporary(receiver + " already has a wallet.", false);
        if (to == null) to = temporaryWallet(server, receiver);
        String limit = server.setting("WalletLimit");
        if (!limit.isEmpty() && BankServer.balance(to).add(amount).compareTo(new BigDecimal(limit)) > 0) {
            return temporary("This would take the receiver's wallet over its limit.", false);
        }
        String code = toTemporary ? "5005" : "5002";
        String reference = server.move(server.walletOf(user), to, amount, code, "Money sent from " + user + " to " + receiver);
        if (reference == null) return temporary("Your wallet's balance is not enough for this transfer.", false);
        if (moneyRequest != null) {
            moneyRequest.put("status", "S");
            moneyRequest.put("referenceNumber", reference);
        }
        if (toTemporary) {
            server.log.add("SMS to " + receiver + ": " + BankServer.money(amount) + " was sent to you by " + user + ". Open a wallet to receive it.");
        } else {
            HomeApi.notify(server, receiver, user, BankServer.money(amount) + " was sent to your wallet by " + user + ".");
        }
        return BankServer.ok(BankServer.money(amount) + " was sent to " + receiver + ". Reference " + reference + ".", reference);
    }

    private static JSONObject temporaryWallet(BankServer server, String number) throws JSONException {
        JSONObject wallet = server.find("temporaryWallets", "accountNumber", number);
        if (wallet == null) {
            wallet = new JSONObject();
            wallet.put("accountNumber", number);
            wallet.put("balance", "0.00");
            server.list("temporaryWallets").put(wallet);
        }
        return wallet;
    }

    /** A refusal whose data tells the app whether the receiver has no wallet yet. */
    private static BankServer.Reply temporary(String message, boolean noWallet) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("isTemporyCustomer", noWallet ? "true" : "false");
        return BankServer.envelope(BankServer.FAILURE, message, data);
    }

    // ---- money requests ----------------------------------------------------------------------

    /** The sender asks receiver's wallet for amount; it shows in the receiver's pending list. */
    private static BankServer.Reply requestMoney(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        String receiver = request.param("receiver").trim();
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        if (receiver.equals(user)) return BankServer.fail("You cannot request money from your own wallet.");
        JSONObject payer = server.customer(receiver);
        if (payer == null || "agent".equals(payer.optString("type"))) return BankServer.fail(receiver + " is not a customer's wallet.");
        JSONObject requester = server.customer(user);
        JSONArray all = server.list("moneyRequests");
        JSONObject r = new JSONObject();
        r.put("requestMoneyID", String.valueOf(all.length() + 1));
        r.put("requesterName", requester.optString("firstName") + " " + requester.optString("lastName"));
        r.put("requesterAccountNo", user);
        r.put("receiverAccountNo", receiver);
        r.put("amount", amount.toPlainString());
        r.put("description", "Money request from " + user);
        r.put("status", "P");
        r.put("seenByUser", false);
        r.put("createdDate", BankServer.now());
        all.put(r);
        String text = requester.optString("firstName") + " asked you for " + BankServer.money(amount) + ".";
        HomeApi.notify(server, receiver, user, text);
        PushService.send("REQUEST_MONEY", receiver, r.getString("requestMoneyID"), text);
        return BankServer.ok("Your request for " + BankServer.money(amount) + " was sent to " + receiver + ".", r.getString("requestMoneyID"));
    }

    /** The open requests made to the wallet "Sender", as a bare array. */
    private static BankServer.Reply moneyRequests(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("Sender").trim())) return BankServer.fail("These requests are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject r : server.findAll("moneyRequests", "receiverAccountNo", user)) {
            if (!"P".equals(r.getString("status"))) continue;
            JSONObject row = new JSONObject(r.toString());
            row.put("status", 0);
            row.put("receiverID", customerId(server, user));
            rows.put(row);
            r.put("seenByUser", true);
        }
        return BankServer.bare(rows);
    }

    private static BankServer.Reply rejectRequest(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject r = server.find("moneyRequests", "requestMoneyID", request.param("requestMoneyID").trim());
        if (r == null || !user.equals(r.getString("receiverAccountNo")) || !"P".equals(r.getString("status"))) {
            return BankServer.envelope(BankServer.FAILURE, "This money request is no longer open.", new JSONObject());
        }
        r.put("status", "R");
        HomeApi.notify(server, r.getString("requesterAccountNo"), user, user + " declined your request for " + BankServer.money(new BigDecimal(r.getString("amount"))) + ".");
        return BankServer.ok("The request was declined.", "");
    }

    // ---- merchants' purchases ----------------------------------------------------------------

    /**
     * A merchant (an agent) asks customer "receiver" to pay amount: the customer approves a
     * regular purchase (3000), while a gift card redeem (3002, gift card reference RefNo) waits
     * for the customer's PIN. The data is the reference both steps use.
     */
    private static BankServer.Reply purchase(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        if (!"agent".equals(server.customer(user).optString("type"))) return BankServer.fail("Only merchants can take payments.");
        String receiver = request.param("receiver").trim();
        JSONObject customer = server.customer(receiver);
        if (customer == null || "agent".equals(customer.optString("type"))) return BankServer.fail(receiver + " is not a customer's wallet.");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        JSONObject p = new JSONObject();
        if ("3002".equals(code)) {
            JSONObject issued = server.find("issuedGiftCards", "referenceNumber", request.param("RefNo").trim());
            JSONObject card = issued == null ? null : server.find("giftCards", "id", issued.getString("giftCardId"));
            if (card == null || !receiver.equals(issued.getString("receiver"))) return BankServer.fail("No gift card of " + receiver + " has this reference.");
            if (!user.equals(card.optString("merchantWallet"))) return BankServer.fail("This gift card is not for your shop.");
            if (BankServer.balance(issued).compareTo(amount) < 0) return BankServer.fail("The gift card holds only " + BankServer.money(BankServer.balance(issued)) + ".");
            p.put("giftCardReference", issued.getString("referenceNumber"));
        }
        p.put("transactionReferenceNo", server.nextReference());
        p.put("typeCode", code);
        p.put("senderAccountNumber", user);
        p.put("receiverAccountNumber", receiver);
        p.put("transactionAmount", amount.toPlainString());
        p.put("billNo", request.param("BillNo"));
        p.put("merchantReferenceNo", request.param("RefNo"));
        p.put("createdDate", BankServer.now());
        p.put("status", "P");
        p.put("attempts", 0);
        server.list("purchaseRequests").put(p);
        if ("3000".equals(code)) {
            String text = server.customer(user).optString("firstName") + " asks you to pay " + BankServer.money(amount)
                    + ". Trace number " + p.getString("transactionReferenceNo") + ".";
            HomeApi.notify(server, receiver, user, text);
            PushService.send("PURCHASE", receiver, p.getString("transactionReferenceNo"), text);
            return BankServer.ok("The purchase was sent to " + receiver + " for approval.", p.getString("transactionReferenceNo"));
        }
        return BankServer.ok("Please ask the customer to enter the PIN to redeem " + BankServer.money(amount) + " from the gift card.",
                p.getString("transactionReferenceNo"));
    }

    /** How the merchant's purchase "traceNumber" to customer "accountNo" stands. */
    private static BankServer.Reply purchaseStatus(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject p = server.find("purchaseRequests", "transactionReferenceNo", request.param("traceNumber").trim());
        if (p == null || !user.equals(p.getString("senderAccountNumber")) || !p.getString("receiverAccountNumber").equals(request.param("accountNo").trim())) {
            return BankServer.fail("No purchase of yours has this trace number.");
        }
        String amount = BankServer.money(new BigDecimal(p.getString("transactionAmount")));
        switch (p.getString("status")) {
            case "S":
                return BankServer.ok("The customer paid " + amount + ". Reference " + p.optString("referenceNumber") + ".", "S");
            case "C":
                return BankServer.ok("The purchase of " + amount + " was cancelled.", "C");
            default:
                return BankServer.ok("The customer has not approved the purchase of " + amount + " yet.", "P");
        }
    }

    /** The merchant's ("sender") purchases or gift card redeems that wait, as a bare array. */
    private static BankServer.Reply pendingPurchases(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("sender").trim())) return BankServer.fail("These purchases are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject p : server.findAll("purchaseRequests", "senderAccountNumber", user)) {
            if (!code.equals(p.getString("typeCode")) || !"P".equals(p.getString("status"))) continue;
            JSONObject row = new JSONObject();
            for (String key : new String[] {"transactionReferenceNo", "receiverAccountNumber", "senderAccountNumber", "billNo",
                    "createdDate", "merchantReferenceNo", "transactionAmount"}) {
                row.put(key, p.getString(key));
            }
            rows.put(row);
        }
        return BankServer.bare(rows);
    }

    /** The customer ("Sender") pays a waiting purchase "traceNumber" from the wallet or a card. */
    private static BankServer.Reply approvePurchase(BankServer server, BankServer.Request request, String card) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("Sender").trim()) && !user.equals(request.param("sender").trim())) {
            return BankServer.fail("This transaction is not yours.");
        }
        JSONObject p = server.find("purchaseRequests", "transactionReferenceNo", request.param("traceNumber").trim());
        if (p == null || !"3000".equals(p.getString("typeCode")) || !user.equals(p.getString("receiverAccountNumber")) || !"P".equals(p.getString("status"))) {
            return BankServer.fail("This purchase is no longer waiting for you.");
        }
        JSONObject from = server.walletOf(user);
        if (card != null) {
            if (BalanceApi.registered(server, user, card) == null) return BankServer.fail("Please choose one of your credit cards.");
            from = null;
        }
        BankServer.Reply reply = completePurchase(server, p, from, card == null ? "3001" : "3100");
        if ("S".equals(p.getString("status"))) {
            // The merchant's screen waits for this answer.
            PushService.send("PURCHASE_ANSWER", p.getString("senderAccountNumber"), p.getString("transactionReferenceNo"), user
                    + " approved the purchase of " + BankServer.money(new BigDecimal(p.getString("transactionAmount"))) + ". Reference "
                    + p.getString("referenceNumber") + ".");
        }
        return reply;
    }

    /** The merchant enters the customer's PIN for a waiting purchase or gift card redeem "refNo". */
    private static BankServer.Reply confirmWithPin(BankServer server, BankServer.Request request, boolean giftCard) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject p = server.find("purchaseRequests", "transactionReferenceNo", request.param("refNo").trim());
        if (p == null || !user.equals(p.getString("senderAccountNumber")) || !"P".equals(p.getString("status"))
                || (giftCard && !"3002".equals(p.getString("typeCode")))) {
            return BankServer.fail("This purchase is no longer waiting.");
        }
        if (giftCard && new BigDecimal(request.param("amount").trim().isEmpty() ? "0" : request.param("amount").trim())
                .compareTo(new BigDecimal(p.getString("transactionAmount"))) != 0) {
            return BankServer.fail("The amount does not match the purchase.");
        }
        JSONObject customer = server.customer(p.getString("receiverAccountNumber"));
        if (!customer.getString("pin").equals(request.param("pin").trim())) {
            int attempts = p.getInt("attempts") + 1;
            p.put("attempts", attempts);
            if (attempts >= 3) {
                p.put("status", "C");
                return BankServer.fail("The PIN was wrong too many times. The purchase has been cancelled.");
            }
            return BankServer.fail("The customer's PIN is incorrect.");
        }
        if ("3002".equals(p.getString("typeCode"))) {
            JSONObject issued = server.find("issuedGiftCards", "referenceNumber", p.getString("giftCardReference"));
            BigDecimal amount = new BigDecimal(p.getString("transactionAmount"));
            if (BankServer.balance(issued).compareTo(amount) < 0) return BankServer.fail("The gift card holds only " + BankServer.money(BankServer.balance(issued)) + ".");
            issued.put("balance", BankServer.balance(issued).subtract(amount).toPlainString());
            return completePurchase(server, p, null, "3002");
        }
        return completePurchase(server, p, server.walletOf(customer.getString("walletNo")), "3001");
    }

    /** Pays the merchant's wallet from the customer's wallet (or from a card or gift card: null). */
    private static BankServer.Reply completePurchase(BankServer server, JSONObject p, JSONObject from, String code) throws JSONException {
        BigDecimal amount = new BigDecimal(p.getString("transactionAmount"));
        String merchant = p.getString("senderAccountNumber");
        String customer = p.getString("receiverAccountNumber");
        String reference = server.move(from, server.walletOf(merchant), amount, code, "Purchase at " + merchant + " by " + customer);
        if (reference == null) return BankServer.fail("The customer's wallet balance is not enough for this purchase.");
        p.put("status", "S");
        p.put("referenceNumber", reference);
        HomeApi.notify(server, merchant, customer, customer + " paid " + BankServer.money(amount) + ". Reference " + reference + ".");
        return BankServer.ok(BankServer.money(amount) + " was paid to " + server.customer(merchant).optString("firstName") + " "
                + server.customer(merchant).optString("lastName") + ". Reference " + reference + ".", reference);
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** The customer's place in the bank's list of customers, from 1: the id the app shows. */
    private static int customerId(BankServer server, String walletNo) throws JSONException {
        JSONArray customers = server.list("customers");
        for (int i = 0; i < customers.length(); i++) {
            if (walletNo.equals(customers.getJSONObject(i).getString("walletNo"))) return i + 1;
        }
        return 0;
    }

    private static String firstOf(BankServer.Request request, String... names) throws JSONException {
        for (String name : names) {
            String value = request.param(name).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /** The number pattern of a biller's type, from the setting "TYPE:pattern#TYPE:pattern...", or "". */
    private static String numberPattern(BankServer server, String type) throws JSONException {
        for (String part : server.setting("Android_DialogNoRegex").split("#")) {
            int colon = part.indexOf(':');
            if (colon > 0 && part.substring(0, colon).equals(type)) return part.substring(colon + 1);
        }
        return "";
    }
}

/*
 * Part of the bank-server stand-in (see BankServer): balances by product (the wallet balance is
 * HomeApi's), transaction history, receipts, credit cards and the wallet's funding accounts.
 *
 * State it reads and keeps, besides "customers", "accounts" and "transactions": "fixedDeposits"
 * and "loans" (by "owner"); "issuedCards", the bank's credit cards with their statements and card
 * transactions (a transaction with a "statementId" is billed in that statement, one with a
 * settlement date and no statement is unbilled, one without a settlement date is pending);
 * "creditCards", the cards registered to a wallet ("isActive" false once removed);
 * "cardRegistrations", registrations that wait for their one-time PIN; "ownBank" (the bank's name
 * on receipts); "cardVerification" (the merchant and terminal ids of a card check). An account is
 * a funding source of its owner's wallet unless its "fundingSource" is false.
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class BalanceApi {
    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    private BalanceApi() {
    }

    static void register(BankServer server) {
        server.route("api/BalanceInquiry/GetAllBalances", r -> allBalances(server, r));
        server.route("api/BalanceInquiry/GetLastFiveTransactionByAccountNoV1", r -> lastFive(server, r));
        server.route("api/Transactions/GetTransactionHistoryByAccountNo", r -> history(server, r));
        server.route("api/ReceiptsEnablement/GetRecieptDetails", r -> receipt(server, r));
        server.route("api/CreditCard/CardInquiryRequest", r -> cards(server, r));
        server.route("api/CreditCard/CardDetailRequest", r -> cardDetails(server, r));
        server.route("api/CreditCard/CardTokenDeleteRequest", r -> deleteCard(server, r));
        server.route("api/CreditCard/CreditCardRegistration", r -> registerCard(server, r));
        server.route("api/CreditCard/VerifyCreditCardRegistrationMessage", r -> verifyCard(server, r));
        server.route("api/CreditCard/GetCreditCardTransactionHistory", r -> cardTransactions(server, r));
        server.route("api/CreditCard/PostedTransactionsByStatementId", r -> statement(server, r));
        server.route("api/FundingSourceMaintenance/GetAllAccounts", r -> fundingAccounts(server, r));
        server.route("api/FundingSourceMaintenance/ManageFundingSources", r -> manageFunding(server, r));
    }

    // ---- balances ----------------------------------------------------------------------------

    private static BankServer.Reply allBalances(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("walletNo").trim())) {
            return BankServer.fail("This wallet is not yours.");
        }
        JSONArray casa = new JSONArray();
        Map<String, BigDecimal[]> savings = new LinkedHashMap<>();
        Map<String, BigDecimal[]> current = new LinkedHashMap<>();
        for (JSONObject account : server.casaOf(user)) {
            JSONObject a = new JSONObject();
            a.put("accountNo", account.getString("accountNumber"));
            a.put("accountType", account.optString("name"));
            a.put("balance", account.getString("balance"));
            a.put("currency", account.optString("currency", "LKR"));
            casa.put(a);
            add("SAVINGS".equals(account.getString("type")) ? savings : current,
                    account.optString("currency", "LKR"), BankServer.balance(account));
        }
        JSONArray fds = new JSONArray();
        Map<String, BigDecimal[]> fdTotals = new LinkedHashMap<>();
        for (JSONObject fd : server.findAll("fixedDeposits", "owner", user)) {
            Calendar maturity = day(fd.getString("startDate"));
            maturity.add(Calendar.MONTH, fd.getInt("tenureMonths"));
            JSONObject f = new JSONObject();
            f.put("accountNo", fd.getString("accountNumber"));
            f.put("fdAmount", fd.getString("amount"));
            f.put("currency", fd.optString("currency", "LKR"));
            f.put("interestRate", fd.getString("interestRate"));
            f.put("maturityDate", format(maturity.getTime(), DATE_TIME));
            f.put("tenure", fd.getInt("tenureMonths") + " Months");
            fds.put(f);
            add(fdTotals, fd.optString("currency", "LKR"), new BigDecimal(fd.getString("amount")));
        }
        JSONArray loans = new JSONArray();
        Map<String, BigDecimal[]> loanTotals = new LinkedHashMap<>();
        for (JSONObject loan : server.findAll("loans", "owner", user)) {
            loans.put(loan(loan));
            add(loanTotals, loan.optString("currency", "LKR"), new BigDecimal(loan.getString("outstanding")));
        }

        JSONObject casaSummary = new JSONObject();
        casaSummary.put("currentAccounts", summary(current, "Current"));
        casaSummary.put("savingAccounts", summary(savings, "Savings"));
        JSONObject detail = new JSONObject();
        detail.put("casaSummaryModel", casaSummary);
        detail.put("loanSummaryModel", summary(loanTotals, "Loans"));
        detail.put("fdSummaryModel", summary(fdTotals, "Fixed Deposits"));
        detail.put("caSaAccountInformation", casa);
        detail.put("fdAccountInfomations", fds);
        detail.put("loanInformation", loans);
        JSONObject flags = new JSONObject();
        flags.put("isCasaEnabled", casa.length() > 0);
        flags.put("isFdEnabled", fds.length() > 0);
        flags.put("isLoanEnabled", loans.length() > 0);
        JSONObject data = new JSONObject();
        data.put("balanceFlags", flags);
        data.put("balanceDetailModel", detail);
        return BankServer.ok(data);
    }

    /** A loan as the app lists it; the next due date is the next monthly date of its start. */
    private static JSONObject loan(JSONObject loan) throws JSONException {
        Calendar today = Calendar.getInstance();
        Calendar due = day(loan.getString("startDate"));
        while (!due.after(today)) due.add(Calendar.MONTH, 1);
        Calendar end = day(loan.getString("endDate"));
        if (due.after(end)) due = end;
        String overdueSince = loan.optString("overdueSince");
        long overdueDays = overdueSince.isEmpty() ? 0
                : (today.getTimeInMillis() - day(overdueSince).getTimeInMillis()) / (24L * 60 * 60 * 1000);
        JSONObject l = new JSONObject();
        l.put("loanNumber", loan.getString("loanNumber"));
        l.put("productName", loan.getString("productName"));
        l.put("outstandingAmount", loan.getString("outstanding"));
        l.put("currency", loan.optString("currency", "LKR"));
        l.put("loanAmount", loan.getString("loanAmount"));
        l.put("dueAmount", loan.getString("installment"));
        l.put("startDate", format(day(loan.getString("startDate")).getTime(), DATE_TIME));
        l.put("endDate", format(end.getTime(), DATE_TIME));
        l.put("nextDueDateV2", format(due.getTime(), DATE_TIME));
        l.put("overDueDays", String.valueOf(overdueDays));
        return l;
    }

    private static void add(Map<String, BigDecimal[]> totals, String currency, BigDecimal amount) {
        BigDecimal[] t = totals.get(currency);
        if (t == null) totals.put(currency, t = new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
        t[0] = t[0].add(BigDecimal.ONE);
        t[1] = t[1].add(amount);
    }

    private static JSONArray summary(Map<String, BigDecimal[]> totals, String type) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, BigDecimal[]> e : totals.entrySet()) {
            JSONObject row = new JSONObject();
            row.put("accountCount", e.getValue()[0].toPlainString());
            row.put("accountType", type);
            row.put("total", e.getValue()[1].setScale(2, RoundingMode.HALF_UP).toPlainString());
            row.put("currencyType", e.getKey());
            rows.put(row);
        }
        return rows;
    }

    private static BankServer.Reply lastFive(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject account = server.account(request.param("fundingSourceAccountNumber").trim());
        if (account == null || !user.equals(account.getString("owner"))) {
            return BankServer.fail("This account is not yours.");
        }
        JSONArray rows = new JSONArray();
        List<JSONObject> txns = server.findAll("transactions", "accountNumber", account.getString("accountNumber"));
        for (int i = txns.size() - 1; i >= 0 && rows.length() < 5; i--) {
            JSONObject t = txns.get(i);
            BigDecimal amount = new BigDecimal(t.getString("amount"));
            JSONObject row = new JSONObject();
            row.put("transactionDate", t.getString("date"));
            row.put("description", t.getString("description"));
            row.put("balance", amount.abs().toPlainString());
            row.put("crDr", amount.signum() < 0 ? "D" : "C");
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    // ---- history and receipts ----------------------------------------------------------------

    /**
     * The customer's transactions on any of their accounts, one row per reference, newest first.
     * The range is in minutes, as the app picks it: the "to" minute is included whole.
     */
    private static BankServer.Reply history(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("accountNo").trim())) {
            return BankServer.fail("You can only view the history of your own wallet.");
        }
        Date from = BankServer.parse(request.param("fromDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        Date to = BankServer.parse(request.param("toDate"), "yyyy-MM-dd HH:mm:ss.SSS");
        if (from == null || to == null) {
            return BankServer.fail("Please choose the dates to show.");
        }
        if (from.after(to)) {
            return BankServer.fail("The start date must be before the end date.");
        }
        Date end = new Date(to.getTime() + 60 * 1000);
        Map<String, List<JSONObject>> byReference = new LinkedHashMap<>();
        JSONArray all = server.list("transactions");
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject t = all.getJSONObject(i);
            JSONObject account = server.account(t.getString("accountNumber"));
            Date date = BankServer.parse(t.getString("date"), DATE_TIME);
            if (account == null || !user.equals(account.getString("owner")) || date == null
                    || date.before(from) || !date.before(end)) {
                continue;
            }
            List<JSONObject> rows = byReference.get(t.getString("referenceNumber"));
            if (rows == null) byReference.put(t.getString("referenceNumber"), rows = new ArrayList<>());
            rows.add(t);
        }
        JSONArray rows = new JSONArray();
        for (List<JSONObject> sides : byReference.values()) {
            JSONObject t = sides.get(0);
            for (JSONObject side : sides) {
                if (side.getString("amount").startsWith("-")) t = side;
            }
            JSONObject row = new JSONObject();
            row.put("refNo", t.getString("referenceNumber"));
            row.put("typeCode", t.getString("transactionTypeCode"));
            row.put("parentTransactionTypeCode", t.optString("parentTransactionTypeCode"));
            row.put("responseDescription", t.getString("description"));
            row.put("sourceAccount", sender(server, t.getString("referenceNumber"), t));
            row.put("createdDate", t.getString("date"));
            row.put("amount", new BigDecimal(t.getString("amount")).abs().toPlainString());
            row.put("fee", t.optString("fee", "0.00"));
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    /** The account the money left, else the account of the given side. */
    private static String sender(BankServer server, String reference, JSONObject side) throws JSONException {
        for (JSONObject t : server.findAll("transactions", "referenceNumber", reference)) {
            if (t.getString("amount").startsWith("-")) return t.getString("accountNumber");
        }
        return side.getString("accountNumber");
    }

    /**
     * The receipt of one reference, for a customer on either side of it. A side that left the
     * bank is described by the fields its transaction was recorded with ("receiver",
     * "receiverName", "receiverBankName", "remark").
     */
    private static BankServer.Reply receipt(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        String reference = request.param("refNo").trim();
        JSONObject debit = null, credit = null;
        boolean mine = false;
        for (JSONObject t : server.findAll("transactions", "referenceNumber", reference)) {
            if (t.getString("amount").startsWith("-")) debit = t;
            else credit = t;
            JSONObject account = server.account(t.getString("accountNumber"));
            mine |= account != null && user.equals(account.getString("owner"));
        }
        if (!mine) {
            return BankServer.fail("No receipt was found for this reference.");
        }
        JSONObject main = debit != null ? debit : credit;
        String bank = ownBank(server);
        JSONObject data = new JSONObject();
        data.put("transactionReferenceNumber", reference);
        data.put("concatCyberReferenceNumber", main.optString("cyberReference", reference));
        data.put("esbTransactionTypeCode", main.getString("transactionTypeCode"));
        data.put("createdDate", main.getString("date"));
        data.put("amount", new BigDecimal(main.getString("amount")).abs().toPlainString());
        data.put("isSuccess", true);
        data.put("remark", main.optString("remark", main.getString("description")));
        data.put("sender", debit != null ? debit.getString("accountNumber") : main.optString("sender"));
        data.put("senderFirstName", debit != null ? server.holder(server.account(debit.getString("accountNumber"))) : main.optString("senderName"));
        data.put("senderBankName", debit != null ? bank : main.optString("senderBankName"));
        data.put("senderBankLogo", "");
        data.put("receiver", credit != null ? credit.getString("accountNumber") : main.optString("receiver"));
        data.put("receiverName", credit != null ? server.holder(server.account(credit.getString("accountNumber"))) : main.optString("receiverName"));
        data.put("receiverProviderName", credit != null ? bank : main.optString("receiverBankName"));
        data.put("receiverProviderLogo", "");
        return BankServer.ok(data);
    }

    private static String ownBank(BankServer server) {
        JSONObject bank = server.data.optJSONObject("ownBank");
        return bank == null ? "" : bank.optString("name");
    }

    // ---- credit cards ------------------------------------------------------------------------

    private static BankServer.Reply cards(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("walletNo").trim())) {
            return BankServer.fail("This wallet is not yours.");
        }
        JSONArray rows = new JSONArray();
        for (JSONObject card : server.findAll("creditCards", "walletNo", user)) {
            JSONObject issued = server.find("issuedCards", "cardNumber", card.getString("cardNumber"));
            JSONObject row = new JSONObject();
            row.put("id", card.getString("id"));
            row.put("walletNo", user);
            row.put("cardNumber", mask(card.getString("cardNumber")));
            row.put("identificationNo", card.getString("identificationNo"));
            row.put("token", card.getString("token"));
            row.put("accountId", issued.getString("accountId"));
            row.put("cardCategory", issued.getString("category"));
            row.put("cardProduct", issued.getString("product"));
            row.put("imageUrl", issued.optString("imageUrl"));
            row.put("isActive", card.getBoolean("isActive"));
            row.put("createdDate", card.getString("createdDate"));
            row.put("modifiedDate", card.getString("modifiedDate"));
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    /** The active card of this wallet shown by this (masked) number, or null. */
    static JSONObject registered(BankServer server, String user, String shownNumber) throws JSONException {
        for (JSONObject card : server.findAll("creditCards", "walletNo", user)) {
            if (card.getBoolean("isActive") && mask(card.getString("cardNumber")).equals(shownNumber.trim())) return card;
        }
        return null;
    }

    private static BankServer.Reply cardDetails(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject card = user.equals(request.param("walletNo").trim()) ? registered(server, user, request.param("cardNumber")) : null;
        if (card == null) {
            return BankServer.fail("This card is not registered to your wallet.");
        }
        JSONObject issued = server.find("issuedCards", "cardNumber", card.getString("cardNumber"));
        JSONArray statements = issued.getJSONArray("statements");
        BigDecimal billed = BigDecimal.ZERO, unbilled = BigDecimal.ZERO, pending = BigDecimal.ZERO, paid = BigDecimal.ZERO;
        for (int i = 0; i < statements.length(); i++) {
            billed = billed.add(net(issued, statements.getJSONObject(i).getString("statementId")));
        }
        JSONArray txns = issued.getJSONArray("transactions");
        for (int i = 0; i < txns.length(); i++) {
            JSONObject t = txns.getJSONObject(i);
            if (!t.optString("statementId").isEmpty()) continue;
            BigDecimal amount = signed(t);
            if (t.optString("settlementDate").isEmpty()) pending = pending.add(amount);
            else unbilled = unbilled.add(amount);
            if (amount.signum() < 0) paid = paid.subtract(amount);
        }
        BigDecimal limit = new BigDecimal(issued.getString("creditLimit"));
        BigDecimal outstanding = billed.add(unbilled);
        JSONObject data = new JSONObject();
        data.put("creditLimit", limit.toPlainString());
        data.put("totalOutstndingBalance", money(outstanding));
        data.put("onlineAvailableCreditBalance", money(limit.subtract(outstanding).subtract(pending)));
        if (statements.length() == 0) {
            data.put("minimumPayment", "N/A");
            data.put("dueDate", "N/A");
        } else {
            JSONObject last = statements.getJSONObject(statements.length() - 1);
            data.put("minimumPayment", money(minimumPayment(billed).subtract(paid).max(BigDecimal.ZERO)));
            data.put("dueDate", last.getString("dueDate"));
        }
        data.put("cashBackAmount", issued.optString("cashBack", "N/A"));
        data.put("cardCategoryCode", issued.getString("categoryCode"));
        data.put("cardStatusCode", issued.getString("statusCode"));
        data.put("cardStatusDiscription", issued.getString("status"));
        return BankServer.ok(data);
    }

    private static BankServer.Reply deleteCard(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject card = user.equals(request.param("walletNo").trim()) ? registered(server, user, request.param("cardNumber")) : null;
        if (card == null || !card.getString("identificationNo").equals(request.param("identificationNo"))) {
            return BankServer.fail("This card is not registered to your wallet.");
        }
        card.put("isActive", false);
        card.put("modifiedDate", BankServer.now());
        return BankServer.ok("The card " + mask(card.getString("cardNumber")) + " has been removed from your wallet.", "");
    }

    /**
     * Checks the card against the bank's cards (number, CVV, expiry as YYMM, not expired, issued
     * to this customer, not registered yet) and sends a one-time PIN to the customer's mobile.
     */
    private static BankServer.Reply registerCard(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        String number = request.param("cardNumber").trim();
        String cvv = request.param("cvv").trim();
        String expiry = request.param("expDate").trim();
        if (!number.matches("\\d{16}") || !cvv.matches("\\d{3}") || !expiry.matches("\\d{4}")) {
            return BankServer.fail("Please enter the card number, expiry date and CVV as shown on the card.");
        }
        JSONObject issued = server.find("issuedCards", "cardNumber", number);
        if (issued == null || !issued.getString("cvv").equals(cvv) || !issued.getString("expiry").equals(expiry)) {
            return BankServer.fail("The card details you entered are incorrect.");
        }
        if (expiry.compareTo(format(new Date(), "yyMM")) < 0) {
            return BankServer.fail("This card has expired.");
        }
        JSONObject customer = server.customer(user);
        if (!issued.getString("nic").equalsIgnoreCase(customer.optString("nic"))) {
            return BankServer.fail("This card is not issued to you.");
        }
        if (registered(server, user, mask(number)) != null) {
            return BankServer.fail("This card is already registered to your wallet.");
        }
        JSONObject registration = new JSONObject();
        registration.put("identificationNo", "CR" + server.nextReference().substring(3));
        registration.put("walletNo", user);
        registration.put("cardNumber", number);
        registration.put("otp", server.issueOtp("creditcard", customer.getString("mobileNo")));
        registration.put("attempts", 0);
        server.list("cardRegistrations").put(registration);
        JSONObject check = server.data.optJSONObject("cardVerification");
        JSONObject data = new JSONObject();
        data.put("cardNumber", number);
        data.put("cvv", cvv);
        data.put("expDate", expiry);
        data.put("mid", check == null ? "" : check.optString("mid"));
        data.put("tid", check == null ? "" : check.optString("tid"));
        data.put("identificationNo", registration.getString("identificationNo"));
        String mobile = customer.getString("mobileNo");
        return BankServer.ok("A one-time PIN has been sent to your mobile number ending "
                + mobile.substring(Math.max(0, mobile.length() - 4)) + ".", data);
    }

    private static BankServer.Reply verifyCard(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject registration = server.find("cardRegistrations", "identificationNo", request.param("identificationNo").trim());
        if (registration == null || !user.equals(registration.getString("walletNo"))
                || !user.equals(request.param("walletNo").trim())
                || !registration.getString("cardNumber").equals(request.param("cardNumber").trim())) {
            return BankServer.fail("This card registration has expired. Please add the card again.");
        }
        if (!registration.getString("otp").equals(request.param("oneTimePassword").trim())) {
            int attempts = registration.getInt("attempts") + 1;
            registration.put("attempts", attempts);
            if (attempts >= 3) {
                server.remove("cardRegistrations", registration);
                return BankServer.fail("Too many incorrect one-time PINs. Please add the card again.");
            }
            return BankServer.fail("The one-time PIN is incorrect.");
        }
        server.remove("cardRegistrations", registration);
        JSONObject card = new JSONObject();
        card.put("id", String.valueOf(server.nextId("creditCards")));
        card.put("walletNo", user);
        card.put("cardNumber", registration.getString("cardNumber"));
        card.put("identificationNo", registration.getString("identificationNo"));
        card.put("token", UUID.randomUUID().toString().replace("-", ""));
        card.put("isActive", true);
        card.put("createdDate", BankServer.now());
        card.put("modifiedDate", BankServer.now());
        server.list("creditCards").put(card);
        return BankServer.ok("Your card " + mask(card.getString("cardNumber")) + " has been added to your wallet.", "");
    }

    /**
     * Pending and unbilled transactions of the card, and its latest statements (transactionCount
     * of them from startPosition, newest first) for the statement picker.
     */
    private static BankServer.Reply cardTransactions(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject card = user.equals(request.param("walletNo").trim()) ? registered(server, user, request.param("cardNumber")) : null;
        if (card == null) {
            return BankServer.fail("This card is not registered to your wallet.");
        }
        JSONObject issued = server.find("issuedCards", "cardNumber", card.getString("cardNumber"));
        JSONArray pending = new JSONArray(), unbilled = new JSONArray();
        JSONArray txns = issued.getJSONArray("transactions");
        for (int i = 0; i < txns.length(); i++) {
            JSONObject t = txns.getJSONObject(i);
            if (!t.optString("statementId").isEmpty()) continue;
            (t.optString("settlementDate").isEmpty() ? pending : unbilled).put(cardTxn(issued, t));
        }
        JSONArray statements = issued.getJSONArray("statements");
        int start = Integer.parseInt(request.param("startPosition").isEmpty() ? "0" : request.param("startPosition"));
        int count = Integer.parseInt(request.param("transactionCount").isEmpty() ? "3" : request.param("transactionCount"));
        JSONArray posted = new JSONArray();
        for (int i = statements.length() - 1 - start; i >= 0 && posted.length() < count; i--) {
            JSONObject s = statements.getJSONObject(i);
            JSONObject row = new JSONObject();
            row.put("statementId", s.getString("statementId"));
            row.put("endDate", s.getString("endDate"));
            posted.put(row);
        }
        JSONObject data = new JSONObject();
        data.put("pendingTransactions", new JSONObject().put("content", new JSONObject().put("txnList", pending)));
        data.put("unbilledTransactions", new JSONObject().put("content", new JSONObject().put("cardList",
                new JSONArray().put(cardList(issued, unbilled)))));
        data.put("postedTransactions", new JSONObject().put("content", posted));
        return BankServer.ok(data);
    }

    private static BankServer.Reply statement(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        String id = request.param("statementId").trim();
        if (user.equals(request.param("walletNo").trim())) {
            for (JSONObject card : server.findAll("creditCards", "walletNo", user)) {
                if (!card.getBoolean("isActive")) continue;
                JSONObject issued = server.find("issuedCards", "cardNumber", card.getString("cardNumber"));
                JSONArray statements = issued.getJSONArray("statements");
                BigDecimal opening = BigDecimal.ZERO;
                for (int i = 0; i < statements.length(); i++) {
                    JSONObject s = statements.getJSONObject(i);
                    BigDecimal closing = opening.add(net(issued, s.getString("statementId")));
                    if (s.getString("statementId").equals(id)) {
                        JSONArray txns = new JSONArray();
                        JSONArray all = issued.getJSONArray("transactions");
                        for (int j = 0; j < all.length(); j++) {
                            if (id.equals(all.getJSONObject(j).optString("statementId"))) txns.put(cardTxn(issued, all.getJSONObject(j)));
                        }
                        JSONObject content = new JSONObject();
                        content.put("openingBalance", money(opening));
                        content.put("closingBalance", money(closing));
                        content.put("minimumPayment", money(minimumPayment(closing)));
                        content.put("dueDate", s.getString("dueDate"));
                        content.put("cardList", new JSONArray().put(cardList(issued, txns)));
                        return BankServer.ok(new JSONObject().put("content", content));
                    }
                    opening = closing;
                }
            }
        }
        return BankServer.fail("No statement was found.");
    }

    private static JSONObject cardTxn(JSONObject issued, JSONObject t) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("txnDate", t.getString("txnDate"));
        row.put("settlementDate", t.optString("settlementDate"));
        row.put("txnAmount", t.getString("amount"));
        row.put("txnCurrency", issued.optString("currency", "LKR"));
        row.put("txnDescription", t.getString("description"));
        row.put("crdr", t.getString("crdr"));
        return row;
    }

    private static JSONObject cardList(JSONObject issued, JSONArray txns) throws JSONException {
        return new JSONObject().put("cardNumber", mask(issued.getString("cardNumber"))).put("txnList", txns);
    }

    /** What a statement adds to the card's balance: its debits less its credits. */
    private static BigDecimal net(JSONObject issued, String statementId) throws JSONException {
        BigDecimal net = BigDecimal.ZERO;
        JSONArray txns = issued.getJSONArray("transactions");
        for (int i = 0; i < txns.length(); i++) {
            if (statementId.equals(txns.getJSONObject(i).optString("statementId"))) net = net.add(signed(txns.getJSONObject(i)));
        }
        return net;
    }

    private static BigDecimal signed(JSONObject t) throws JSONException {
        BigDecimal amount = new BigDecimal(t.getString("amount"));
        return "CR".equals(t.getString("crdr")) ? amount.negate() : amount;
    }

    /** Five per cent of the balance, at least 500 (or the whole balance when it is smaller). */
    private static BigDecimal minimumPayment(BigDecimal balance) {
        if (balance.signum() <= 0) return BigDecimal.ZERO;
        BigDecimal floor = balance.min(new BigDecimal("500"));
        return balance.multiply(new BigDecimal("0.05")).max(floor);
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String mask(String number) {
        return number.length() < 10 ? number : number.substring(0, 6) + "******" + number.substring(number.length() - 4);
    }

    // ---- funding accounts --------------------------------------------------------------------

    private static BankServer.Reply fundingAccounts(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("MobileNo").trim())) {
            return BankServer.fail("This wallet is not yours.");
        }
        JSONArray available = new JSONArray(), active = new JSONArray();
        for (JSONObject account : server.casaOf(user)) {
            JSONObject a = new JSONObject();
            a.put("fundingSourceAccountNo", account.getString("accountNumber"));
            a.put("fsbAccountType", "SAVINGS".equals(account.getString("type")) ? "S" : "C");
            a.put("fsbAccountID", account.getString("accountNumber"));
            a.put("fsbAccountCategory", "CASA");
            a.put("branchCode", account.optString("branchCode"));
            a.put("accountCASAStatus", account.optString("status", "ACTIVE"));
            (account.optBoolean("fundingSource", true) ? active : available).put(a);
        }
        JSONObject data = new JSONObject();
        data.put("bankAccounts", available);
        data.put("fundingSources", active);
        return BankServer.ok(data);
    }

    /** Makes exactly the listed accounts, which must be the customer's own, the wallet's funding sources. */
    private static BankServer.Reply manageFunding(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONObject body = request.json();
        if (!user.equals(body.optString("MobileNo").trim())) {
            return BankServer.fail("This wallet is not yours.");
        }
        JSONArray sources = body.optJSONArray("fundingSources");
        List<String> chosen = new ArrayList<>();
        for (int i = 0; sources != null && i < sources.length(); i++) {
            String number = sources.getJSONObject(i).optString("fundingSourceAccountNo");
            JSONObject account = server.account(number);
            if (account == null || !user.equals(account.getString("owner")) || "WALLET".equals(account.getString("type"))) {
                return BankServer.fail("The account " + number + " can't fund your wallet.");
            }
            chosen.add(number);
        }
        for (JSONObject account : server.casaOf(user)) {
            account.put("fundingSource", chosen.contains(account.getString("accountNumber")));
        }
        return BankServer.ok("Your funding accounts have been saved.", "");
    }

    // ---- helpers -----------------------------------------------------------------------------

    private static Calendar day(String yyyyMmDd) {
        Calendar c = Calendar.getInstance();
        c.setTime(BankServer.parse(yyyyMmDd.substring(0, 10), "yyyy-MM-dd"));
        return c;
    }

    private static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}

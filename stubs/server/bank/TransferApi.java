/*
 * Part of the bank-server stand-in (see BankServer): transfers between own accounts (5007), to
 * another account of the bank (5009) and to other banks through CEFT (5010, 5011 to the tax
 * authority's account, and 5012 to a card of one of the "ceftCardBanks") with a one-time PIN, between the wallet and its accounts (top up 1001,
 * return 5001, for customers and agents alike), agents' cash top-ups (1002 / 1006) and cash
 * withdrawals confirmed by the customer's PIN (2002 / 2006), the accounts these screens offer, and
 * the favourites a finished transaction can be saved as.
 *
 * State it reads and keeps, besides "customers", "accounts" and "transactions":
 * "transferLimits" ({typeCode, transactionMinAmount, transactionMaxAmount,
 * dailyTransactionMaxLimit}: what one wallet may send of that type at once and in a day);
 * "ceftBanks" ({id, code, name, description, isActive}); the "appSettings" CeftCharge, CeftOTP,
 * IRDBankCode, IRDAccountNo and WalletLimit; "pendingTransfers" (CEFT transfers that wait for
 * their one-time PIN); "cashWithdrawals" (agents' withdrawals, status P until the customer's PIN
 * confirms them (S) or too many wrong PINs cancel them (C)); "favourites" ({id, owner, nickname,
 * refNo, typeCode, ...} as the favourite list shows them).
 */
package bank;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

final class TransferApi {
    /** How long a CEFT one-time PIN stays valid: the app's two-minute countdown. */
    private static final long OTP_MILLIS = 120000;

    private TransferApi() {
    }

    static void register(BankServer server) {
        server.route("api/BalanceInquiry/GetFundingSources", r -> fundingSources(server, r));
        server.route("api/BalanceInquiry/GetFundingSourcesCaSaToCaSa", r -> ownAccounts(server, r));
        server.route("api/Customer/FundTransferReceiverVerification", r -> verifyReceiver(server, r));
        server.route("api/Ceft/GetCeftAllowedBanks", r -> BankServer.ok(activeBanks(server)));
        server.route("api/Ceft/GetCeftTransactionLimit", r -> ceftLimits(server, r));
        server.route("api/Ceft/RegenerateOTP", r -> regenerateOtp(server, r));
        server.route("api/AddToFavourite/AddToFavourite", r -> addFavourite(server, r));
        server.route("api/AddToFavourite/AddToFavouriteV1", r -> addFavourite(server, r));
        server.route("api/AddToFavourite/GetFavouriteListV1", r -> favourites(server, r));
        server.route("api/AddToFavourite/RemoveFromFavourite", r -> removeFavourite(server, r));
        server.route("api/CashWithdrawal/GetAllCashWithdrawalsByMerchant", r -> pendingWithdrawals(server, r));
        server.transaction("5007", r -> ownAccountTransfer(server, r));
        server.transaction("5009", r -> withinBankTransfer(server, r));
        server.transaction("1001", r -> walletTopUp(server, r));
        server.transaction("5001", r -> returnToAccount(server, r));
        for (String code : new String[] {"5010", "5011", "5012"}) {
            server.transaction(code, r -> ceftTransfer(server, r, code));
            server.transaction("6000/" + code, r -> confirmCeft(server, r, code));
        }
        for (String code : new String[] {"1002", "1006"}) {
            server.transaction(code, r -> agentTopUp(server, r, code));
        }
        for (String code : new String[] {"2002", "2006"}) {
            server.transaction(code, r -> withdrawal(server, r, code));
            server.transaction("6000/" + code, r -> confirmWithdrawal(server, r, code));
        }
    }

    // ---- accounts ----------------------------------------------------------------------------

    /** The wallet's accounts that may fund its transfers and top-ups: {statusCode, data: [...]}. */
    private static BankServer.Reply fundingSources(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("accountNo").trim())) return BankServer.fail("These accounts are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject account : server.casaOf(user)) {
            if (account.optBoolean("fundingSource", true)) rows.put(row(account));
        }
        return BankServer.ok(rows);
    }

    /** Both sides of a transfer between own accounts: {fromAccountDetails, toAccountDetails}. */
    private static BankServer.Reply ownAccounts(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("accountNo").trim())) return BankServer.fail("These accounts are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject account : server.casaOf(user)) rows.put(row(account));
        JSONObject data = new JSONObject();
        data.put("fromAccountDetails", rows);
        data.put("toAccountDetails", rows);
        return BankServer.ok(data);
    }

    /** An account as the lists of accounts to pay from show it. */
    static JSONObject row(JSONObject account) throws JSONException {
        JSONObject row = new JSONObject();
        row.put("accountNumber", account.getString("accountNumber"));
        row.put("accountType", account.getString("type").substring(0, 1));
        row.put("availableBalanceNew", account.getString("balance"));
        return row;
    }

    // ---- transfers within the bank -----------------------------------------------------------

    private static BankServer.Reply ownAccountTransfer(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject from = server.ownCasa(user, request.param("fundingSourceAccountNumber"));
        JSONObject to = server.ownCasa(user, request.param("fundingSourceReceiverAccountNumber"));
        if (from == null || to == null) return BankServer.fail("Please choose two of your own accounts.");
        if (from == to) return BankServer.fail("Please choose two different accounts.");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, user, "5007", amount);
        if (limit != null) return BankServer.fail(limit);
        String reference = server.move(from, to, amount, "5007", "Transfer from " + number(from) + " to " + number(to));
        if (reference == null) return shortBalance(from);
        return BankServer.ok(BankServer.money(amount) + " was transferred from " + number(from) + " to " + number(to)
                + ". Reference " + reference + ".", reference);
    }

    /** The checks of a transfer to another account of the bank, shared by verify and execute. */
    private static String withinBankError(BankServer server, BankServer.Request request, String user,
                                          JSONObject from, JSONObject to, BigDecimal amount) throws JSONException {
        if (from == null) return "Please choose one of your accounts to transfer from.";
        if (to == null || "WALLET".equals(to.getString("type"))) {
            return "No account of the bank has the number " + request.param("fundingSourceReceiverAccountNumber").trim() + ".";
        }
        if (from == to) return "You cannot transfer to the account you transfer from.";
        if (amount == null) return "Please enter a valid amount.";
        String limit = limitError(server, user, "5009", amount);
        if (limit != null) return limit;
        return BankServer.balance(from).compareTo(amount) < 0 ? shortText(from) : null;
    }

    /** Names the receiver's account holder so the customer can check it before paying. */
    private static BankServer.Reply verifyReceiver(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject from = server.ownCasa(user, request.param("fundingSourceAccountNumber"));
        JSONObject to = server.account(request.param("fundingSourceReceiverAccountNumber").trim());
        BigDecimal amount = BankServer.amount(request);
        String error = withinBankError(server, request, user, from, to, amount);
        if (error != null) return BankServer.fail(error);
        return BankServer.ok("Transfer " + BankServer.money(amount) + " from " + number(from) + " to " + server.holder(to)
                + ", account " + number(to) + "?", "");
    }

    private static BankServer.Reply withinBankTransfer(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject from = server.ownCasa(user, request.param("fundingSourceAccountNumber"));
        JSONObject to = server.account(request.param("fundingSourceReceiverAccountNumber").trim());
        BigDecimal amount = BankServer.amount(request);
        String error = withinBankError(server, request, user, from, to, amount);
        if (error != null) return BankServer.fail(error);
        String reference = server.move(from, to, amount, "5009", "Transfer to " + server.holder(to));
        annotate(server, reference, "remark", request.param("Remark").trim());
        return BankServer.ok(BankServer.money(amount) + " was transferred to " + server.holder(to) + ", account " + number(to)
                + ". Reference " + reference + ".", reference);
    }

    // ---- the wallet and the accounts ---------------------------------------------------------

    /** Tops up the wallet from one of its funding accounts (FundingSourceAccountNumber). */
    private static BankServer.Reply walletTopUp(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject from = server.ownCasa(user, request.param("FundingSourceAccountNumber"));
        if (from == null || !from.optBoolean("fundingSource", true)) return BankServer.fail("Please choose one of your funding accounts.");
        JSONObject wallet = server.walletOf(user);
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, user, "1001", amount);
        if (limit != null) return BankServer.fail(limit);
        String walletLimit = server.setting("WalletLimit");
        if (!walletLimit.isEmpty() && BankServer.balance(wallet).add(amount).compareTo(new BigDecimal(walletLimit)) > 0) {
            return BankServer.fail("This top up would take your wallet over its limit of " + BankServer.money(new BigDecimal(walletLimit)) + ".");
        }
        String reference = server.move(from, wallet, amount, "1001", "Top up from " + number(from));
        if (reference == null) return shortBalance(from);
        return BankServer.ok(BankServer.money(amount) + " was added to your wallet from " + number(from) + ". Reference " + reference + ".", reference);
    }

    /** Moves wallet money back to one of the wallet's accounts (FundingSourceAccountNumber). */
    private static BankServer.Reply returnToAccount(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject to = server.ownCasa(user, request.param("FundingSourceAccountNumber"));
        if (to == null) return BankServer.fail("Please choose one of your accounts.");
        JSONObject wallet = server.walletOf(user);
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, user, "5001", amount);
        if (limit != null) return BankServer.fail(limit);
        String reference = server.move(wallet, to, amount, "5001", "Return to " + number(to));
        if (reference == null) return BankServer.fail("Your wallet's balance is not enough for this transfer.");
        return BankServer.ok(BankServer.money(amount) + " was moved from your wallet to " + number(to) + ". Reference " + reference + ".", reference);
    }

    // ---- transfers to other banks (CEFT) -----------------------------------------------------

    private static JSONArray activeBanks(BankServer server) throws JSONException {
        JSONArray banks = new JSONArray();
        JSONArray all = server.list("ceftBanks");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optBoolean("isActive")) banks.put(all.getJSONObject(i));
        }
        return banks;
    }

    /** The limits of all three kinds of CEFT transfer, whichever TypeCode is asked for. */
    private static BankServer.Reply ceftLimits(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        JSONArray rows = new JSONArray();
        for (String code : new String[] {"5010", "5011", "5012"}) {
            JSONObject limit = server.find("transferLimits", "typeCode", code);
            if (limit != null) rows.put(limit);
        }
        return BankServer.ok(rows);
    }

    /**
     * A new CEFT transfer waits for the one-time PIN sent to the customer's mobile; its reference
     * is the data. A transfer repeated from a favourite ("IsPreviousTransaction") to that
     * favourite's beneficiary goes through at once.
     */
    private static BankServer.Reply ceftTransfer(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject from = server.ownCasa(user, request.param("fundingSourceAccountNumber"));
        if (from == null) return BankServer.fail("Please choose one of your accounts to transfer from.");
        JSONObject bank = server.find("5012".equals(code) ? "ceftCardBanks" : "ceftBanks", "code", request.param("BankCode").trim());
        if (bank == null || !bank.optBoolean("isActive")) return BankServer.fail("Transfers to this bank are not available.");
        String otherAccount = request.param("OtherAccountNumber").trim();
        String name = request.param("BeneficiaryName").trim();
        String remark = request.param("Remark").trim();
        if (otherAccount.isEmpty() || name.isEmpty()) return BankServer.fail("Please enter the beneficiary's account number and name.");
        if (remark.isEmpty()) return BankServer.fail("Please enter a remark.");
        boolean toTaxAuthority = otherAccount.equals(server.setting("IRDAccountNo")) && bank.getString("code").equals(server.setting("IRDBankCode"));
        if ("5011".equals(code) != toTaxAuthority) {
            return BankServer.fail("5011".equals(code) ? "Tax payments go to the tax authority's account only."
                    : "Please pay the tax authority's account as a tax payment.");
        }
        if (toTaxAuthority && !remark.matches("\\d{11}")) return BankServer.fail("Please enter the 11-digit tax reference as the remark.");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, user, code, amount);
        if (limit != null) return BankServer.fail(limit);
        if (BankServer.balance(from).compareTo(amount.add(charge(server))) < 0) return shortBalance(from);

        JSONObject transfer = new JSONObject();
        transfer.put("reference", server.nextReference());
        transfer.put("user", user);
        transfer.put("typeCode", code);
        transfer.put("from", number(from));
        transfer.put("bankCode", bank.getString("code"));
        transfer.put("bankName", bank.getString("name"));
        transfer.put("otherAccount", otherAccount);
        transfer.put("beneficiaryName", name);
        transfer.put("remark", remark);
        transfer.put("amount", amount.toPlainString());
        if ("true".equalsIgnoreCase(request.param("IsPreviousTransaction"))) {
            if (!isFavourite(server, user, code, otherAccount, bank.getString("code"))) {
                return BankServer.fail("This beneficiary is not one of your favourites.");
            }
            return completeCeft(server, transfer);
        }
        String mobile = server.customer(user).getString("mobileNo");
        transfer.put("otp", server.issueOtp("CEFT", mobile));
        transfer.put("issuedAt", System.currentTimeMillis());
        transfer.put("attempts", 0);
        server.list("pendingTransfers").put(transfer);
        return BankServer.ok("A one-time PIN has been sent to " + BankServer.mask(mobile) + ". Enter it to send " + BankServer.money(amount)
                + " to " + name + ".", transfer.getString("reference"));
    }

    /**
     * The one-time PIN of a waiting CEFT transfer. A wrong or expired PIN answers statusCode 3, so
     * the customer can try again or ask for a new one, until CeftOTP wrong PINs cancel the transfer.
     */
    private static BankServer.Reply confirmCeft(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        JSONObject transfer = pendingTransfer(server, user, request.param("refNo").trim());
        if (transfer == null || !code.equals(transfer.getString("typeCode"))) {
            return BankServer.fail("This transfer has expired or has already been completed.");
        }
        if (!transfer.getString("otp").equals(request.param("pin").trim())) {
            int attempts = transfer.getInt("attempts") + 1;
            transfer.put("attempts", attempts);
            String ceftOtp = server.setting("CeftOTP");
            int max = ceftOtp.isEmpty() ? 3 : Integer.parseInt(ceftOtp);
            if (attempts >= max) {
                server.remove("pendingTransfers", transfer);
                return BankServer.fail("Too many incorrect one-time PINs. The transfer has been cancelled.");
            }
            return BankServer.envelope("3", "The one-time PIN is incorrect. " + (max - attempts)
                    + (max - attempts == 1 ? " attempt" : " attempts") + " left.", "");
        }
        if (System.currentTimeMillis() - transfer.getLong("issuedAt") > OTP_MILLIS) {
            return BankServer.envelope("3", "The one-time PIN has expired. Please ask for a new one.", "");
        }
        server.remove("pendingTransfers", transfer);
        return completeCeft(server, transfer);
    }

    /** The amount leaves the bank for the other bank's account; the CEFT charge is taken with it. */
    private static BankServer.Reply completeCeft(BankServer server, JSONObject transfer) throws JSONException {
        JSONObject from = server.account(transfer.getString("from"));
        BigDecimal amount = new BigDecimal(transfer.getString("amount"));
        BigDecimal charge = charge(server);
        if (BankServer.balance(from).compareTo(amount.add(charge)) < 0) return shortBalance(from);
        String code = transfer.getString("typeCode");
        String reference = server.move(from, null, amount, code, "CEFT transfer to " + transfer.getString("beneficiaryName")
                + ", " + transfer.getString("bankName"), transfer.optString("reference", null));
        annotate(server, reference, "receiver", transfer.getString("otherAccount"));
        annotate(server, reference, "receiverName", transfer.getString("beneficiaryName"));
        annotate(server, reference, "receiverBankName", transfer.getString("bankName"));
        annotate(server, reference, "remark", transfer.getString("remark"));
        if (charge.signum() > 0) server.move(from, null, charge, code, "CEFT charge for " + reference);
        return BankServer.ok(BankServer.money(amount) + " was sent to " + transfer.getString("beneficiaryName") + ", "
                + transfer.getString("bankName") + ". Reference " + reference + ".", reference);
    }

    private static BankServer.Reply regenerateOtp(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("Sender").trim())) return BankServer.fail("This transfer is not yours.");
        JSONObject transfer = pendingTransfer(server, user, request.param("RefNo").trim());
        if (transfer == null) return BankServer.fail("This transfer has expired or has already been completed.");
        String mobile = server.customer(user).getString("mobileNo");
        transfer.put("otp", server.issueOtp("CEFT", mobile));
        transfer.put("issuedAt", System.currentTimeMillis());
        transfer.put("attempts", 0);
        return BankServer.ok("A new one-time PIN has been sent to " + BankServer.mask(mobile) + ".", "");
    }

    private static JSONObject pendingTransfer(BankServer server, String user, String reference) throws JSONException {
        JSONObject transfer = server.find("pendingTransfers", "reference", reference);
        return transfer != null && user.equals(transfer.getString("user")) ? transfer : null;
    }

    private static BigDecimal charge(BankServer server) throws JSONException {
        String charge = server.setting("CeftCharge");
        return charge.isEmpty() ? BigDecimal.ZERO : new BigDecimal(charge);
    }

    // ---- agents ------------------------------------------------------------------------------

    /** An agent takes cash and tops up the customer's wallet from the agent's own wallet. */
    private static BankServer.Reply agentTopUp(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = checkAgent(server, request, user);
        if (refused != null) return refused;
        JSONObject customer = customerWallet(server, request, user);
        if (customer == null) return BankServer.fail("No customer's wallet has the number " + request.param("receiver").trim() + ".");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, user, code, amount);
        if (limit != null) return BankServer.fail(limit);
        String walletLimit = server.setting("WalletLimit");
        if (!walletLimit.isEmpty() && BankServer.balance(customer).add(amount).compareTo(new BigDecimal(walletLimit)) > 0) {
            return BankServer.fail("This top up would take the customer's wallet over its limit of " + BankServer.money(new BigDecimal(walletLimit)) + ".");
        }
        JSONObject agentWallet = server.walletOf(user);
        String reference = server.move(agentWallet, customer, amount, code, "Cash top up at agent " + user);
        if (reference == null) return BankServer.fail("Your wallet's balance is not enough for this top up.");
        return BankServer.ok(BankServer.money(amount) + " was added to the wallet " + number(customer) + ". Reference " + reference + ".", reference);
    }

    /**
     * An agent asks to pay out cash from a customer's wallet. The withdrawal waits until the
     * customer enters their PIN on the agent's phone (6000); its reference is the data.
     */
    private static BankServer.Reply withdrawal(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = checkAgent(server, request, user);
        if (refused != null) return refused;
        JSONObject customer = customerWallet(server, request, user);
        if (customer == null) return BankServer.fail("No customer's wallet has the number " + request.param("receiver").trim() + ".");
        BigDecimal amount = BankServer.amount(request);
        if (amount == null) return BankServer.fail("Please enter a valid amount.");
        String limit = limitError(server, customer.getString("owner"), code, amount);
        if (limit != null) return BankServer.fail(limit);
        if (BankServer.balance(customer).compareTo(amount) < 0) {
            return BankServer.fail("The customer's wallet balance is not enough for this withdrawal.");
        }
        JSONObject withdrawal = new JSONObject();
        withdrawal.put("reference", server.nextReference());
        withdrawal.put("typeCode", code);
        withdrawal.put("agent", user);
        withdrawal.put("customer", number(customer));
        withdrawal.put("amount", amount.toPlainString());
        withdrawal.put("createdDate", BankServer.now());
        withdrawal.put("status", "P");
        withdrawal.put("attempts", 0);
        server.list("cashWithdrawals").put(withdrawal);
        return BankServer.ok("A withdrawal of " + BankServer.money(amount) + " from " + number(customer)
                + " is waiting for the customer's PIN.", withdrawal.getString("reference"));
    }

    /** The customer's PIN releases the cash: the amount moves to the agent's wallet. */
    private static BankServer.Reply confirmWithdrawal(BankServer server, BankServer.Request request, String code) throws JSONException {
        String user = request.user();
        BankServer.Reply refused = checkAgent(server, request, user);
        if (refused != null) return refused;
        JSONObject withdrawal = server.find("cashWithdrawals", "reference", request.param("refNo").trim());
        if (withdrawal == null || !user.equals(withdrawal.getString("agent")) || !"P".equals(withdrawal.getString("status"))
                || !code.equals(withdrawal.getString("typeCode"))) {
            return BankServer.fail("No withdrawal is waiting under this reference.");
        }
        JSONObject owner = server.customer(withdrawal.getString("customer"));
        if (!owner.getString("pin").equals(request.param("pin").trim())) {
            int attempts = withdrawal.getInt("attempts") + 1;
            withdrawal.put("attempts", attempts);
            if (attempts >= server.policy().optInt("maxPinAttempts", 3)) {
                withdrawal.put("status", "C");
                return BankServer.fail("Too many incorrect PINs. The withdrawal has been cancelled.");
            }
            return BankServer.fail("The customer's PIN is incorrect.");
        }
        BigDecimal amount = new BigDecimal(withdrawal.getString("amount"));
        String reference = server.move(server.account(withdrawal.getString("customer")), server.walletOf(user), amount, code,
                "Cash withdrawal at agent " + user, withdrawal.getString("reference"));
        if (reference == null) return BankServer.fail("The customer's wallet balance is not enough for this withdrawal.");
        withdrawal.put("status", "S");
        return BankServer.ok(BankServer.money(amount) + " was withdrawn from " + withdrawal.getString("customer")
                + ". Please hand over the cash. Reference " + reference + ".", reference);
    }

    /** The agent's withdrawals that still wait for a PIN, as a bare array. */
    private static BankServer.Reply pendingWithdrawals(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("sender").trim())) return BankServer.fail("These withdrawals are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject w : server.findAll("cashWithdrawals", "agent", user)) {
            if (!"P".equals(w.getString("status"))) continue;
            JSONObject row = new JSONObject();
            row.put("transactionReferenceNo", w.getString("reference"));
            row.put("receiverAccountNumber", w.getString("customer"));
            row.put("senderAccountNumber", user);
            row.put("createdDate", w.getString("createdDate"));
            row.put("transactionAmount", w.getString("amount"));
            rows.put(row);
        }
        return BankServer.bare(rows);
    }

    private static BankServer.Reply checkAgent(BankServer server, BankServer.Request request, String user) throws JSONException {
        BankServer.Reply refused = server.checkSender(request, user);
        if (refused != null) return refused;
        return "agent".equals(server.customer(user).optString("type")) ? null : BankServer.fail("Only agents can do this.");
    }

    /** The wallet named by "receiver", when it is another customer's. */
    private static JSONObject customerWallet(BankServer server, BankServer.Request request, String user) throws JSONException {
        String walletNo = request.param("receiver").trim();
        JSONObject customer = server.customer(walletNo);
        if (walletNo.equals(user) || customer == null || !"customer".equals(customer.optString("type"))) return null;
        return server.walletOf(walletNo);
    }

    // ---- favourites --------------------------------------------------------------------------

    /**
     * Saves a finished transaction of the wallet's, by its reference, under a nickname: what it
     * was (type, accounts, amount, beneficiary, bill entries) comes from the request that made it.
     * Any kind of transaction, so the other parts' add-to-favourite paths can answer with it too.
     */
    static BankServer.Reply addFavourite(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        String refNo = request.param("refNo").trim();
        String nickname = request.param("nickname").trim();
        if (nickname.isEmpty()) return BankServer.fail("Please enter a nickname.");
        JSONObject made = server.executedRequest(refNo);
        if (made == null || !user.equals(made.optString("user"))) return BankServer.fail("No transaction of yours has this reference.");
        if (server.findAll("transactions", "referenceNumber", refNo).isEmpty()) {
            return BankServer.fail("This transaction has not been completed.");
        }
        for (JSONObject f : server.findAll("favourites", "owner", user)) {
            if (refNo.equals(f.getString("refNo"))) return BankServer.fail("This transaction is already one of your favourites.");
            if (nickname.equalsIgnoreCase(f.getString("nickname"))) return BankServer.fail("You already have a favourite named " + nickname + ".");
        }
        String code = made.optString("typeCode");
        JSONObject type = server.find("transactionTypes", "transactionTypeCode", code);
        JSONObject bank = server.find("ceftBanks", "code", field(made, "BankCode"));

        JSONObject f = new JSONObject();
        f.put("id", server.nextId("favourites"));
        f.put("owner", user);
        f.put("nickname", nickname);
        f.put("refNo", refNo);
        f.put("typeCode", code);
        f.put("transactionTypeName", type == null ? JSONObject.NULL : type.getString("transactionTypeName"));
        f.put("sender", user);
        String funding = field(made, "fundingSourceAccountNumber");
        f.put("accountNumber", funding.isEmpty() ? user : funding);
        String receiver = field(made, "fundingSourceReceiverAccountNumber", "OtherAccountNumber", "receiver", "upAccNo");
        f.put("receiver", receiver.isEmpty() ? f.getString("accountNumber") : receiver);
        f.put("amount", field(made, "amount"));
        f.put("remark", nullIfEmpty(field(made, "Remark")));
        f.put("bankCode", nullIfEmpty(field(made, "BankCode")));
        f.put("bankName", bank == null ? JSONObject.NULL : bank.getString("name"));
        f.put("beneficiaryName", nullIfEmpty(field(made, "BeneficiaryName")));
        f.put("createdDate", BankServer.now());
        for (String key : new String[] {"utilityTypeCode", "businessEntityCode", "billCode", "logo", "paymentChannel", "utilityCode",
                "upAccNo", "upCardNo", "upInvoiceNo", "upPhoneNo", "upPolicyNo", "upRefNo"}) {
            f.put(key, nullIfEmpty(field(made, key)));
        }
        server.list("favourites").put(f);
        return BankServer.ok(nickname + " has been added to your favourites.", "");
    }

    /** [{userFavourite: {...}, requiredFields (a bill's biller's fields)}] of the wallet's favourites. */
    private static BankServer.Reply favourites(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        if (!user.equals(request.param("userName").trim())) return BankServer.fail("These favourites are not yours.");
        JSONArray rows = new JSONArray();
        for (JSONObject f : server.findAll("favourites", "owner", user)) {
            JSONObject favourite = new JSONObject(f.toString());
            favourite.remove("owner");
            JSONObject row = new JSONObject();
            row.put("userFavourite", favourite);
            JSONObject biller = server.find("utilityProviders", "billCode", f.optString("billCode"));
            row.put("requiredFields", biller == null ? JSONObject.NULL : biller.get("utilityBillingRequiredFieldsList"));
            rows.put(row);
        }
        return BankServer.ok(rows);
    }

    private static BankServer.Reply removeFavourite(BankServer server, BankServer.Request request) throws JSONException {
        String user = request.user();
        if (user == null) return BankServer.expired();
        String id = request.param("templateId").trim();
        JSONArray all = server.list("favourites");
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (user.equals(f.getString("owner")) && id.equals(f.optString("id"))) {
                all.remove(i);
                return BankServer.ok("The favourite " + f.getString("nickname") + " has been removed.", "");
            }
        }
        return BankServer.fail("This favourite could not be found.");
    }

    private static boolean isFavourite(BankServer server, String user, String code, String receiver, String bankCode)
            throws JSONException {
        for (JSONObject f : server.findAll("favourites", "owner", user)) {
            if (code.equals(f.getString("typeCode")) && receiver.equals(f.getString("receiver")) && bankCode.equals(f.optString("bankCode"))) {
                return true;
            }
        }
        return false;
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Why the amount breaks the type's limits for this wallet (what it sent today included), or null. */
    private static String limitError(BankServer server, String walletNo, String code, BigDecimal amount) throws JSONException {
        JSONObject limit = server.find("transferLimits", "typeCode", code);
        if (limit == null) return null;
        BigDecimal min = new BigDecimal(limit.getString("transactionMinAmount"));
        BigDecimal max = new BigDecimal(limit.getString("transactionMaxAmount"));
        BigDecimal daily = new BigDecimal(limit.getString("dailyTransactionMaxLimit"));
        if (amount.compareTo(min) < 0) return "The smallest amount you can send this way is " + BankServer.money(min) + ".";
        if (amount.compareTo(max) > 0) return "The largest amount you can send this way is " + BankServer.money(max) + ".";
        String today = BankServer.today();
        BigDecimal sent = BigDecimal.ZERO;
        JSONArray all = server.list("transactions");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            JSONObject account = server.account(t.getString("accountNumber"));
            if (code.equals(t.getString("transactionTypeCode")) && t.getString("amount").startsWith("-")
                    && t.getString("date").startsWith(today) && account != null && walletNo.equals(account.getString("owner"))
                    && !t.getString("description").startsWith("CEFT charge")) {
                sent = sent.add(new BigDecimal(t.getString("amount")).negate());
            }
        }
        if (sent.add(amount).compareTo(daily) > 0) return "This would take you over the daily limit of " + BankServer.money(daily) + ".";
        return null;
    }

    /** Adds a field to both sides' records of a move, for the receipt. */
    private static void annotate(BankServer server, String reference, String key, String value) throws JSONException {
        for (JSONObject t : server.findAll("transactions", "referenceNumber", reference)) t.put(key, value);
    }

    /** The first of the names the request body has (any case), or "". */
    private static String field(JSONObject body, String... names) {
        for (String name : names) {
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (key.equalsIgnoreCase(name) && !body.isNull(key) && !body.optString(key).trim().isEmpty()) {
                    return body.optString(key).trim();
                }
            }
        }
        return "";
    }

    private static Object nullIfEmpty(String value) {
        return value.isEmpty() ? JSONObject.NULL : value;
    }

    private static String number(JSONObject account) throws JSONException {
        return account.getString("accountNumber");
    }

    private static BankServer.Reply shortBalance(JSONObject account) throws JSONException {
        return BankServer.fail(shortText(account));
    }

    private static String shortText(JSONObject account) throws JSONException {
        return "The balance of " + number(account) + " is not enough for this transfer.";
    }
}

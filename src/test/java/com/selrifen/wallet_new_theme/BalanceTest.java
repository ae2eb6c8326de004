/*
 * Drives the balance, history and receipt, credit card and funding account screens end to end
 * under Robolectric, logging in as one wallet and arranging records on the test server before a
 * screen opens. Each test changes server data, taps through the UI with the base class's helpers,
 * then checks both the texts shown and the server's records afterwards. The private helpers read
 * texts from lists and dialogs without waiting, so tests pair them with waitFor wherever a server
 * answer is due. PdfWriter stands in for PdfDocument's native layer: it records the text drawn on
 * each page and writes it out as a minimal PDF, so the receipt test can search the saved file for
 * that text.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrifen.wallet_new_theme.views.AddFundingSourceActivity;
import com.selrifen.wallet_new_theme.views.BalanceActivity;
import com.selrifen.wallet_new_theme.views.CEFTTransactionSuccessSummaryActivity;
import com.selrifen.wallet_new_theme.views.CreditCardActivity;
import com.selrifen.wallet_new_theme.views.CreditCardAddActivity;
import com.selrifen.wallet_new_theme.views.CreditCardDetailsActivity;
import com.selrifen.wallet_new_theme.views.CreditCardTransactionActivity;
import com.selrifen.wallet_new_theme.views.HistoryActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Balances, history and receipts, credit cards, funding accounts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BalanceTest.PdfWriter.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class BalanceTest extends WalletTestBase {
    /**
     * The login and PIN used by loginAs, and two account numbers that the funding test expects the
     * server to hold for this wallet, as savings and as current account.
     */
    private static final String WALLET = "0771234567";
    private static final String PIN = "123456";
    private static final String SAVINGS = "100200300401";
    private static final String CURRENT = "100200300402";

    // ---- balances ---------------------------------------------------------------------------

    @Test
    public void balanceShowsEveryProductAndTheLastTransactions() throws Exception {
        HomeActivity home = loginAs(WALLET, PIN);
        // A third account in another currency gives the balance list three groups and gives the
        // current accounts a second summary row.
        server.list("accounts").put(new JSONObject().put("accountNumber", "100200300403").put("owner", WALLET)
                .put("type", "CURRENT").put("name", "Current").put("balance", "1500.00").put("currency", "USD"));
        // Creates the transaction that the savings account's last transactions must show, and
        // takes 2,500.00 out of savings.
        server.move(server.account(SAVINGS), server.walletOf(WALLET), new BigDecimal("2500.00"), "1001", "Wallet top up");
        tapTile(home, R.id.menuGrid, "Balance");
        BalanceActivity balance = next(home, BalanceActivity.class);
        ExpandableListView casa = balance.findViewById(R.id.listViewCASA);
        // Three groups are the two accounts the funding test lists plus the one added above.
        waitFor("the balances", () -> casa.getExpandableListAdapter().getGroupCount() == 3);

        assertEquals("17,500.00", text(balance, R.id.lblBalance));
        click(balance.findViewById(R.id.btnSummary));
        View summary = balance.getSupportFragmentManager().findFragmentByTag("request_money_fragment").getView();
        // Each product gets a header row, then the column titles, then one count, total and
        // currency triple per currency, so the USD account becomes its own triple beside the LKR
        // one.
        assertEquals(List.of("Savings accounts", "Accounts", "Total", "Currency", "1", "247,500.00", "LKR", "Current accounts",
                "Accounts", "Total", "Currency", "1", "80,000.00", "LKR", "1", "1,500.00", "USD"), rows((ListView) summary.findViewById(R.id.listCASASummary)));
        click(summary.findViewById(R.id.btnClose));
        // Clicking the first group loads that account's last transactions as its children, which
        // rows() reads from group 0.
        casa.performItemClick(casa.getChildAt(0), 0, 0);
        waitFor("the last transactions", () -> rows(casa).contains("Wallet top up"));
        // Money leaving the account is shown with a leading " - " before the amount.
        assertTrue(rows(casa).contains(" - 2,500.00 LKR"));

        click(balance.findViewById(R.id.btnFD));
        assertEquals(List.of("300400500601", "500,000.00", "LKR"), texts(balance.findViewById(R.id.listViewFD)));
        click(balance.findViewById(R.id.btnLoan));
        ExpandableListView loans = balance.findViewById(R.id.listViewLoan);
        assertTrue(texts(loans).containsAll(List.of("Personal Loan", "700800900101", "350,000.00")));
        assertTrue(rows(loans).containsAll(List.of("500,000.00 LKR", "15,250.00 LKR", "05 Apr 2023")));
        // The header label follows the selected tab.
        assertEquals("Loans", text(balance, R.id.txtLabel1));
    }

    @Test
    public void summarySheetsStayWhenTheScreenIsTurned() throws Exception {
        // Recreates the activity while the summary sheet is open, once for the current accounts
        // tab and once for the fixed deposit tab.
        HomeActivity home = loginAs(WALLET, PIN);
        // Three currencies of each give both products a summary sheet.
        server.list("accounts").put(new JSONObject().put("accountNumber", "100200300403").put("owner", WALLET)
                .put("type", "CURRENT").put("name", "Current").put("balance", "1500.00").put("currency", "USD"));
        // Together with the LKR deposit listed in the first test, these two deposits make three
        // fixed deposit currencies.
        for (String currency : new String[] {"USD", "EUR"}) {
            server.list("fixedDeposits").put(new JSONObject().put("accountNumber", "3004005006" + currency).put("owner", WALLET)
                    .put("amount", "1000.00").put("currency", currency).put("interestRate", "3.00").put("tenureMonths", 6).put("startDate", "2025-06-30"));
        }
        tapTile(home, R.id.menuGrid, "Balance");
        BalanceActivity balance = next(home, BalanceActivity.class);
        // balance is replaced by the recreated activity inside the loop, so the list is looked up
        // again each round and the second round runs on the turned screen.
        for (int tab : new int[] {R.id.btnCASA, R.id.btnFD}) {
            ExpandableListView casa = balance.findViewById(R.id.listViewCASA);
            // After recreation the balances are loaded anew, so the summary can only be opened
            // once the groups are back.
            waitFor("the balances", () -> casa.getExpandableListAdapter().getGroupCount() == 3);
            click(balance.findViewById(tab));
            click(balance.findViewById(R.id.btnSummary));
            // The rows are captured before the turn so they can be compared with those of the
            // restored sheet.
            List<String> sheet = rows((ListView) supportDialog(balance, "request_money_fragment").findViewById(R.id.listCASASummary));
            // The sheet must come back under the same tag with the same rows, not be rebuilt empty
            // or dropped.
            balance = recreated(balance);
            View turned = supportDialog(balance, "request_money_fragment");
            assertEquals(sheet, rows((ListView) turned.findViewById(R.id.listCASASummary)));
            click(turned.findViewById(R.id.btnClose));
            // Lets the dismissal finish before checking that the fragment is gone.
            idle();
            assertNull(balance.getSupportFragmentManager().findFragmentByTag("request_money_fragment"));
        }
    }

    // ---- history and receipt -----------------------------------------------------------------

    @Test
    public void historyOfARangeFiltersAndSavesTheReceiptAsPdf() throws Exception {
        HomeActivity home = loginAs(WALLET, PIN);
        // move returns the transaction's reference, which the row, the receipt and the PDF must
        // all show.
        String transfer = server.move(server.account(SAVINGS), server.account("100200300501"), new BigDecimal("1200.00"), "5009", "Transfer to Kamala Silva");
        server.move(server.account(SAVINGS), server.walletOf(WALLET), new BigDecimal("300.00"), "1001", "Top up from " + SAVINGS);
        tapTile(home, R.id.menuGrid, home.getString(R.string.menu_history));
        HistoryActivity history = next(home, HistoryActivity.class);
        // A start date of yesterday puts both of today's moves inside the range, so two rows are
        // expected.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        pickDateTime(history, R.id.btnFromDate, yesterday);
        ListView rows = history.findViewById(R.id.listTransactionHistory);
        waitFor("the history", () -> rows.getAdapter().getCount() == 2);
        ((EditText) history.findViewById(R.id.txtSearch)).setText("Kamala");
        waitFor("the filter", () -> rows.getAdapter().getCount() == 1);
        View row = rows.getAdapter().getView(0, null, rows);
        // The description text carries a trailing space in the row.
        assertTrue(texts(row).containsAll(List.of("Transfer to Kamala Silva ", "1,200.00 LKR", transfer)));

        click(row.findViewById(R.id.btnDownload));
        CEFTTransactionSuccessSummaryActivity receipt = next(history, CEFTTransactionSuccessSummaryActivity.class);
        waitFor("the receipt", () -> transfer.equals(text(receipt, R.id.lblTransactionReference)));
        assertEquals("Kamala Silva", text(receipt, R.id.lblToAccHolderName));
        assertEquals("1,200.00", text(receipt, R.id.lblAmount));

        // Download first asks the system for a target document; the test answers with a file Uri
        // in the cache directory, so the write goes to a file the test can read.
        click(receipt.findViewById(R.id.btnDownload));
        Intent save = shadowOf(receipt).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).endsWith("-EXAMPLEBANK-" + transfer + ".pdf"));
        File pdf = new File(receipt.getCacheDir(), "receipt.pdf");
        shadowOf(receipt).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        waitFor("the saved receipt", () -> shownDialog(receipt) != null);
        // ISO-8859-1 maps each byte to one char, and PdfWriter writes each drawn text as a "(...)
        // Tj" operand, so the receipt's texts can be searched as plain strings.
        String saved = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved.startsWith("%PDF-"));
        assertTrue(saved.contains("(" + transfer + ") Tj"));
        assertTrue(saved.contains("(Kamala Silva) Tj"));
        // The second visible text of the dialog holds its message.
        assertTrue(texts(shownDialog(receipt)).get(1).startsWith(receipt.getString(R.string.file_download_complete)));

        click(receipt.findViewById(R.id.btnShare));
        Intent[] share = new Intent[1];
        // A lambda cannot assign a local variable, so the started intent is captured through a
        // one-element array.
        waitFor("the share", () -> (share[0] = shadowOf(receipt).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, share[0].getAction());
        Uri shared = share[0].getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selrifen.wallet_new_theme.provider", shared.getAuthority());
        // The shared Uri's last segment names the copy kept under the files directory's pdfs
        // folder, which must hold the same receipt.
        String sent = new String(Files.readAllBytes(new File(receipt.getFilesDir(), "pdfs/" + shared.getLastPathSegment()).toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(sent.contains("(" + transfer + ") Tj"));
    }

    /** The range check compares the picked times: a range within one day is kept, an inverted one refused. */
    @Test
    public void historyChecksTheRangeWithThePickedTimes() throws Exception {
        HomeActivity home = loginAs(WALLET, PIN);
        // The top up is stamped with the current time; the loop below moves every record with that
        // reference, both sides of the move, to yesterday at 09:30.
        String topUp = server.move(server.account(SAVINGS), server.walletOf(WALLET), new BigDecimal("300.00"), "1001", "Top up");
        Calendar at = Calendar.getInstance();
        at.add(Calendar.DAY_OF_MONTH, -1);
        at.set(Calendar.HOUR_OF_DAY, 9);
        at.set(Calendar.MINUTE, 30);
        for (JSONObject side : server.findAll("transactions", "referenceNumber", topUp)) {
            // Locale.US keeps the digits ASCII whatever the default locale of the host is.
            side.put("date", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(at.getTime()));
        }
        tapTile(home, R.id.menuGrid, home.getString(R.string.menu_history));
        HistoryActivity history = next(home, HistoryActivity.class);

        // Only the hour changes here, so the minute stays 30: the end becomes 10:30 and the start
        // 11:30, a start later than the end, which must bring up the error and clear the start
        // field.
        at.set(Calendar.HOUR_OF_DAY, 10);
        pickDateTime(history, R.id.btnToDate, at);
        at.set(Calendar.HOUR_OF_DAY, 11);
        pickDateTime(history, R.id.btnFromDate, at);
        assertEquals(history.getString(R.string.history_date_error_message), texts(shownDialog(history)).get(1));
        assertEquals("", text(history, R.id.txtFromDate));
        click(shownDialog(history).findViewById(R.id.btnAlertOk));

        // Start 09:30 and end 10:30 of yesterday hold the top up's rewritten time of 09:30, so
        // exactly that row is expected.
        at.set(Calendar.HOUR_OF_DAY, 9);
        pickDateTime(history, R.id.btnFromDate, at);
        ListView rows = history.findViewById(R.id.listTransactionHistory);
        waitFor("the history", () -> rows.getAdapter().getCount() == 1);
        assertTrue(texts(rows.getAdapter().getView(0, null, rows)).contains(topUp));
    }

    // ---- credit cards ------------------------------------------------------------------------

    @Test
    public void cardListDetailsAndRemoval() throws Exception {
        HomeActivity home = loginAs(WALLET, PIN);
        CreditCardActivity cards = openCards(home);
        ListView list = cards.findViewById(R.id.listCreditCard);
        // Card numbers are masked to their first six and last four digits.
        assertEquals(List.of("541275******1234", "Platinum Mastercard", "Active"), texts(list.getAdapter().getView(0, null, list)));
        CreditCardDetailsActivity details = openCard(cards);
        assertEquals("272,110.00 LKR", text(details, R.id.lblAvailableBalace));
        assertEquals("26,000.00 LKR", text(details, R.id.lblTotalOutstanding));
        assertEquals("1,137.50 LKR", text(details, R.id.lblMinimumPayment));
        assertEquals("2025-06-20", text(details, R.id.lblDueDate));

        click(details.findViewById(R.id.btnDelete));
        // Confirms the removal; the dialog waited for next is the result alert that replaces the
        // confirmation.
        click(shownDialog(details).findViewById(R.id.btnConfirmOk));
        waitFor("the removal", () -> shownDialog(details) != null);
        assertEquals("The card 541275******1234 has been removed from your wallet.", texts(shownDialog(details)).get(1));
        click(shownDialog(details).findViewById(R.id.btnAlertOk));
        // Acknowledging the result alert closes the details screen.
        assertTrue(details.isFinishing());
        // The server record still exists after removal but is marked inactive, and the list opened
        // next shows no card.
        assertFalse(server.find("creditCards", "identificationNo", "CR000001").getBoolean("isActive"));
        ListView after = openCards(home).findViewById(R.id.listCreditCard);
        assertEquals(0, after.getAdapter().getCount());
    }

    @Test
    public void cardIsRegisteredWithTheOneTimePin() throws Exception {
        CreditCardActivity cards = openCards();
        CreditCardAddActivity add = fillCard(cards, "4556710098769876", "06/30", "654");
        EditText otp = otpField(add);
        // The server keeps the last one-time PIN issued per purpose, so the test can type the
        // right code.
        otp.setText(server.lastOtp("creditcard"));
        // The submit button is found through the OTP field's parent, as it sits in the same
        // one-time PIN step.
        click(((View) otp.getParent()).findViewById(R.id.btnSubmit));
        waitFor("the registration", () -> shownDialog(add) != null);
        assertEquals("Your card 455671******9876 has been added to your wallet.", texts(shownDialog(add)).get(1));
        click(shownDialog(add).findViewById(R.id.btnAlertOk));
        CreditCardActivity listed = next(add, CreditCardActivity.class);
        ListView list = listed.findViewById(R.id.listCreditCard);
        // The seeded card and the new one make two rows, the new card second.
        waitFor("the cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(List.of("455671******9876", "Visa Gold", "Active"), texts(list.getAdapter().getView(1, null, list)));
        JSONObject card = server.find("creditCards", "cardNumber", "4556710098769876");
        assertEquals(WALLET, card.getString("walletNo"));
        assertTrue(card.getBoolean("isActive"));
    }

    @Test
    public void wrongOneTimePinIsRefused() throws Exception {
        CreditCardAddActivity add = fillCard(openCards(), "4556710098769876", "06/30", "654");
        EditText otp = otpField(add);
        View submit = ((View) otp.getParent()).findViewById(R.id.btnSubmit);
        // Five digits are refused on the screen with a field error, before any request reaches the
        // server.
        otp.setText("12345");
        click(submit);
        assertEquals(add.getString(R.string.error_credit_card_otp_empty_authcode), otp.getError().toString());

        String right = server.lastOtp("creditcard");
        // Picks a six-digit code that surely differs from the one issued, so the refusal comes
        // from the server.
        otp.setText(right.equals("000000") ? "111111" : "000000");
        click(submit);
        waitFor("the refusal", () -> shownDialog(add) != null);
        assertEquals("The one-time PIN is incorrect.", texts(shownDialog(add)).get(1));
        click(shownDialog(add).findViewById(R.id.btnAlertOk));
        // After the refusal the field is cleared and no card is stored.
        assertEquals("", otp.getText().toString());
        assertNull(server.find("creditCards", "cardNumber", "4556710098769876"));
    }

    @Test
    public void cardFormChecksEachFieldAndTheBankChecksTheCard() throws Exception {
        CreditCardActivity cards = openCards();
        click(cards.findViewById(R.id.btn_add));
        CreditCardAddActivity add = next(cards, CreditCardAddActivity.class);
        EditText number = add.findViewById(R.id.txtCardNo);
        EditText expiry = add.findViewById(R.id.txtExpireDate);
        // Each click stops at the first invalid field: empty number, then a 12-digit number, then
        // month 13 in the expiry.
        click(add.findViewById(R.id.btnSend));
        assertEquals(add.getString(R.string.error_credit_card_empty), number.getError().toString());
        number.setText("455671009876");
        click(add.findViewById(R.id.btnSend));
        assertEquals(add.getString(R.string.error_credit_card_length), number.getError().toString());
        number.setText("4556710098769876");
        expiry.setText("13/30");
        click(add.findViewById(R.id.btnSend));
        assertEquals(add.getString(R.string.error_expire_date_length), expiry.getError().toString());
        // No confirmation dialog is shown while a field is invalid.
        assertNull(shownDialog(add));

        // A wrong CVV passes the form but the bank refuses the card, so no one-time PIN is ever
        // issued.
        CreditCardAddActivity wrongCvv = fillCard(cards, "4556710098769876", "06/30", "999");
        waitFor("the refusal", () -> shownDialog(wrongCvv) != null);
        assertEquals("The card details you entered are incorrect.", texts(shownDialog(wrongCvv)).get(1));
        assertNull(server.lastOtp("creditcard"));
    }

    @Test
    public void cardTransactionsArePendingUnbilledAndByStatement() throws Exception {
        CreditCardDetailsActivity details = openCard(openCards());
        click(details.findViewById(R.id.btnViewTransaction));
        CreditCardTransactionActivity txns = next(details, CreditCardTransactionActivity.class);
        ListView pending = txns.findViewById(R.id.listPending);
        waitFor("the transactions", () -> pending.getAdapter() != null);
        assertTrue(rows(pending).containsAll(List.of("Online bookstore", "- 1,890.00 LKR")));

        // Unbilled transactions are grouped under the card number; rows() reads the first group.
        click(txns.findViewById(R.id.btnUnbilled));
        ExpandableListView unbilled = txns.findViewById(R.id.listUnbilled);
        assertTrue(texts(unbilled).contains("541275******1234"));
        assertTrue(rows(unbilled).toString(), rows(unbilled).containsAll(List.of("2025-06-04", "Restaurant", " - 3,250.00 LKR")));

        click(txns.findViewById(R.id.btnSettlement));
        Spinner statements = txns.findViewById(R.id.spinnerSettlementDate);
        assertEquals("2025-04-30", statements.getAdapter().getItem(2).toString());
        // Choosing the third statement date loads that statement; 0.00 opening plus 12,500.00 and
        // 4,300.00 posted gives the 16,800.00 closing balance waited for.
        statements.setSelection(2);
        waitFor("the statement", () -> "16,800.00 LKR".equals(text(txns, R.id.lblClosingBalance)));
        assertEquals("0.00 LKR", text(txns, R.id.lblOpeningBalance));
        assertEquals("840.00 LKR", text(txns, R.id.lblMinimumAmount));
        List<String> posted = rows(txns.findViewById(R.id.listPosted));
        assertTrue(posted.toString(), posted.containsAll(List.of("Supermarket", " - 12,500.00 LKR", "Fuel station", " - 4,300.00 LKR")));
        // Posted rows belong only to the chosen statement, so a purchase from elsewhere must not
        // appear.
        assertFalse(posted.contains("Electronics store"));
    }

    // ---- funding accounts --------------------------------------------------------------------

    @Test
    public void fundingAccountsAreSavedAndShownAgain() throws Exception {
        HomeActivity home = loginAs(WALLET, PIN);
        tapTile(home, R.id.menuGrid, "Balance");
        BalanceActivity balance = next(home, BalanceActivity.class);
        AddFundingSourceActivity funding = openFunding(balance);
        ListView active = funding.findViewById(R.id.listActiveFunds);
        // Both accounts start as funding accounts, and saving is disabled until something changes.
        assertEquals(List.of("SA - " + SAVINGS, "CA - " + CURRENT), texts(active));
        assertFalse(funding.findViewById(R.id.btnSend).isEnabled());

        // Selects the current account and moves it down to the available list before saving.
        active.performItemClick(active.getChildAt(1), 1, 1);
        click(funding.findViewById(R.id.btnDown));
        click(funding.findViewById(R.id.btnSend));
        waitFor("the save", () -> shownDialog(funding) != null);
        assertEquals("Your funding accounts have been saved.", texts(shownDialog(funding)).get(1));
        // Saving writes a funding flag on each account on the server; only savings keeps it.
        assertFalse(server.account(CURRENT).getBoolean("fundingSource"));
        assertTrue(server.account(SAVINGS).getBoolean("fundingSource"));

        // Reopening reads the saved state back, so the lists are split by that flag.
        AddFundingSourceActivity again = openFunding(balance);
        assertEquals(List.of("SA - " + SAVINGS), texts(again.findViewById(R.id.listActiveFunds)));
        assertEquals(List.of("CA - " + CURRENT), texts(again.findViewById(R.id.listAvailableFunds)));
    }

    // ---- helpers -----------------------------------------------------------------------------

    private CreditCardActivity openCards() {
        // Logs in first, then opens the card list.
        return openCards(loginAs(WALLET, PIN));
    }

    private static CreditCardActivity openCards(HomeActivity home) {
        tapTile(home, R.id.menuGrid, home.getString(R.string.menu_credit_card));
        CreditCardActivity cards = next(home, CreditCardActivity.class);
        ListView list = cards.findViewById(R.id.listCreditCard);
        // The adapter is set only once the cards have loaded.
        waitFor("the cards", () -> list.getAdapter() != null);
        return cards;
    }

    private static CreditCardDetailsActivity openCard(CreditCardActivity cards) {
        ListView list = cards.findViewById(R.id.listCreditCard);
        list.performItemClick(list.getChildAt(0), 0, 0);
        CreditCardDetailsActivity details = next(cards, CreditCardDetailsActivity.class);
        // The available balance stays empty until the card details arrive.
        waitFor("the card details", () -> !text(details, R.id.lblAvailableBalace).isEmpty());
        return details;
    }

    /** Types a card on the add screen, confirms it and waits for the bank's answer. */
    private static CreditCardAddActivity fillCard(CreditCardActivity cards, String number, String expiry, String cvv) {
        click(cards.findViewById(R.id.btn_add));
        CreditCardAddActivity add = next(cards, CreditCardAddActivity.class);
        ((EditText) add.findViewById(R.id.txtCardNo)).setText(number);
        ((EditText) add.findViewById(R.id.txtExpireDate)).setText(expiry);
        ((EditText) add.findViewById(R.id.txtCVV)).setText(cvv);
        // Send opens a confirmation; its OK sends the card to the bank.
        click(add.findViewById(R.id.btnSend));
        click(shownDialog(add).findViewById(R.id.btnConfirmOk));
        // The bank either refuses with an alert or moves on to the one-time PIN step, shown as a
        // fragment under this tag; both end the wait.
        waitFor("the bank's answer", () -> shownDialog(add) != null
                || add.getSupportFragmentManager().findFragmentByTag("request_money_fragment") != null);
        // Lets pending work settle before the caller looks at the screen.
        idle();
        return add;
    }

    private static EditText otpField(CreditCardAddActivity add) {
        androidx.fragment.app.Fragment step = add.getSupportFragmentManager().findFragmentByTag("request_money_fragment");
        // Fails with a message if the bank refused the card instead of asking for the one-time
        // PIN.
        assertNotNull("no one-time PIN step", step);
        return step.getView().findViewById(R.id.txtOTP);
    }

    private static AddFundingSourceActivity openFunding(BalanceActivity balance) {
        tapTile(balance, R.id.balance_grid, balance.getString(R.string.funding_source));
        AddFundingSourceActivity funding = next(balance, AddFundingSourceActivity.class);
        ListView active = funding.findViewById(R.id.listActiveFunds);
        // The list shows no rows until the accounts have loaded.
        waitFor("the accounts", () -> active.getAdapter().getCount() > 0);
        return funding;
    }

    /** The view of the newest alert or confirmation the activity shows, or null: it does not wait. */
    private static View shownDialog(Activity activity) {
        // Reads the framework fragment manager, not the support one, since the alerts and
        // confirmations are found there.
        View shown = null;
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            // The last added fragment with a view wins, which is the newest one; fragments not
            // added or without a view are skipped.
            if (f.isAdded() && f.getView() != null) shown = f.getView();
        }
        return shown;
    }

    /** The texts of the rows of the first group of an expandable list, shown or not. */
    private static List<String> rows(ExpandableListView list) {
        // Only group 0 is read; passing no convert view builds each child afresh, so rows off
        // screen or under a collapsed group are included.
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getExpandableListAdapter().getChildrenCount(0); i++) {
            found.addAll(texts(list.getExpandableListAdapter().getChildView(0, i, false, null, list)));
        }
        return found;
    }

    /** The texts of all rows of a list, shown or not. */
    private static List<String> rows(ListView list) {
        // Builds every row view through the adapter, so the result does not depend on what is
        // scrolled into view.
        List<String> found = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) found.addAll(texts(list.getAdapter().getView(i, null, list)));
        return found;
    }

    /** The texts of the visible text views under a view, in screen order. */
    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        // Any view not VISIBLE is skipped with its whole subtree, so hidden labels do not shift
        // the indexes tests read.
        if (view.getVisibility() != View.VISIBLE) return found;
        // Any TextView subclass counts, so EditText and Button texts appear too, in depth-first
        // order.
        if (view instanceof TextView) found.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /**
     * The host has no native PDF writer: this one lays the text drawn on each page out line by
     * line in a plain PDF.
     */
    @Implements(PdfDocument.class)
    public static class PdfWriter {
        /**
         * The PdfDocument this shadow stands in for, used to call its real startPage.
         */
        @RealObject
        PdfDocument real;
        /**
         * One canvas per started page and one content stream per finished page, both in page
         * order.
         */
        private final List<Canvas> canvases = new ArrayList<>();
        private final List<String> pages = new ArrayList<>();

        @ForType(PdfDocument.class)
        interface Real {
            @Direct
            PdfDocument.Page startPage(PdfDocument.PageInfo info);
        }

        @Implementation
        protected long nativeCreateDocument() {
            // A nonzero dummy handle; no native document exists.
            return 1;
        }

        /** The page draws on the host's canvas of a page-sized bitmap. */
        @Implementation
        protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
            // Returns the native handle of a real bitmap-backed canvas so the framework can build
            // the page's canvas from it.
            return ReflectionHelpers.callInstanceMethod(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)),
                    "getNativeCanvasWrapper");
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // The real startPage builds the page; the canvas's shadow then gets a page-sized
            // bitmap as its drawing target.
            PdfDocument.Page page = Reflector.reflector(Real.class, real).startPage(info);
            ReflectionHelpers.setField(Shadow.extract(page.getCanvas()), "targetBitmap",
                    Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            // Kept so nativeFinishPage can read the text drawn on this page.
            canvases.add(page.getCanvas());
            return page;
        }

        @Implementation
        protected void nativeFinishPage(long document) {
            // The page being finished is the one started last.
            ShadowLegacyCanvas canvas = Shadow.extract(canvases.get(canvases.size() - 1));
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
                // Backslashes and parentheses get a backslash before them, as PDF literal strings
                // require, so "a(b)" becomes "a\(b\)"; anything outside printable ASCII becomes
                // '?'.
                String text = canvas.getDrawnTextEvent(i).text.replaceAll("[\\\\()]", "\\\\$0").replaceAll("[^\\x20-\\x7e]", "?");
                // Drawn positions are ignored: text i is placed at x 20, y 800 - 14 * i in
                // 10-point Helvetica, so the third text (i = 2) lands at y 772.
                content.append("BT /F1 10 Tf 20 ").append(800 - 14 * i).append(" Td (").append(text).append(") Tj ET\n");
            }
            pages.add(content.toString());
        }

        @Implementation
        protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
            // Object 1 is the catalog, object 2 is held empty for the page tree until every page's
            // number is known, and object 3 is the font.
            List<String> objects = new ArrayList<>(List.of("<< /Type /Catalog /Pages 2 0 R >>", "",
                    "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
            StringBuilder kids = new StringBuilder();
            for (String content : pages) {
                // Each page adds a page object and then its content stream; before either is
                // added, the page becomes object size + 1 and its stream size + 2, so the first
                // page is object 4 with stream 5.
                kids.append(objects.size() + 1).append(" 0 R ");
                objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                        + (objects.size() + 2) + " 0 R >>");
                // The length counts chars, which equals bytes since every char written is ASCII.
                objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "endstream");
            }
            // Fills the page tree left empty above now that the kids are known.
            objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            // The cross-reference table has one entry more than there are objects, for the free
            // entry 0.
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            for (int i = 0; i < objects.size(); i++) {
                // Each object's offset is the output length just before it is written, as ten
                // digits; char counts equal byte offsets because the text is ASCII.
                xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", pdf.length()));
                pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
            }
            // startxref must point at the start of the cross-reference table.
            int start = pdf.length();
            pdf.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                    .append(start).append("\n%%EOF\n");
            out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}

/*
 * Exercises the wallet's money flows end to end under Robolectric: bill and card payments, a CEFT
 * card payment with a one-time PIN, merchant purchases approved by the customer, gift cards,
 * top-up, return to bank, sending, money requests and picking a number from contacts. Each test
 * logs in, walks the screens the app starts, confirms dialogs, then checks the dialog text and the
 * balances the test server holds. A purchase needs two phones in one process, so chargeCustomer
 * swaps the session kept in AppUtils.suffix between merchant and customer. The nested Contacts
 * provider stands in for the phone's contact list.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.views.BillPatmentUtilitySourceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCreditCardActivity;
import com.selrifen.wallet_new_theme.views.CEFTOTPActivity;
import com.selrifen.wallet_new_theme.views.CEFTTransactionSummaryActivity;
import com.selrifen.wallet_new_theme.views.FavoriteActivity;
import com.selrifen.wallet_new_theme.views.GiftCardMechantCategoryActivity;
import com.selrifen.wallet_new_theme.views.GiftCardMerchantActivity;
import com.selrifen.wallet_new_theme.views.GiftCardReceivedActivity;
import com.selrifen.wallet_new_theme.views.GiftCardSendActivity;
import com.selrifen.wallet_new_theme.views.GiftCardStoreActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.PurchaseActivity;
import com.selrifen.wallet_new_theme.views.PurchasePinActivity;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import app.util.AppUtils;

/**
 * Balances in the assertions follow from fixture starting values the tests themselves show: wallet
 * 0771234567 at 15000.00 and its account 100200300401 at 250,000.00, so each check is start plus
 * or minus the amount and any fee. Server references count up per transaction, TXN100001 first.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends WalletTestBase {

    // ---- bills and cards ---------------------------------------------------------------------

    @Test
    public void billIsPaidFromTheWalletAndSavedAsAFavourite() throws Exception {
        // Telecom billers; the biller tapped next opens a chooser of its bill types before the
        // bill screen.
        BillPatmentUtilitySourceActivity billers = billers(openBills(), "Telecom");
        tapText(billers, "Dialog");
        // This chooser lives in the support fragment manager, unlike the framework dialogs
        // topFragment looks at.
        androidx.fragment.app.DialogFragment chooser = (androidx.fragment.app.DialogFragment)
                billers.getSupportFragmentManager().findFragmentByTag("send_money_fragment");
        tapRow(chooser.getView().findViewById(R.id.listAccounts), "Television");
        BillPaymentActivity bill = next(billers, BillPaymentActivity.class);
        // Position 0 of the source carousel pays from the wallet, which is why the wallet and not
        // an account is debited.
        pick(bill, R.id.carouselFrom, 0);
        type(bill, R.id.txtOtherBankNo, "12345678");
        type(bill, R.id.txtAmount, "1500");
        click(bill.findViewById(R.id.btnPay));
        assertEquals("Pay 1,500.00 LKR to Dialog?", dialogText(bill));
        ok(bill);
        assertEquals("LKR 1,500.00 was paid to Dialog for 12345678. Reference TXN100001.", dialogText(bill));
        // 15000.00 minus the 1500 paid gives 13500.00.
        assertEquals("13500.00", balance("0771234567"));
        ok(bill);
        // Closing the receipt offers to save the bill as a favourite, named here TV.
        nameFavourite(bill, "TV");
        assertEquals("TV has been added to your favourites.", dialogText(bill));

        click(billers.findViewById(R.id.btnFavorite));
        FavoriteActivity favourites = next(billers, FavoriteActivity.class);
        // A favourite row opens from its swipe layout's surface view, the part not hidden behind
        // swipe actions.
        click(((SwipeLayout) favouriteRow(favourites).findViewById(R.id.swipe_layout)).getSurfaceView());
        BillPaymentActivity again = next(favourites, BillPaymentActivity.class);
        assertEquals("12345678", text(again, R.id.txtOtherBankNo));
        // The favourite refills both the bill number and the amount, the amount formatted with two
        // decimals.
        assertEquals("1500.00", text(again, R.id.txtAmount));
    }

    @Test
    public void billChecksTheAmountTheMobitelNumberAndTheCardNumber() throws Exception {
        // With favourites off, the receipt's OK closes the bill screen instead of offering a
        // favourite, as the finishing check below expects.
        server.find("featureFlags", "featureCode", "EnableAddToFavorite").put("isActive", false);
        BillPaymentCategoryActivity categories = openBills();
        BillPatmentUtilitySourceActivity billers = billers(categories, "Telecom");
        tapText(billers, "Mobitel");
        BillPaymentActivity bill = next(billers, BillPaymentActivity.class);
        // Position 1 pays from account 100200300401.
        pick(bill, R.id.carouselFrom, 1);
        type(bill, R.id.txtMobileNo, "0771234567");
        click(bill.findViewById(R.id.btnPay));
        // The empty amount is caught on the field before the number is checked.
        assertEquals(bill.getString(R.string.bill_amount_required), error(bill, R.id.txtAmount));
        type(bill, R.id.txtAmount, "500");
        click(bill.findViewById(R.id.btnPay));
        // A number outside the biller's range is refused in a dialog, not on the field.
        assertEquals("0771234567 is not a Mobitel number.", dialogText(bill));
        ok(bill);
        type(bill, R.id.txtMobileNo, "0711234567");
        click(bill.findViewById(R.id.btnPay));
        // Paying from an account adds a 10.00 fee to the bill.
        assertEquals("A fee of 10.00 LKR applies. Pay 500.00 LKR to Mobitel?", dialogText(bill));
        ok(bill);
        assertEquals("LKR 500.00 was paid to Mobitel for 0711234567. Reference TXN100001.", dialogText(bill));
        // 250000.00 minus the 500 paid and the 10.00 fee gives 249490.00.
        assertEquals("249490.00", balance("100200300401"));
        ok(bill);
        assertTrue(bill.isFinishing());

        BillPatmentUtilitySourceActivity cards = billers(categories, "Credit Cards");
        tapText(cards, "Example Bank credit card");
        BillPaymentActivity card = next(cards, BillPaymentActivity.class);
        pick(card, R.id.carouselFrom, 1);
        // This card number is refused before any confirmation.
        type(card, R.id.txtCardNo4, "4111111111111112");
        type(card, R.id.txtAmount, "2000");
        click(card.findViewById(R.id.btnPay));
        assertEquals("The card number is not valid.", dialogText(card));
        ok(card);
        type(card, R.id.txtCardNo4, "5412750012341234");
        click(card.findViewById(R.id.btnPay));
        // An accepted number names the card's type in the confirmation.
        assertEquals("This is a Platinum Mastercard card. Pay LKR 2,000.00 to Example Bank credit card?", dialogText(card));
    }

    @Test
    public void otherBanksCardIsPaidThroughCeftWithAOneTimePin() throws Exception {
        BillPatmentUtilitySourceActivity billers = billers(openBills(), "Credit Cards");
        tapText(billers, "Other bank credit card");
        BillPaymentCreditCardActivity pay = next(billers, BillPaymentCreditCardActivity.class);
        pick(pay, R.id.carouselFrom, 0);
        Spinner banks = pay.findViewById(R.id.spinnerBank);
        // The bank list and the transaction limits load separately; both must be in before
        // selecting a bank and sending, or the form would act on partial data.
        waitFor("the card banks", () -> banks.getCount() == 3);
        // transactionLimits is read by reflection since the screen exposes it no other way.
        waitFor("the limits", () -> !((List<?>) field(pay, "transactionLimits")).isEmpty());
        // Index 2 is the third of the three banks, which the summary names as the beneficiary
        // bank.
        banks.setSelection(2);
        type(pay, R.id.txtOtherBankNo, "4111111111111111");
        type(pay, R.id.txtCardHolderName, "Nimal Perera");
        type(pay, R.id.txtAmount, "5000");
        type(pay, R.id.txtRemark, "May bill");
        click(pay.findViewById(R.id.btnSend));
        CEFTTransactionSummaryActivity summary = next(pay, CEFTTransactionSummaryActivity.class);
        assertEquals("Hill Country Bank", text(summary, R.id.lblBeneficiaryBank));
        click(summary.findViewById(R.id.btnConfirmOk));
        // The one-time PIN goes to the wallet's number, masked to its last four digits.
        assertEquals("A one-time PIN has been sent to ******4567. Enter it to send LKR 5,000.00 to Nimal Perera.", dialogText(summary));
        ok(summary);
        CEFTOTPActivity otp = next(summary, CEFTOTPActivity.class);
        type(otp, R.id.txtOTP, server.lastOtp("CEFT"));
        click(otp.findViewById(R.id.btnVerifyOTP));
        assertEquals("LKR 5,000.00 was sent to Nimal Perera, Hill Country Bank. Reference TXN100001.", dialogText(otp));
        // 250000.00 minus the 5000 sent and a 30.00 charge gives 244970.00.
        assertEquals("244970.00", balance("100200300401"));
    }

    @Test
    public void demoModeShowsItsBillersAndAsksToRegisterInsteadOfPaying() throws Exception {
        HomeActivity home = pilotHome();
        tapTile(home, R.id.menuGrid, "Bill payment");
        BillPatmentUtilitySourceActivity billers = next(home, BillPatmentUtilitySourceActivity.class);
        tapText(billers, "Mobitel");
        BillPaymentActivity bill = next(billers, BillPaymentActivity.class);
        type(bill, R.id.txtMobileNo, "0711234567");
        type(bill, R.id.txtAmount, "500");
        click(bill.findViewById(R.id.btnPay));
        // Demo mode asks the user to register instead of paying.
        assertEquals(bill.getString(R.string.register_now_to_use_this_feature), dialogText(bill));
        // Nothing reached the server's transaction list.
        assertEquals(0, server.list("transactions").length());
    }

    // ---- a merchant's purchases --------------------------------------------------------------

    @Test
    public void merchantsPurchaseIsConfirmedWithTheCustomersPin() throws Exception {
        HomeActivity home = loginAs("0701112223", "111222");
        tapText(home, home.getString(R.string.home_purchase));
        PurchaseActivity purchase = next(home, PurchaseActivity.class);
        type(purchase, R.id.txtMobileNo, "0771234567");
        type(purchase, R.id.txtAmount, "1200");
        click(purchase.findViewById(R.id.btnSend));
        // A merchant's charge is confirmed first on the merchant's own screen.
        assertEquals("Charge 1,200.00 LKR to 0771234567?", dialogText(purchase));
        ok(purchase);
        // The progress dialog is the wait for the customer's approval.
        waitFor("the wait for the customer", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The status check shows once the app's two-minute wait (a real Timer) is over.
        purchase.runOnUiThread(() -> purchase.findViewById(R.id.btnStatusCheck).setVisibility(View.VISIBLE));
        click(purchase.findViewById(R.id.btnStatusCheck));
        // Until the customer acts, the status check only reports the purchase as not approved.
        assertEquals("The customer has not approved the purchase of LKR 1,200.00 yet.", dialogText(purchase));
        ok(purchase);

        click(purchase.findViewById(R.id.btnPending));
        ListView pending = supportDialog(purchase, "request_money_fragment").findViewById(R.id.listPendingRequests);
        waitFor("the pending purchases", () -> pending.getAdapter() != null);
        // The row is built straight from the adapter, so its button carries the listener the
        // adapter attaches.
        View row = pending.getAdapter().getView(0, null, pending);
        assertEquals("0771234567", ((TextView) row.findViewById(R.id.lblMobileNo)).getText().toString());
        click(row.findViewById(R.id.btnConfirmOk));
        PurchasePinActivity pin = next(purchase, PurchasePinActivity.class);
        type(pin, R.id.txtPinNo, "654321");
        click(pin.findViewById(R.id.btnSend));
        // Sending the PIN asks for one more confirmation before the server answers.
        ok(pin);
        assertEquals("The customer's PIN is incorrect.", dialogText(pin));
        ok(pin);
        type(pin, R.id.txtPinNo, "123456");
        click(pin.findViewById(R.id.btnSend));
        ok(pin);
        // TXN100002 because the charge itself took TXN100001.
        assertEquals("LKR 1,200.00 was paid to Sunil Stores. Reference TXN100002.", dialogText(pin));
        // The customer pays 1200: 15000.00 becomes 13800.00, and the merchant's 60000.00 becomes
        // 61200.00.
        assertEquals("13800.00", balance("0771234567"));
        assertEquals("61200.00", balance("0701112223"));
    }

    @Test
    public void giftCardIsRedeemedAtItsMerchantWithTheCustomersPin() throws Exception {
        // The test keeps this reference, so the later balance check passes only if the server
        // updates this stored card in place.
        JSONObject card = new JSONObject().put("referenceNumber", "GC0001").put("giftCardId", "1").put("sender", "0719876543")
                .put("receiver", "0771234567").put("amount", "2000.00").put("balance", "2000.00").put("wish", "");
        server.list("issuedGiftCards").put(card);
        HomeActivity home = loginAs("0701112223", "111222");
        tapText(home, home.getString(R.string.home_purchase));
        PurchaseActivity purchase = next(home, PurchaseActivity.class);
        click(purchase.findViewById(R.id.btnWithGiftCard));
        type(purchase, R.id.txtMobileNo, "0771234567");
        type(purchase, R.id.txtAmount, "1500");
        type(purchase, R.id.txtReferenceNo, "GC0001");
        click(purchase.findViewById(R.id.btnSend));
        ok(purchase);
        // A gift card redeem also waits for the customer's PIN.
        assertEquals("Please ask the customer to enter the PIN to redeem LKR 1,500.00 from the gift card.", dialogText(purchase));
        click(purchase.findViewById(R.id.btnPending));
        ListView pending = supportDialog(purchase, "request_money_fragment").findViewById(R.id.listPendingRequests);
        waitFor("the pending redeems", () -> pending.getAdapter() != null && pending.getAdapter().getCount() == 1);
        // The pending list shows the redeem amount with thousands separators.
        assertEquals("1,500.00", ((TextView) pending.getAdapter().getView(0, null, pending).findViewById(R.id.lblAmount)).getText().toString());
        // Closing the pending list leaves one more confirmation on the purchase screen, whose OK
        // opens the PIN screen.
        click(supportDialog(purchase, "request_money_fragment").findViewById(R.id.btnClose));
        ok(purchase);
        PurchasePinActivity pin = next(purchase, PurchasePinActivity.class);
        type(pin, R.id.txtPinNo, "123456");
        click(pin.findViewById(R.id.btnSend));
        ok(pin);
        assertEquals("LKR 1,500.00 was paid to Sunil Stores. Reference TXN100002.", dialogText(pin));
        // 2000.00 on the card minus the 1500 redeemed leaves 500.00.
        assertEquals("500.00", card.getString("balance"));
        // The merchant's 60000.00 grows by the 1500 redeemed; the customer's wallet is not
        // touched.
        assertEquals("61500.00", balance("0701112223"));
    }

    // ---- gift cards --------------------------------------------------------------------------

    @Test
    public void giftCardIsBoughtSentAndShowsInTheReceiversList() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        tapTile(home, R.id.menuGrid, home.getString(R.string.gift_card_title));
        GiftCardMechantCategoryActivity categories = next(home, GiftCardMechantCategoryActivity.class);
        tapText(categories, "Shopping");
        GiftCardMerchantActivity merchants = next(categories, GiftCardMerchantActivity.class);
        tapText(merchants, "Home Mart Stores");
        GiftCardStoreActivity store = next(merchants, GiftCardStoreActivity.class);
        ListView cards = store.findViewById(R.id.listGiftCards);
        waitFor("the gift cards", () -> cards.getAdapter() != null && cards.getAdapter().getCount() == 2);
        // Opens the first of the store's two cards; the view argument may be null because the
        // listener reads only the position.
        cards.performItemClick(null, 0, 0);
        GiftCardSendActivity send = next(store, GiftCardSendActivity.class);
        type(send, R.id.txtMobileNo, "0779990001");
        click(send.findViewById(R.id.btnSend));
        ok(send);
        // A number without a wallet is warned about before sending; cancel returns to the form.
        assertEquals(send.getString(R.string.gift_card_send_non_wallet, "0779990001"), dialogText(send));
        cancel(send);
        type(send, R.id.txtMobileNo, "0719876543");
        type(send, R.id.txtMessage, "Happy birthday");
        click(send.findViewById(R.id.btnSend));
        assertEquals("Send this gift card to 0719876543?", dialogText(send));
        ok(send);
        assertEquals("The Home Mart 2000 gift card was sent to 0719876543. Reference TXN100001.", dialogText(send));
        // The card cost 2000: 15000.00 becomes 13000.00.
        assertEquals("13000.00", balance("0771234567"));

        // Logging in as the receiver replaces the sender's session.
        HomeActivity kamala = loginAs("0719876543", "654321");
        tapTile(kamala, R.id.menuGrid, kamala.getString(R.string.gift_card_title));
        GiftCardMechantCategoryActivity shop = next(kamala, GiftCardMechantCategoryActivity.class);
        click(shop.findViewById(R.id.btnMyGiftCard));
        GiftCardReceivedActivity received = next(shop, GiftCardReceivedActivity.class);
        ListView list = received.findViewById(R.id.listGiftCards);
        waitFor("the received gift cards", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row names the sender and carries the sending transaction's reference.
        assertTrue(withText(row, "Nimal Perera") != null);
        assertTrue(withText(row, "TXN100001") != null);
        click(row.findViewById(R.id.btnWish));
        assertEquals("Happy birthday", ((TextView) topFragment(received).getView().findViewById(R.id.txtWish)).getText().toString());
        click(topFragment(received).getView().findViewById(R.id.btnClose));
        // Closing the wish dialog leaves no framework dialog with a view on screen.
        assertEquals(null, topFragment(received));
    }

    // ---- wallet money ------------------------------------------------------------------------

    @Test
    public void walletIsToppedUpFromALinkedAccount() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btn_topup));
        View form = supportDialog(home, "topup_fragment");
        // Position 1 is account 100200300402.
        pick(form, R.id.carousel, 1);
        ((EditText) form.findViewById(R.id.txtAmount)).setText("2000");
        click(form.findViewById(R.id.btnSend));
        assertEquals("Top up 2,000.00 LKR from account 100200300402?", dialogText(home));
        ok(home);
        assertEquals("LKR 2,000.00 was added to your wallet from 100200300402. Reference TXN100001.", dialogText(home));
        // The wallet gains 2000, 15000.00 to 17000.00; the account falls from 80000.00 to
        // 78000.00.
        assertEquals("17000.00", balance("0771234567"));
        assertEquals("78000.00", balance("100200300402"));
    }

    @Test
    public void walletMoneyIsReturnedToTheBank() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btnReturnToBank));
        View form = supportDialog(home, "return_to_bank_fragment");
        pick(form, R.id.carousel, 0);
        // Read before the transfer, so it still shows the account's starting balance.
        assertEquals("250,000.00 LKR", shownBalance(form, R.id.carousel, 0));
        ((EditText) form.findViewById(R.id.txtAmount)).setText("3000");
        click(form.findViewById(R.id.btnSend));
        ok(home);
        assertEquals("LKR 3,000.00 was moved from your wallet to 100200300401. Reference TXN100001.", dialogText(home));
        assertEquals("12000.00", balance("0771234567"));
        // 3000 moves back: the wallet falls to 12000.00 and the account rises to 253000.00.
        assertEquals("253000.00", balance("100200300401"));
    }

    @Test
    public void moneyIsSentToAWalletAndKeptForANumberWithoutOne() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btnSendMoney));
        sendMoney(home, "0719876543", "1000");
        assertEquals("Send 1,000.00 LKR to 0719876543?", dialogText(home));
        ok(home);
        assertEquals("LKR 1,000.00 was sent to 0719876543. Reference TXN100001.", dialogText(home));
        // The receiving wallet started at 5000.00.
        assertEquals("6000.00", balance("0719876543"));
        cancel(home);

        click(home.findViewById(R.id.btnSendMoney));
        // 0779990001 has no wallet, so the money is held for it instead of being refused.
        sendMoney(home, "0779990001", "500");
        ok(home);
        // An extra notice for the number without a wallet comes before the receipt.
        assertEquals("500.00 LKR sent to 0779990001.", dialogText(home));
        ok(home);
        assertEquals("LKR 500.00 was sent to 0779990001. Reference TXN100002.", dialogText(home));
        // Both sends come off the wallet: 15000.00 minus 1000 and 500 gives 13500.00.
        assertEquals("13500.00", balance("0771234567"));
        // The held 500.00 sits in a temporary wallet keyed by the number.
        assertEquals("500.00", server.find("temporaryWallets", "accountNumber", "0779990001").getString("balance"));
    }

    @Test
    public void sendingIsRefusedForAnEmptyAmountOrAShortBalance() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btnSendMoney));
        DialogFragment form = sendMoney(home, "0719876543", "");
        // An empty amount is caught on the field, so nothing is sent.
        assertEquals(home.getString(R.string.error_transfer_send_money_empty_amount),
                ((EditText) form.getView().findViewById(R.id.txtAmount)).getError().toString());
        ((EditText) form.getView().findViewById(R.id.txtAmount)).setText("20000");
        click(form.getView().findViewById(R.id.btnSend));
        ok(home);
        // 20000 is more than the 15000.00 in the wallet, so the transfer is refused and the
        // balance stays.
        assertEquals("Your wallet's balance is not enough for this transfer.", dialogText(home));
        assertEquals("15000.00", balance("0771234567"));
    }

    // ---- money requests and purchases to approve ---------------------------------------------

    @Test
    public void requestShowsInTheOtherWalletsPendingList() throws Exception {
        HomeActivity home = loginAs("0771234567", "123456");
        tapTile(home, R.id.menuGrid, home.getString(R.string.menu_transfer));
        TransferGridActivity grid = next(home, TransferGridActivity.class);
        tapText(grid, grid.getString(R.string.transfer_request_money));
        // Request money uses a framework DialogFragment, looked up in the framework fragment
        // manager.
        DialogFragment form = (DialogFragment) grid.getFragmentManager().findFragmentByTag("send_money_fragment");
        ((EditText) form.getView().findViewById(R.id.txtWalletNumber)).setText("0719876543");
        ((EditText) form.getView().findViewById(R.id.txtAmount)).setText("750");
        click(form.getView().findViewById(R.id.btnSend));
        ok(grid);
        assertEquals("Your request for LKR 750.00 was sent to 0719876543.", dialogText(grid));

        loginAs("0719876543", "654321");
        // The requested wallet learns of the request from a push notification.
        HomeActivity kamala = tapNotification("Nimal asked you for LKR 750.00.");
        ListView requests = supportDialog(kamala, "request_money_fragment").findViewById(R.id.listPendingRequests);
        waitFor("the requests", () -> requests.getAdapter() != null);
        View row = requests.getAdapter().getView(0, null, requests);
        assertEquals("Nimal Perera(0771234567) " + kamala.getString(R.string.request_money_requested),
                ((TextView) row.findViewById(R.id.lblRequesterName)).getText().toString());
        assertEquals("750.00", ((TextView) row.findViewById(R.id.lblAmount)).getText().toString());
    }

    @Test
    public void requestsMadeToMeArePaidOrRejected() throws Exception {
        // Two pending requests seeded straight into the server, with ids 1 and 2.
        request("1", "400.00");
        request("2", "900.00");
        HomeActivity home = loginAs("0771234567", "123456");
        // A wallet with pending requests shows them in a dialog right after login.
        ListView requests = supportDialog(home, "request_money_fragment").findViewById(R.id.listPendingRequests);
        waitFor("the requests", () -> requests.getAdapter() != null && requests.getAdapter().getCount() == 2);
        // Row 0 is paid and row 1 is rejected, so each request ends in its own status.
        click(requests.getAdapter().getView(0, null, requests).findViewById(R.id.btnConfirmOk));
        assertEquals("Send 400.00 LKR to 0719876543?", dialogText(home));
        ok(home);
        assertEquals("LKR 400.00 was sent to 0719876543. Reference TXN100001.", dialogText(home));
        ok(home);
        // A paid request leaves the list, leaving one.
        waitFor("the list without it", () -> requests.getAdapter().getCount() == 1);
        click(requests.getAdapter().getView(0, null, requests).findViewById(R.id.btnConfirmCancel));
        ok(home);
        waitFor("the empty list", () -> requests.getAdapter().getCount() == 0);
        // Only the 400 paid moves: 15000.00 becomes 14600.00 and the requester's 5000.00 becomes
        // 5400.00.
        assertEquals("14600.00", balance("0771234567"));
        assertEquals("5400.00", balance("0719876543"));
        // S marks the paid request and R the rejected one.
        assertEquals("S", server.find("moneyRequests", "requestMoneyID", "1").getString("status"));
        assertEquals("R", server.find("moneyRequests", "requestMoneyID", "2").getString("status"));
    }

    /** The merchant's purchase screen once it charged customer 0771234567, who is then the logged-in wallet. */
    private PurchaseActivity chargeCustomer(String merchant, String pin, String amount) throws Exception {
        // One process stands for both phones: the customer is logged in, and the merchant's
        // charge goes out with the merchant's session.
        HomeActivity merchantHome = loginAs(merchant, pin);
        // Saved right after the merchant's login, before the customer's login replaces it.
        String merchantSession = AppUtils.suffix;
        tapText(merchantHome, merchantHome.getString(R.string.home_purchase));
        PurchaseActivity purchase = next(merchantHome, PurchaseActivity.class);
        type(purchase, R.id.txtMobileNo, "0771234567");
        type(purchase, R.id.txtAmount, amount);
        // The purchase form is filled before this login, so the merchant's screen survives the
        // switch.
        loginAs("0771234567", "123456");
        String customerSession = AppUtils.suffix;
        // The charge must leave with the merchant's session, so it is put back just for the send
        // and its confirmation.
        AppUtils.suffix = merchantSession;
        click(purchase.findViewById(R.id.btnSend));
        ok(purchase);
        // Restored afterwards so everything the test does next acts as the customer.
        AppUtils.suffix = customerSession;
        return purchase;
    }

    @Test
    public void customerApprovesAMerchantsPurchaseFromItsPushMessage() throws Exception {
        PurchaseActivity purchase = chargeCustomer("0701112223", "111222", "800");
        // The notification carries the charge's trace number TXN100001; the payment gets
        // TXN100002.
        HomeActivity home = tapNotification("Sunil asks you to pay LKR 800.00. Trace number TXN100001.");
        View dialog = supportDialog(home, "request_money_fragment");
        ((Spinner) dialog.findViewById(R.id.spinnerType)).setSelection(1);
        click(dialog.findViewById(R.id.btnSendYourSelf));
        assertEquals(home.getString(R.string.do_you_want_to_pay_from_wallet), dialogText(home));
        ok(home);
        assertEquals("LKR 800.00 was paid to Sunil Stores. Reference TXN100002.", dialogText(home));
        // The merchant's purchase screen also learns of the approval.
        assertEquals("0771234567 approved the purchase of LKR 800.00. Reference TXN100002.", dialogText(purchase));
        assertEquals("14200.00", balance("0771234567"));
        // 15000.00 minus 800 gives 14200.00; the merchant's 60000.00 becomes 60800.00.
        assertEquals("60800.00", balance("0701112223"));
    }

    @Test
    public void customerApprovesAPurchaseWithTheRegisteredCard() throws Exception {
        PurchaseActivity purchase = chargeCustomer("0702223334", "222333", "410");
        HomeActivity home = tapNotification("Mala asks you to pay LKR 410.00. Trace number TXN100001.");
        View dialog = supportDialog(home, "request_money_fragment");
        ((Spinner) dialog.findViewById(R.id.spinnerType)).setSelection(2);
        pick(dialog, R.id.carousel, 0);
        click(dialog.findViewById(R.id.btnSendYourSelf));
        assertEquals(home.getString(R.string.do_you_want_to_pay_from_credit_card), dialogText(home));
        ok(home);
        assertEquals("LKR 410.00 was paid to Mala Traders. Reference TXN100002.", dialogText(home));
        assertEquals("0771234567 approved the purchase of LKR 410.00. Reference TXN100002.", dialogText(purchase));
        // The card pays, so the wallet keeps its 15000.00 while the merchant's 20000.00 becomes
        // 20410.00.
        assertEquals("15000.00", balance("0771234567"));
        assertEquals("20410.00", balance("0702223334"));
    }

    // ---- a number from the contacts ----------------------------------------------------------

    @Test
    public void numberIsPickedFromTheContacts() throws Exception {
        // Registers the Contacts provider under the contacts authority, so the app's contact
        // queries reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Without this grant the app would not reach the contact pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        HomeActivity home = loginAs("0771234567", "123456");
        click(home.findViewById(R.id.btnSendMoney));
        DialogFragment form = (DialogFragment) home.getFragmentManager().findFragmentByTag("send_money_fragment");
        click(form.getView().findViewById(R.id.btnContact));
        Intent pick;
        // Other screens may have been started for a result first, so they are skipped until the
        // pick intent appears.
        do {
            pick = shadowOf(home).getNextStartedActivityForResult().intent;
        } while (!Intent.ACTION_PICK.equals(pick.getAction()));
        Uri kamala = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7");
        // Answers the pick with contact 7, as the contacts app would.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(kamala));
        idle();
        ListView numbers = ((DialogFragment) home.getFragmentManager().findFragmentByTag("contact")).getView().findViewById(R.id.listAccounts);
        // The provider gives +94 71 987 6543, so this row shows the number reduced to its
        // ten-digit local form.
        tapRow(numbers, "0719876543");
        assertEquals("0719876543", ((EditText) form.getView().findViewById(R.id.txtWalletNumber)).getText().toString());
    }

    /** The phone's contacts: contact 7 has two numbers and no e-mail address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Any path under /contacts returns the single contact 7, marked as having a phone
            // number.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contact = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contact.addRow(new Object[] {"7", "Kamala", "1"});
                return contact;
            }
            // Every other query gets a cursor with only a number column, empty unless it asks for
            // phone numbers of contact 7; an e-mail query therefore finds nothing.
            MatrixCursor data = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Phone numbers come back only for the exact phone content URI with contact 7 as the
            // first selection argument.
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "7".equals(selectionArgs[0])) {
                data.addRow(new Object[] {"077 123 0000"});
                data.addRow(new Object[] {"+94 71 987 6543"});
            }
            return data;
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // The remaining methods make the provider read-only: nothing is stored, deleted or
            // updated.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ---- helpers -----------------------------------------------------------------------------

    /** Waits for the one push notification, checks its text and opens Home from its tap. */
    private static HomeActivity tapNotification(String text) throws Exception {
        ShadowNotificationManager notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // Exactly one notification must exist, so a leftover one from earlier in the test fails
        // the wait.
        waitFor("the notification", () -> notifications.size() == 1);
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals(text, shadowOf(notification).getContentText().toString());
        // Sending the content intent stands in for the user's tap, and the activity it starts is
        // recorded on the application.
        notification.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Home is built from the tapped intent, so it handles the notification's extras as on a
        // real tap.
        return Robolectric.buildActivity(HomeActivity.class, tap).setup().get();
    }

    /** From Home's bill tile to the bill categories. */
    private BillPaymentCategoryActivity openBills() {
        // Bills are always paid here by wallet 0771234567.
        HomeActivity home = loginAs("0771234567", "123456");
        tapTile(home, R.id.menuGrid, home.getString(R.string.menu_bill));
        return next(home, BillPaymentCategoryActivity.class);
    }

    private static BillPatmentUtilitySourceActivity billers(BillPaymentCategoryActivity categories, String category) {
        // The category tap opens the biller list for that category.
        tapText(categories, category);
        return next(categories, BillPatmentUtilitySourceActivity.class);
    }

    /** Fills the send money form the home screen shows and taps send. */
    private static DialogFragment sendMoney(HomeActivity home, String walletNo, String amount) {
        // The form is a framework DialogFragment shown by the home screen under the
        // send_money_fragment tag.
        DialogFragment form = (DialogFragment) home.getFragmentManager().findFragmentByTag("send_money_fragment");
        ((EditText) form.getView().findViewById(R.id.txtWalletNumber)).setText(walletNo);
        ((EditText) form.getView().findViewById(R.id.txtAmount)).setText(amount);
        // Returns the form so callers can read field errors or type again after a refusal.
        click(form.getView().findViewById(R.id.btnSend));
        return form;
    }

    /** A money request from Kamala to Nimal, as RequestMoney keeps it. */
    private void request(String id, String amount) throws Exception {
        // Status P marks the request as pending and seenByUser false as not yet seen, matching how
        // the server keeps its own requests.
        server.list("moneyRequests").put(new JSONObject().put("requestMoneyID", id).put("requesterName", "Kamala Silva")
                .put("requesterAccountNo", "0719876543").put("receiverAccountNo", "0771234567").put("amount", amount)
                .put("description", "Money request from 0719876543").put("status", "P").put("seenByUser", false)
                .put("createdDate", "2025-06-01T10:00:00"));
    }

    /** The balance the account carousel shows for the account at position. */
    private static String shownBalance(View root, int carouselId, int position) {
        // The carousel may not have laid out the item, so the holder is made and bound here.
        RecyclerView.Adapter adapter = ((CarouselView) root.findViewById(carouselId)).getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) root.findViewById(carouselId), adapter.getItemViewType(position));
        // Binding the fresh holder at position makes the text come from the adapter whether or not
        // that item is on screen.
        adapter.bindViewHolder(holder, position);
        return ((TextView) holder.itemView.findViewById(R.id.lblAmount)).getText().toString();
    }

    /** Taps the list row whose name is text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter just to read its txtName.
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.txtName)).getText().toString())) {
                // The matching row is clicked with its position, and idle runs the work the click
                // posts.
                list.performItemClick(row, i, 0);
                idle();
                return;
            }
        }
        // A missing row fails the test with the text asked for.
        throw new AssertionError("no row " + text);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // null when the field shows no error.
        return error == null ? null : error.toString();
    }

    /** The newest framework dialog the activity shows, or null. */
    private static DialogFragment topFragment(Activity activity) {
        // Idling first lets pending fragment transactions finish, so a just-closed dialog has
        // already gone.
        idle();
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        // Walks from the newest fragment back, skipping fragments that are not dialogs or have no
        // view.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i) instanceof DialogFragment && fragments.get(i).getView() != null) {
                return (DialogFragment) fragments.get(i);
            }
        }
        return null;
    }

    /** Taps cancel on the newest confirmation. */
    private static void cancel(Activity activity) {
        // The confirmation may not be showing yet when the caller gets here, so it is polled.
        waitFor("a dialog on " + activity.getClass().getSimpleName(), () -> topDialog(activity) != null);
        click(topDialog(activity).getView().findViewById(R.id.btnConfirmCancel));
    }
}

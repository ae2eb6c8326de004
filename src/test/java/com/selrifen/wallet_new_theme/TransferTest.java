/*
 * Runs each money-moving screen end to end under Robolectric against the inherited test server,
 * then reads account and wallet balances back from the server. A flow starts at the transfer grid
 * or the home menu and goes through a form, a confirmation dialog and a result dialog. Shared
 * helpers open the grid after a customer login, fill a within-bank payment, or take a transfer to
 * another bank as far as its one-time PIN screen. Balances come back as plain decimal strings,
 * while the dialogs show grouped amounts with LKR.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.gtomato.android.ui.widget.CarouselView;
import com.selrifen.wallet_new_theme.views.AgentTopupActivity;
import com.selrifen.wallet_new_theme.views.AgentWithdrawalActivity;
import com.selrifen.wallet_new_theme.views.AgentWithdrawalPendingFragment;
import com.selrifen.wallet_new_theme.views.AgentWithdrawalPinActivity;
import com.selrifen.wallet_new_theme.views.CEFTOTPActivity;
import com.selrifen.wallet_new_theme.views.CEFTTransactionSummaryActivity;
import com.selrifen.wallet_new_theme.views.FavoriteActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.TransferAgentActivity;
import com.selrifen.wallet_new_theme.views.TransferAgentWalletActivity;
import com.selrifen.wallet_new_theme.views.TransferCEFTActivity;
import com.selrifen.wallet_new_theme.views.TransferGridActivity;
import com.selrifen.wallet_new_theme.views.TransferGridAgentActivity;
import com.selrifen.wallet_new_theme.views.TransferWithInDFCCActivity;
import com.selrifen.wallet_new_theme.views.TransferWithYourSelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends WalletTestBase {

    // ---- the transfer grid, own accounts ------------------------------------------------------

    @Test
    public void transferBetweenOwnAccounts() throws Exception {
        // Customer 0771234567 owns accounts 100200300401 and 100200300402, the first two entries
        // in the carousels.
        TransferGridActivity grid = openTransferGrid();
        tapText(grid, grid.getString(R.string.yourself));
        TransferWithYourSelfActivity own = next(grid, TransferWithYourSelfActivity.class);
        pick(own, R.id.carouselFrom, 0);
        pick(own, R.id.carouselTo, 1);
        type(own, R.id.txtAmountYourSelf, "2500");
        click(own.findViewById(R.id.btnSendYourSelf));
        assertEquals("Transfer LKR 2,500.00 from account 100200300401 to account 100200300402?", dialogText(own));
        ok(own);
        assertEquals("LKR 2,500.00 was transferred from 100200300401 to 100200300402. Reference TXN100001.", dialogText(own));
        // 250000.00 less 2500 leaves 247500.00, and the second account goes from 80000.00 to
        // 82500.00; both starting balances appear in the error tests below.
        assertEquals("247500.00", balance("100200300401"));
        assertEquals("82500.00", balance("100200300402"));
    }

    @Test
    public void walletTransferScreenShowsFavouritesToACustomer() {
        // No screen opens TransferAgentActivity today, so it is started directly.
        loginAs("0771234567", "123456");
        TransferAgentActivity transfer = Robolectric.buildActivity(TransferAgentActivity.class).setup().get();
        // After a customer login, this screen shows the favourite button.
        assertEquals(View.VISIBLE, transfer.findViewById(R.id.btnFavorite).getVisibility());
    }

    // ---- within the bank, favourites -----------------------------------------------------------

    @Test
    public void transferWithinTheBankChecksTheReceiver() throws Exception {
        TransferWithInDFCCActivity form = payKamala(openTransferGrid());
        // A payment of 1000 takes the receiver from 42000.00 to 43000.00 and the first account
        // from 250000.00 to 249000.00.
        assertEquals("LKR 1,000.00 was transferred to Kamala Silva, account 100200300501. Reference TXN100001.", dialogText(form));
        assertEquals("249000.00", balance("100200300401"));
        assertEquals("43000.00", balance("100200300501"));
    }

    @Test
    public void finishedTransferIsSavedRepeatedAndDeletedAsAFavourite() throws Exception {
        TransferWithInDFCCActivity form = payKamala(openTransferGrid());
        // Reads and closes the result dialog so that the favourite prompt after it can be
        // answered.
        dialogText(form);
        ok(form);
        // Names the finished transfer, which stores it on the server as a favourite.
        nameFavourite(form, "Rent");
        assertEquals("Rent has been added to your favourites.", dialogText(form));
        ok(form);

        // Closing the dialog returns to the grid, whose favourite button lists the saved
        // favourites.
        TransferGridActivity grid = next(form, TransferGridActivity.class);
        click(grid.findViewById(R.id.btnFavorite));
        FavoriteActivity favourites = next(grid, FavoriteActivity.class);
        View row = favouriteRow(favourites);
        assertEquals("Rent", ((TextView) row.findViewById(R.id.lblNickName)).getText().toString());
        // A tap on the row's surface, not on its swipe actions, repeats the favourite.
        click(((SwipeLayout) row.findViewById(R.id.swipe_layout)).getSurfaceView());

        TransferWithInDFCCActivity repeat = next(favourites, TransferWithInDFCCActivity.class);
        assertEquals("100200300501", text(repeat, R.id.txtDFCCToAccount));
        // The repeat form is filled with the saved receiver and amount, but the source account
        // must be chosen again.
        assertEquals("1000.00", text(repeat, R.id.txtAmountWithinDFCC));
        pick(repeat, R.id.carouselWithDFCC, 0);
        click(repeat.findViewById(R.id.btnSendWithinDFCC));
        dialogText(repeat);
        ok(repeat);
        assertEquals("LKR 1,000.00 was transferred to Kamala Silva, account 100200300501. Reference TXN100002.", dialogText(repeat));
        // A second payment of 1000 takes the receiver to 44000.00 and gets the next reference
        // number.
        assertEquals("44000.00", balance("100200300501"));

        // The swipe layout's delete action, confirmed in a dialog, removes the favourite from the
        // server.
        click(favouriteRow(favourites).findViewById(R.id.delete));
        ok(favourites);
        assertEquals("The favourite Rent has been removed.", dialogText(favourites));
        assertEquals(0, server.list("favourites").length());
        ListView list = favourites.findViewById(R.id.listTransactionHistory);
        // Polls until the list shows no rows.
        waitFor("the emptied list", () -> list.getChildCount() == 0);
    }

    // ---- another bank with a one-time PIN --------------------------------------------------------

    @Test
    public void transferToAnotherBankWithAOneTimePin() throws Exception {
        CEFTOTPActivity otp = ceftToOtp(openTransferGrid());
        // Asks for a new code first; the code typed next is the newest one the server sent for
        // CEFT.
        click(otp.findViewById(R.id.btnRegenerateOTP));
        assertEquals("A new one-time PIN has been sent to ******4567.", dialogText(otp));
        ok(otp);
        type(otp, R.id.txtOTP, server.lastOtp("CEFT"));
        click(otp.findViewById(R.id.btnVerifyOTP));
        assertEquals("LKR 5,000.00 was sent to Sunil Perera, Hill Country Bank. Reference TXN100001.", dialogText(otp));
        // 250000.00 less 5000 and the 30.00 charge gives 244970.00.
        assertEquals("244970.00", balance("100200300401"));
    }

    @Test
    public void otherBankFavouriteIsRepeatedFromItsAccountWithoutAPin() throws Exception {
        TransferGridActivity grid = openTransferGrid();
        // Sends from the second account, so the saved favourite records that account.
        CEFTOTPActivity otp = ceftToOtp(grid, 1);
        type(otp, R.id.txtOTP, server.lastOtp("CEFT"));
        click(otp.findViewById(R.id.btnVerifyOTP));
        dialogText(otp);
        ok(otp);
        nameFavourite(otp, "Sunil");
        assertEquals("Sunil has been added to your favourites.", dialogText(otp));

        click(grid.findViewById(R.id.btnFavorite));
        FavoriteActivity favourites = next(grid, FavoriteActivity.class);
        View row = favouriteRow(favourites);
        // The row text gives the transfer type and the bank on two lines.
        assertEquals("Other Bank Transfer\nHill Country Bank", ((TextView) row.findViewById(R.id.txtDetails)).getText().toString());
        click(((SwipeLayout) row.findViewById(R.id.swipe_layout)).getSurfaceView());
        TransferCEFTActivity repeat = next(favourites, TransferCEFTActivity.class);
        CarouselView accounts = repeat.findViewById(R.id.carouselFrom);
        // The repeat screen selects the favourite's account by itself; the test waits for that and
        // for the limits before sending.
        waitFor("the favourite's account", () -> accounts.getCurrentPosition() == 1);
        waitFor("the limits", () -> !((List<?>) field(repeat, "transactionLimits")).isEmpty());
        click(repeat.findViewById(R.id.btnSend));
        // Unlike the first transfer, the repeat goes from the summary straight to the result, with
        // no one-time PIN screen.
        CEFTTransactionSummaryActivity summary = next(repeat, CEFTTransactionSummaryActivity.class);
        // A second tap while the transfer is on its way sends nothing more.
        View confirm = summary.findViewById(R.id.btnConfirmOk);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        confirm.performClick();
        click(confirm);
        assertEquals("LKR 5,000.00 was sent to Sunil Perera, Hill Country Bank. Reference TXN100003.", dialogText(summary));
        // Two transfers of 5000 plus a 30.00 charge each, taken from 80000.00, leave 69940.00, so
        // the second tap moved no money.
        assertEquals("69940.00", balance("100200300402"));
    }

    // ---- agents ----------------------------------------------------------------------------------

    @Test
    public void agentMovesMoneyBetweenItsAccountsAndWallet() throws Exception {
        // An agent login leads to the agent's version of the transfer grid.
        HomeActivity home = loginAs("0702223334", "222333");
        tapText(home, home.getString(R.string.menu_transfer));
        TransferGridAgentActivity grid = next(home, TransferGridAgentActivity.class);
        tapText(grid, grid.getString(R.string.within_accounts));
        TransferWithYourSelfActivity own = next(grid, TransferWithYourSelfActivity.class);
        // Accounts 100200300701 and 100200300702 are the agent's first two carousel entries.
        pick(own, R.id.carouselFrom, 0);
        pick(own, R.id.carouselTo, 1);
        type(own, R.id.txtAmountYourSelf, "20000");
        click(own.findViewById(R.id.btnSendYourSelf));
        ok(own);
        assertEquals("LKR 20,000.00 was transferred from 100200300701 to 100200300702. Reference TXN100001.",
                dialogText(own));

        // The tiles are read from the resource array: index 0 tops up the wallet from an account,
        // and index 1 moves wallet money to an account, as the balances below show.
        String[] tiles = grid.getResources().getStringArray(R.array.transfer_agent_headers_capital);
        tapText(grid, tiles[0]);
        TransferAgentWalletActivity topUp = next(grid, TransferAgentWalletActivity.class);
        pick(topUp, R.id.carouselWithDFCC, 1);
        type(topUp, R.id.txtAmount, "10000");
        click(topUp.findViewById(R.id.btnSend));
        assertEquals("Top up 10,000.00 LKR from account 100200300702?", dialogText(topUp));
        ok(topUp);
        // Reads the result dialog so that the top-up has finished before the next tile is used.
        dialogText(topUp);

        tapText(grid, tiles[1]);
        TransferAgentWalletActivity toAccount = next(grid, TransferAgentWalletActivity.class);
        pick(toAccount, R.id.carouselWithDFCC, 0);
        type(toAccount, R.id.txtAmount, "5000");
        click(toAccount.findViewById(R.id.btnSend));
        dialogText(toAccount);
        ok(toAccount);
        dialogText(toAccount);
        // Net changes: 100200300701 loses 20000 and gains 5000, 100200300702 gains 20000 and gives
        // 10000, and the agent's wallet gains 10000 and gives 5000.
        assertEquals("285000.00", balance("100200300701"));
        assertEquals("100000.00", balance("100200300702"));
        assertEquals("25000.00", balance("0702223334"));
    }

    @Test
    public void agentTopsUpACustomersWallet() throws Exception {
        // Agent 0701112223 tops up the customer wallet 0719876543.
        HomeActivity home = loginAs("0701112223", "111222");
        tapText(home, home.getString(R.string.home_topup));
        AgentTopupActivity topUp = next(home, AgentTopupActivity.class);
        type(topUp, R.id.txtMobileNo, "0719876543");
        type(topUp, R.id.txtAmount, "2000");
        click(topUp.findViewById(R.id.btnSend));
        assertEquals("Top up 2,000.00 LKR to wallet 0719876543?", dialogText(topUp));
        ok(topUp);
        assertEquals("LKR 2,000.00 was added to the wallet 0719876543. Reference TXN100001.", dialogText(topUp));
        // 2000 moves from the agent's 60000.00 to the customer's 5000.00, giving 58000.00 and
        // 7000.00.
        assertEquals("58000.00", balance("0701112223"));
        assertEquals("7000.00", balance("0719876543"));
    }

    @Test
    public void agentPaysOutCashOnceTheCustomerEntersThePin() throws Exception {
        HomeActivity home = loginAs("0701112223", "111222");
        tapText(home, home.getString(R.string.menu_withdrawal));
        AgentWithdrawalActivity withdrawal = next(home, AgentWithdrawalActivity.class);
        type(withdrawal, R.id.txtMobileNo, "0719876543");
        type(withdrawal, R.id.txtAmount, "1500");
        click(withdrawal.findViewById(R.id.btnSend));
        dialogText(withdrawal);
        ok(withdrawal);
        assertEquals("A withdrawal of LKR 1,500.00 from 0719876543 is waiting for the customer's PIN.", dialogText(withdrawal));
        // The withdrawal waits for the customer's PIN, so the customer's balance is still 5000.00.
        assertEquals("5000.00", balance("0719876543"));

        click(withdrawal.findViewById(R.id.btnPending));
        AgentWithdrawalPendingFragment pending = (AgentWithdrawalPendingFragment)
                withdrawal.getSupportFragmentManager().findFragmentByTag("request_money_fragment");
        ListView list = pending.getView().findViewById(R.id.listPendingRequests);
        // The list's adapter is set only after the server replies, so the test polls for it.
        waitFor("the pending withdrawals", () -> list.getAdapter() != null);
        // Builds the first row straight from the adapter instead of reading the list's laid-out
        // children.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("0719876543", ((TextView) row.findViewById(R.id.lblMobileNo)).getText().toString());
        click(row.findViewById(R.id.btnConfirmOk));

        AgentWithdrawalPinActivity pin = next(withdrawal, AgentWithdrawalPinActivity.class);
        // The PIN screen carries the reference of the pending withdrawal.
        assertEquals("TXN100001", text(pin, R.id.txtReferenceNo));
        type(pin, R.id.txtPinNo, "654321");
        click(pin.findViewById(R.id.btnSend));
        ok(pin);
        assertEquals("LKR 1,500.00 was withdrawn from 0719876543. Please hand over the cash. Reference TXN100001.", dialogText(pin));
        assertEquals("3500.00", balance("0719876543"));
        // 1500 leaves the customer with 3500.00 and takes the agent from 60000.00 to 61500.00.
        assertEquals("61500.00", balance("0701112223"));
    }

    // ---- errors the transfer screens and the server check ---------------------------------------

    @Test
    public void ownAccountTransferNeedsAnAmountAndTwoDifferentAccounts() throws Exception {
        TransferGridActivity grid = openTransferGrid();
        tapText(grid, grid.getString(R.string.yourself));
        TransferWithYourSelfActivity own = next(grid, TransferWithYourSelfActivity.class);
        pick(own, R.id.carouselFrom, 0);
        pick(own, R.id.carouselTo, 1);
        // No amount is typed, so the empty-amount error comes first.
        click(own.findViewById(R.id.btnSendYourSelf));
        assertEquals(own.getString(R.string.error_transfer_send_money_empty_amount), dialogText(own));
        ok(own);

        // The same account on both sides is refused before any request, and the balance stays
        // 250000.00.
        pick(own, R.id.carouselTo, 0);
        type(own, R.id.txtAmountYourSelf, "100");
        click(own.findViewById(R.id.btnSendYourSelf));
        assertEquals(own.getString(R.string.error_please_enter_valid_mobile_casa_to_casa), dialogText(own));
        assertEquals("250000.00", balance("100200300401"));
    }

    @Test
    public void serverRefusesAnUnknownReceiverAndAShortBalance() throws Exception {
        TransferGridActivity grid = openTransferGrid();
        tapText(grid, grid.getString(R.string.within_dfcc));
        TransferWithInDFCCActivity form = next(grid, TransferWithInDFCCActivity.class);
        // Sends from the second account, which holds 80000.00.
        pick(form, R.id.carouselWithDFCC, 1);
        type(form, R.id.txtDFCCToAccount, "100200300999");
        type(form, R.id.txtAmountWithinDFCC, "1000");
        click(form.findViewById(R.id.btnSendWithinDFCC));
        // The server refuses a receiver number that no account has.
        assertEquals("No account of the bank has the number 100200300999.", dialogText(form));
        ok(form);

        type(form, R.id.txtDFCCToAccount, "100200300501");
        // 90000 is more than the 80000.00 held, so the transfer is refused and both balances stay
        // as they were.
        type(form, R.id.txtAmountWithinDFCC, "90000");
        click(form.findViewById(R.id.btnSendWithinDFCC));
        assertEquals("The balance of 100200300402 is not enough for this transfer.", dialogText(form));
        assertEquals("80000.00", balance("100200300402"));
        assertEquals("42000.00", balance("100200300501"));
    }

    @Test
    public void wrongOneTimePinsLeaveTheMoneyAndCancelTheTransfer() throws Exception {
        CEFTOTPActivity otp = ceftToOtp(openTransferGrid());
        // Picks a wrong code whose first digit differs from the first digit of the real code.
        String wrong = server.lastOtp("CEFT").startsWith("1") ? "200000" : "100000";
        // Each of the first two wrong codes uses up one of three tries.
        for (String left : new String[] {"2 attempts", "1 attempt"}) {
            type(otp, R.id.txtOTP, wrong);
            click(otp.findViewById(R.id.btnVerifyOTP));
            assertEquals("The one-time PIN is incorrect. " + left + " left.", dialogText(otp));
            ok(otp);
        }
        type(otp, R.id.txtOTP, wrong);
        click(otp.findViewById(R.id.btnVerifyOTP));
        // The third wrong code cancels the transfer and returns to the grid, with no money moved
        // and no pending transfer left.
        assertEquals("Too many incorrect one-time PINs. The transfer has been cancelled.", dialogText(otp));
        ok(otp);
        next(otp, TransferGridActivity.class);
        assertEquals("250000.00", balance("100200300401"));
        assertEquals(0, server.list("pendingTransfers").length());
    }

    // ---- helpers --------------------------------------------------------------------------------

    private TransferGridActivity openTransferGrid() {
        // Every test that starts from the grid is logged in as customer 0771234567.
        HomeActivity home = loginAs("0771234567", "123456");
        tapText(home, home.getString(R.string.menu_transfer));
        return next(home, TransferGridActivity.class);
    }

    /**
     * Fills a payment of 1000 from the first account to 100200300501 with the remark Rent and
     * confirms it, returning the form while it shows the result.
     */
    private TransferWithInDFCCActivity payKamala(TransferGridActivity grid) {
        tapText(grid, grid.getString(R.string.within_dfcc));
        TransferWithInDFCCActivity form = next(grid, TransferWithInDFCCActivity.class);
        pick(form, R.id.carouselWithDFCC, 0);
        type(form, R.id.txtDFCCToAccount, "100200300501");
        type(form, R.id.txtAmountWithinDFCC, "1000");
        type(form, R.id.txtRemarkWithinDfcc, "Rent");
        click(form.findViewById(R.id.btnSendWithinDFCC));
        assertEquals("Transfer LKR 1,000.00 from 100200300401 to Kamala Silva, account 100200300501?", dialogText(form));
        ok(form);
        return form;
    }

    /** From the grid's other-bank tile to the one-time PIN screen of a CEFT transfer of 5,000. */
    private CEFTOTPActivity ceftToOtp(TransferGridActivity grid) throws Exception {
        return ceftToOtp(grid, 0);
    }

    private CEFTOTPActivity ceftToOtp(TransferGridActivity grid, int account) throws Exception {
        tapText(grid, grid.getString(R.string.other_bank));
        // The other-bank tile opens a popup, read as the latest popup window, and its accounts
        // entry opens the CEFT form.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        tapText(popup.getContentView(), grid.getString(R.string.tooltip_accounts));
        TransferCEFTActivity ceft = next(grid, TransferCEFTActivity.class);
        pick(ceft, R.id.carouselFrom, account);
        Spinner banks = ceft.findViewById(R.id.spinnerBank);
        // Waits for the bank spinner to hold more than two entries, so that index 2 exists before
        // it is selected.
        waitFor("the banks", () -> banks.getCount() > 2);
        // Reads the form's transactionLimits through the field helper and waits until the list is
        // not empty, so the send tap comes after the limits have loaded.
        waitFor("the limits", () -> !((List<?>) field(ceft, "transactionLimits")).isEmpty());
        banks.setSelection(2);
        type(ceft, R.id.txtOtherBankNo, "8001234567");
        type(ceft, R.id.txtAccName, "Sunil Perera");
        type(ceft, R.id.txtAmount, "5000");
        type(ceft, R.id.txtRemark, "Invoice 42");
        click(ceft.findViewById(R.id.btnSend));
        CEFTTransactionSummaryActivity summary = next(ceft, CEFTTransactionSummaryActivity.class);
        // Confirming the summary makes the server send a one-time PIN to the customer's masked
        // number.
        click(summary.findViewById(R.id.btnConfirmOk));
        assertEquals("A one-time PIN has been sent to ******4567. Enter it to send LKR 5,000.00 to Sunil Perera.", dialogText(summary));
        ok(summary);
        return next(summary, CEFTOTPActivity.class);
    }
}

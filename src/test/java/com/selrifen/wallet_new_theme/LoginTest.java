/*
 * Drives the wallet's launch, login, PIN and logout screens under Robolectric against the test
 * server inherited from WalletTestBase. Each test checks both what the screens show and what the
 * server records. A test builds an activity and feeds it taps and text through the base class's
 * helpers. It follows each started screen with next, then checks stored preferences or the
 * server's data. Helpers that read the server's session map or pending logins hold the server's
 * lock while they read.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.selrifen.wallet_new_theme.views.ContactUsActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.LocationActivity;
import com.selrifen.wallet_new_theme.views.LoginActivity;
import com.selrifen.wallet_new_theme.views.LoginSwitchActivity;
import com.selrifen.wallet_new_theme.views.MerchantCategoryActivity;
import com.selrifen.wallet_new_theme.views.PasswordChangeFirstActivity;
import com.selrifen.wallet_new_theme.views.PromotionCategoryActivity;
import com.selrifen.wallet_new_theme.views.SplashActivity;
import com.selrifen.wallet_new_theme.views.URLChangeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import app.api.ApiRequestTask;
import app.config.VoiceHomeActivity;
import app.util.AesCipher;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WalletTestBase {
    // ---- launch, login switch, server URL ------------------------------------------------------

    @Test
    public void launcherRunsItsChecksAndStopsAtAForeignCertificate() {
        Application app = RuntimeEnvironment.getApplication();
        // Replaces the package's signing certificates with one foreign certificate, so the
        // launcher's certificate check sees a value other than the app's own.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c0ffee")};
        // A sticky broadcast is kept by the system, so a receiver the splash screen registers
        // later still gets a connectivity event at once.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Runs the posted work so the launcher's checks finish before the dialog is read.
        idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.singature_mismatch), shadowOf(dialog).getMessage().toString());
        // Both checks together show that the flow stopped at the dialog: no next screen was
        // started and the splash screen stays open.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void loginSwitchChoosesLanguageAndLoginType() {
        // On entry the labels are in English and the branch button carries the white highlight.
        LoginSwitchActivity chooser = Robolectric.buildActivity(LoginSwitchActivity.class).setup().get();
        assertEquals("Customer", text(chooser, R.id.lblCustomer));
        assertEquals("Agent", text(chooser, R.id.lblMerchant));
        assertEquals(Color.WHITE, ((Button) chooser.findViewById(R.id.btn_branch)).getCurrentTextColor());

        // This button switches to Sinhala: the choice is stored as "si" under LAN, the labels are
        // redrawn, and the white highlight moves from the branch button to this one.
        click(chooser.findViewById(R.id.btn_atm));
        assertEquals("si", prefs().getString("LAN", null));
        assertEquals("පාරිභෝගික", text(chooser, R.id.lblCustomer));
        assertEquals(Color.WHITE, ((Button) chooser.findViewById(R.id.btn_atm)).getCurrentTextColor());
        assertFalse(Color.WHITE == ((Button) chooser.findViewById(R.id.btn_branch)).getCurrentTextColor());

        // The agent tile stores login type 2 and opens the login screen, where the grid button is
        // hidden by a zero alpha.
        click(chooser.findViewById(R.id.ivAgent));
        assertEquals(2, prefs().getInt("LoginType", 0));
        LoginActivity login = next(chooser, LoginActivity.class);
        assertEquals(0f, login.findViewById(R.id.btnGrid).getAlpha(), 0f);
    }

    @Test
    public void hiddenButtonPointsTheAppAtAnotherServer() {
        // An unreachable address is stored first, so the URL screen's prefill can be told apart
        // from the test server's address.
        prefs().edit().putString("URL", "http://127.0.0.1:9/").commit();
        LoginSwitchActivity chooser = Robolectric.buildActivity(LoginSwitchActivity.class).setup().get();
        click(chooser.findViewById(R.id.btnInfor));
        URLChangeActivity change = next(chooser, URLChangeActivity.class);
        EditText url = change.findViewById(R.id.txtURL);
        assertEquals("http://127.0.0.1:9/", url.getText().toString());

        // After OK, the login that follows only succeeds if the app now sends its requests to the
        // test server's base URL.
        url.setText(server.baseUrl());
        click(change.findViewById(R.id.btnOK));
        assertTrue(change.isFinishing());
        loginAs("0771234567", "123456");
        assertTrue(loggedIn("0771234567"));
    }

    // ---- device check, login --------------------------------------------------------------------

    @Test
    public void deviceCheckAppliesTheServersSettings() throws Exception {
        // Turns off the sign-up flag before the login screen runs its device check, so the hidden
        // button shows that the reply was applied.
        flag("debitcard-signup").put("isActive", false);
        LoginActivity login = openLogin(1);
        assertEquals(View.GONE, login.findViewById(R.id.btnSignUp).getVisibility());
        // The same reply carries the one-time PIN setting and the CEFT charge, both stored in
        // preferences; the charge of 30.00 is the fee that later shows up in transfers to other
        // banks.
        assertEquals(3, prefs().getInt("CEFT_OTP", 0));
        assertEquals("30.00", prefs().getString("CeftCharge", null));
    }

    @Test
    public void deviceThatLooksLikeAnEmulatorIsStopped() {
        // A build fingerprint of a generic SDK image makes the device look like an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:10/QSR1/1:userdebug/dev-keys");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check finishes away from the test thread, so the test polls until a dialog appears
        // instead of idling once.
        waitFor("the device check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(login.getString(R.string.emulator_rooted_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With no CEFT_OTP in preferences, the device check's settings were never stored.
        assertFalse(prefs().contains("CEFT_OTP"));
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOneReachesHome() {
        LoginActivity login = openLogin(1);
        typeLogin(login, "0771234567", "111111");
        // One wrong PIN leaves two tries, so a wallet allows three wrong PINs, as the lock test
        // further down relies on.
        assertEquals("Incorrect wallet number or PIN. 2 attempts left.", alert(login));
        assertFalse(loggedIn("0771234567"));

        typeLogin(login, "0771234567", "123456");
        HomeActivity home = next(login, HomeActivity.class);
        assertTrue(loggedIn("0771234567"));
        // A successful login stores the customer's name from the server's reply.
        assertEquals("Nimal", prefs().getString("NAME", null));
        assertFalse(home.isFinishing());
    }

    // ---- device one-time PIN, expired PIN, forgotten PIN ------------------------------------------

    @Test
    public void newDeviceIsRegisteredWithTheOneTimePin() throws Exception {
        LoginActivity login = openLogin(1);
        typeLogin(login, "0754443332", "135790");
        // This wallet has no registered device, so the login asks for a one-time PIN in a dialog
        // fragment, found here by its tag.
        View otp = supportDialog(login, "request_money_fragment");
        ((EditText) otp.findViewById(R.id.txtOTP)).setText(server.lastOtp("login"));
        click(otp.findViewById(R.id.btnSubmit));

        next(login, HomeActivity.class);
        assertTrue(loggedIn("0754443332"));
        // After the right code, the server's device list for the wallet holds exactly one entry.
        assertEquals("[\"ANDROID-\"]", server.customer("0754443332").getJSONArray("devices").toString());
    }

    @Test
    public void expiredPinContinuesOrIsChanged() throws Exception {
        LoginActivity login = openLogin(1);
        typeLogin(login, "0765554443", "246810");
        // This wallet's PIN has expired; cancelling the prompt keeps the old PIN and goes on to
        // home.
        click(confirmation(login).findViewById(R.id.btnConfirmCancel));
        next(login, HomeActivity.class);
        assertTrue(loggedIn("0765554443"));

        login = openLogin(1);
        typeLogin(login, "0765554443", "246810");
        // The second run on a fresh login screen takes the other branch: OK opens the PIN change
        // screen.
        click(confirmation(login).findViewById(R.id.btnConfirmOk));
        PasswordChangeFirstActivity change = next(login, PasswordChangeFirstActivity.class);
        changePin(change, "246810", "864200", "864200");
        assertEquals("Your PIN has been changed successfully.", alert(change));
        click(alertView(change).findViewById(R.id.btnAlertOk));
        next(change, HomeActivity.class);
        // The server now holds the new PIN, so the change was sent rather than only accepted on
        // the device.
        assertEquals("864200", server.customer("0765554443").getString("pin"));
    }

    @Test
    public void forgottenPinIsReplacedAndChangedAtTheNextLogin() throws Exception {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnForgetPassword));
        View form = supportDialog(login, "request_money_fragment");
        ((EditText) form.findViewById(R.id.txtWalletNo)).setText("0771234567");
        ((EditText) form.findViewById(R.id.txtNic)).setText("851234567V");
        click(form.findViewById(R.id.btnSubmit));
        // The request is confirmed in a second dialog before the temporary PIN is sent; the
        // message hides all but the last four digits of 0771234567.
        click(confirmation(login).findViewById(R.id.btnConfirmOk));
        assertEquals("A temporary PIN has been sent to ******4567. Log in with it and set a new PIN.", alert(login));

        String temporary = server.lastOtp("ForgetPassword");
        // Logging in with the temporary PIN forces a PIN change before home, on the same screen an
        // expired PIN leads to.
        typeLogin(login, "0771234567", temporary);
        PasswordChangeFirstActivity change = next(login, PasswordChangeFirstActivity.class);
        changePin(change, temporary, "202020", "202020");
        click(alertView(change).findViewById(R.id.btnAlertOk));
        next(change, HomeActivity.class);
        assertEquals("202020", server.customer("0771234567").getString("pin"));
    }

    // ---- pilot mode ------------------------------------------------------------------------------

    @Test
    public void pilotModeOpensTheDemoWallet() throws Exception {
        HomeActivity home = pilotHome();
        // A balance of 25000 is shown with digit grouping and two decimals.
        assertEquals("25,000.00", text(home, R.id.lblBalance));
        // The server marks the pilot request for the demo number as verified.
        assertTrue(server.find("pilotRequests", "mobileNo", "0779998887").getBoolean("verified"));
        // Each demo reply is encrypted with a fresh IV, so equal replies do not look alike.
        String reply = AesCipher.decrypt(ApiRequestTask.dataBlobS);
        assertNotEquals(AesCipher.encrypt(reply), AesCipher.encrypt(reply));
        // Decrypting either ciphertext still gives back the same plaintext.
        assertEquals(reply, AesCipher.decrypt(AesCipher.encrypt(reply)));
    }

    // ---- logout ----------------------------------------------------------------------------------

    @Test
    public void logoutFromTheToolbarEndsTheSession() {
        HomeActivity home = loginAs("0771234567", "123456");
        // The toolbar logout opens the login screen at once, but the server's session ends later,
        // so the test polls for it.
        click(home.findViewById(R.id.btnLogOut));
        next(home, LoginActivity.class);
        waitFor("the server to end the session", () -> !loggedIn("0771234567"));
    }

    @Test
    public void idleSessionIsLoggedOffWithAMessage() {
        // Home screens of earlier tests still watch the session: let their watchers stop first.
        VoiceHomeActivity.timeoutHandled = true;
        // Looks through every live thread for one whose class is nested in VoiceHomeActivity; when
        // none is left, no earlier watcher can log off this test's session.
        waitFor("earlier session watchers to stop", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t ->
                t.getClass().getEnclosingClass() == VoiceHomeActivity.class));
        HomeActivity home = loginAs("0771234567", "123456");
        // Six minutes passes the five-minute idle limit named in the message, so the session is
        // logged off and the login screen opens.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        LoginActivity login = next(home, LoginActivity.class);
        assertEquals("You were logged out after 5 minutes without activity.", alert(login));
        waitFor("the server to end the session", () -> !loggedIn("0771234567"));
    }

    // ---- shortcuts before login --------------------------------------------------------------------

    @Test
    public void shortcutsBeforeLoginOpenTheirScreens() {
        LoginActivity login = openLogin(1);
        // Each shortcut starts its own screen from the login screen without a login, and next
        // checks the screen started after each tap.
        click(login.findViewById(R.id.btnCall));
        next(login, ContactUsActivity.class);
        click(login.findViewById(R.id.btnPromotion));
        next(login, PromotionCategoryActivity.class);
        click(login.findViewById(R.id.btnLocation));
        next(login, LocationActivity.class);
        click(login.findViewById(R.id.btnHelp));
        next(login, MerchantCategoryActivity.class);
    }

    // ---- rules and error paths ---------------------------------------------------------------------

    @Test
    public void emptyOrShortFieldsAreCheckedBeforeAnyRequest() throws Exception {
        LoginActivity login = openLogin(1);
        // Empty fields are caught on the device and reported in an alert.
        click(login.findViewById(R.id.btnLogin));
        assertEquals("Please enter your wallet number and PIN.", alert(login));

        ((EditText) login.findViewById(R.id.txtWalletNo)).setText("0771234567");
        ((EditText) login.findViewById(R.id.txtPin)).setText("1234");
        // A four-digit PIN fails the six-digit rule.
        click(login.findViewById(R.id.btnLogin));
        assertEquals("The PIN must have 6 digits.", alert(login));
        // With no failedAttempts on the server's record, neither attempt reached a login request.
        assertFalse(server.customer("0771234567").has("failedAttempts"));
    }

    @Test
    public void loginRefusesTheWrongTypeAndLocksAfterThreeWrongPins() {
        LoginActivity login = openLogin(1);
        // An agent's wallet is refused at the customer login opened with openLogin(1).
        typeLogin(login, "0701112223", "111222");
        assertEquals("This wallet belongs to an agent. Please use the agent login.", alert(login));

        // Three wrong PINs in a row lock the wallet, and the third reply says that it has been
        // locked.
        typeLogin(login, "0719876543", "000000");
        typeLogin(login, "0719876543", "000001");
        typeLogin(login, "0719876543", "000002");
        waitFor("the lock", () -> alert(login).startsWith("Your wallet has been locked"));
        // Even the right PIN is then refused with the locked message, and no session starts.
        typeLogin(login, "0719876543", "654321");
        waitFor("the refusal", () -> alert(login).startsWith("Your wallet is locked"));
        assertFalse(loggedIn("0719876543"));
    }

    @Test
    public void wrongOneTimePinIsRefusedAndEndsTheLogin() {
        LoginActivity login = openLogin(1);
        typeLogin(login, "0754443332", "135790");
        View otp = supportDialog(login, "request_money_fragment");
        ((EditText) otp.findViewById(R.id.txtOTP)).setText(server.lastOtp("login").equals("000000") ? "111111" : "000000");
        click(otp.findViewById(R.id.btnSubmit));
        assertEquals("The one-time PIN is incorrect.", alert(login));
        // Removing this key means its return, awaited below, can only come from the device check
        // running again.
        prefs().edit().remove("CEFT_OTP").commit();
        click(alertView(login).findViewById(R.id.btnAlertOk));
        // Dismissing the alert drops the pending login on the server, which pendingLogins counts.
        waitFor("the login to be dropped", () -> pendingLogins() == 0);
        // The logout's reply sends the login screen back to its device check, nowhere else.
        waitFor("the device check again", () -> prefs().contains("CEFT_OTP"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void pinChangeChecksTheConfirmationAndTheCurrentPin() throws Exception {
        LoginActivity login = openLogin(1);
        typeLogin(login, "0723334445", "112233");
        PasswordChangeFirstActivity change = next(login, PasswordChangeFirstActivity.class);
        // A confirmation that does not match is reported as an error on the confirmation field,
        // not in an alert.
        changePin(change, "112233", "445566", "445567");
        assertEquals("The new PIN and its confirmation do not match.",
                ((EditText) change.findViewById(R.id.txtConfirmPass)).getError().toString());

        // A wrong current PIN is refused by the server, which keeps 112233.
        changePin(change, "999999", "445566", "445566");
        assertEquals("The current PIN is incorrect.", alert(change));
        assertEquals("112233", server.customer("0723334445").getString("pin"));
    }

    // ---- helpers -----------------------------------------------------------------------------------

    private boolean loggedIn(String walletNo) {
        // Holds the server's lock while it reads the session map, whose values are wallet numbers,
        // so the read does not interleave with code that changes the map under the same lock.
        synchronized (server) {
            return server.sessions.containsValue(walletNo);
        }
    }

    private int pendingLogins() {
        synchronized (server) {
            // Counts the entries of pendingLogins; a missing object counts as zero.
            JSONObject pending = server.data.optJSONObject("pendingLogins");
            return pending == null ? 0 : pending.length();
        }
    }

    /**
     * Scans featureFlags for the entry whose featureCode matches and returns it, so the test can
     * change it; an unknown code fails the test with an AssertionError that names the code.
     */
    private JSONObject flag(String code) throws Exception {
        JSONArray flags = server.list("featureFlags");
        for (int i = 0; i < flags.length(); i++) {
            if (code.equals(flags.getJSONObject(i).getString("featureCode"))) return flags.getJSONObject(i);
        }
        throw new AssertionError("no flag " + code);
    }
}

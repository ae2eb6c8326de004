package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.chaos.view.PinView;
import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.LoginActivity;

import app.api.ApiRequestTask;
import bank.BankServer;

/**
 * Starts the bank-server stand-in for each test and points the app's URL setting at it, as
 * URLChangeActivity would. Clicks go through DebouncedClickListener, which drops a click that comes
 * within a second of the last one, so click() moves the clock on first.
 */
public abstract class WalletTestBase {
    protected BankServer server;

    @Before
    public void startServer() throws Exception {
        // Dexter keeps one request at a time in a static; one that an earlier test left open
        // would hold up every later permission check.
        Field dexter = Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        // FileProvider keeps the folders of the first test's app in a static; each test's app
        // has folders of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        server = BankServer.start();
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putString("URL", server.baseUrl()).commit();
        ApiRequestTask.baseUrl = server.baseUrl();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        assertNotNull("no such view", view);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        view.performClick();
        idle();
    }

    /** Runs the main looper until the condition holds: replies arrive on a background thread. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, checks which, and brings that one up. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor("a screen after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * Opens LoginActivity as LoginSwitchActivity leaves it: "LoginType" 1 for the customer
     * button, 2 for the agent one.
     */
    protected static LoginActivity openLogin(int loginType) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
        prefs.edit().putInt("LoginType", loginType).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the device check's settings", () -> prefs.contains("certificate-pinning"));
        return login;
    }

    /** Types the wallet number and the PIN; the sixth digit sends the login. */
    protected static void typeLogin(LoginActivity login, String walletNo, String pin) {
        ((EditText) login.findViewById(R.id.txtWalletNo)).setText(walletNo);
        ((PinView) login.findViewById(R.id.txtPin)).setText(pin);
        idle();
    }

    /**
     * Logs in on the real login screen, with the login type of the wallet's owner, and lands on
     * Home, as a user who has already seen the first-run voice instructions.
     */
    protected HomeActivity loginAs(String walletNo, String pin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit()
                .putBoolean("ISFIRSTTIMEINSTRUCTION", false).commit();
        boolean agent;
        try {
            agent = "agent".equals(server.customer(walletNo).optString("type"));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        LoginActivity login = openLogin(agent ? 2 : 1);
        typeLogin(login, walletNo, pin);
        return next(login, HomeActivity.class);
    }
}

package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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
}

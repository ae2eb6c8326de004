package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import com.chaos.view.PinView;
import androidx.core.content.FileProvider;

import com.gtomato.android.ui.widget.CarouselView;
import com.karumi.dexter.Dexter;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;
import com.selrifen.wallet_new_theme.views.FavoriteActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;
import com.selrifen.wallet_new_theme.views.LoginActivity;

import app.api.ApiRequestTask;
import bank.BankServer;

/**
 * Starts the bank-server stand-in for each test and points the app's URL setting at it, as
 * URLChangeActivity would. Clicks go through DebouncedClickListener, which drops a click that comes
 * within a second of the last one, so click() moves the clock on first. Below the login steps are
 * the helpers that several test classes share: the app's state, taps and fields, and dialogs.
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
        prefs().edit().putString("URL", server.baseUrl()).commit();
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

    /** Recreates the activity as the system does after a rotation, and returns the new one. */
    protected static <T extends Activity> T recreated(T activity) {
        ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        T recreated = controller.recreate().get();
        idle();
        return recreated;
    }

    /**
     * Opens LoginActivity as LoginSwitchActivity leaves it: "LoginType" 1 for the customer
     * button, 2 for the agent one.
     */
    protected static LoginActivity openLogin(int loginType) {
        prefs().edit().putInt("LoginType", loginType).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the device check's settings", () -> prefs().contains("certificate-pinning"));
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
        prefs().edit().putBoolean("ISFIRSTTIMEINSTRUCTION", false).commit();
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

    /** Asks for demo (pilot) mode on the login screen, confirms its OTP and lands on the demo Home. */
    protected HomeActivity pilotHome() {
        LoginActivity login = openLogin(1);
        click(login.findViewById(R.id.btnPilotMode));
        View form = supportDialog(login, "request_money_fragment");
        ((EditText) form.findViewById(R.id.txtNic)).setText("Anura");
        ((EditText) form.findViewById(R.id.txtWalletNo)).setText("0779998887");
        click(form.findViewById(R.id.btnSubmit));
        waitFor("the PIN step", () -> form.findViewById(R.id.layoutOTPEntry).getVisibility() == View.VISIBLE);
        ((EditText) form.findViewById(R.id.txtOTP)).setText(server.lastOtp("PilotMode"));
        click(form.findViewById(R.id.btnSubmit));
        return next(next(login, LoginActivity.class), HomeActivity.class);
    }

    // ---- the app's state ----------------------------------------------------------------------

    /** The app's settings ("USER_PREFS"). */
    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE);
    }

    /** The balance the stand-in holds for the account or wallet. */
    protected String balance(String accountNumber) throws Exception {
        return server.account(accountNumber).getString("balance");
    }

    /** A private field of an object of the app, read by reflection. */
    protected static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A small picture in the app's cache, as the gallery would hand one back. */
    protected static File galleryPhoto(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "gallery.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---- screens ------------------------------------------------------------------------------

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the clickable view around the first text shown with this text. */
    protected static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    protected static void tapText(View root, String text) {
        waitFor("\"" + text + "\"", () -> withText(root, text) != null);
        View view = withText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        click(view);
    }

    /** The first visible text view under view that shows this text, or null. */
    protected static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the tile with this title in a grid of tiles (Home's R.id.menuGrid, for one). */
    protected static void tapTile(Activity activity, int gridId, String title) {
        RecyclerView grid = activity.findViewById(gridId);
        waitFor("the tiles", () -> grid.getAdapter() != null);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            grid.scrollToPosition(i);
            idle();
            View tile = grid.findViewHolderForAdapterPosition(i).itemView;
            if (title.contentEquals(((TextView) tile.findViewById(R.id.tvCard)).getText())) {
                click(tile.findViewById(R.id.card));
                return;
            }
        }
        throw new AssertionError("no tile " + title);
    }

    protected static void pick(Activity activity, int carouselId, int position) {
        pick(activity.getWindow().getDecorView(), carouselId, position);
    }

    /** Waits for the account carousel to fill and brings the account at position into place. */
    protected static void pick(View root, int carouselId, int position) {
        CarouselView carousel = root.findViewById(carouselId);
        waitFor("the accounts", () -> carousel.getAdapter() != null && carousel.getAdapter().getItemCount() > position);
        carousel.scrollToPosition(position);
        idle();
    }

    /** Taps the date button and picks the day and then the time of when. */
    protected static void pickDateTime(Activity activity, int button, Calendar when) {
        click(activity.findViewById(button));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the old PIN, the new one and its confirmation on a PIN change screen and taps OK. */
    protected static void changePin(Activity change, String old, String pin, String confirm) {
        ((EditText) change.findViewById(R.id.txtOldPass)).setText(old);
        ((EditText) change.findViewById(R.id.txtNewPass)).setText(pin);
        ((EditText) change.findViewById(R.id.txtConfirmPass)).setText(confirm);
        click(change.findViewById(R.id.btnOK));
    }

    /** The first row of the favourite list, once it shows. */
    protected static View favouriteRow(FavoriteActivity favourites) {
        ListView list = favourites.findViewById(R.id.listTransactionHistory);
        waitFor("the favourites", () -> list.getAdapter() != null && list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    // ---- dialogs ------------------------------------------------------------------------------

    /** The newest WalletError or confirmation the activity shows, or null. */
    protected static DialogFragment topDialog(Activity activity) {
        List<Fragment> fragments = activity.getFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            View view = fragments.get(i).getView();
            if (fragments.get(i) instanceof DialogFragment && view != null
                    && (view.findViewById(R.id.btnAlertOk) != null || view.findViewById(R.id.btnConfirmOk) != null)) {
                return (DialogFragment) fragments.get(i);
            }
        }
        return null;
    }

    /** Waits for a WalletError or confirmation and returns its message. */
    protected static String dialogText(Activity activity) {
        waitFor("a dialog on " + activity.getClass().getSimpleName(), () -> topDialog(activity) != null);
        View view = topDialog(activity).getView();
        TextView message = view.findViewById(R.id.tvAlertMessage);
        if (message == null) message = view.findViewById(R.id.tvConfirmMessage);
        return message.getText().toString();
    }

    /** Waits for a WalletError or confirmation and taps its OK. */
    protected static void ok(Activity activity) {
        waitFor("a dialog on " + activity.getClass().getSimpleName(), () -> topDialog(activity) != null);
        View view = topDialog(activity).getView();
        View ok = view.findViewById(R.id.btnAlertOk);
        click(ok != null ? ok : view.findViewById(R.id.btnConfirmOk));
    }

    /** Types the nickname into the dialog that asks for it and saves the favourite. */
    protected static void nameFavourite(Activity activity, String name) {
        View dialog = topDialog(activity).getView();
        ((EditText) dialog.findViewById(R.id.txtNickName)).setText(name);
        click(dialog.findViewById(R.id.btnConfirmOk));
    }

    /** The view of the newest shown dialog of the type, once one shows. */
    protected static View newest(Activity activity, Class<? extends DialogFragment> type) {
        View[] view = new View[1];
        waitFor("a " + type.getSimpleName(), () -> {
            view[0] = null;
            for (Fragment fragment : activity.getFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) view[0] = fragment.getView();
            }
            return view[0] != null;
        });
        return view[0];
    }

    /** The view of the newest alert (WalletError) the activity shows, once one shows. */
    protected static View alertView(Activity activity) {
        return newest(activity, WalletError.class);
    }

    /** The message of the newest alert (WalletError), once one shows. */
    protected static String alert(Activity activity) {
        return ((TextView) alertView(activity).findViewById(R.id.tvAlertMessage)).getText().toString();
    }

    /** The view of the newest confirmation (WalletAddToFavoriteConfirmation), once one shows. */
    protected static View confirmation(Activity activity) {
        return newest(activity, WalletAddToFavoriteConfirmation.class);
    }

    /** Closes every alert (WalletError) the activity shows. */
    protected static void dismissAlerts(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof WalletError) ((WalletError) fragment).dismiss();
        }
        idle();
    }

    /** The view of the AndroidX dialog the activity shows under tag, once it shows. */
    protected static View supportDialog(FragmentActivity activity, String tag) {
        waitFor("the " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && activity.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }
}

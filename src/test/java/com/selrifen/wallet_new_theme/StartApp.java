/*
 * Starts a BankServer and points the app at it through both the saved "URL" preference and
 * ApiRequestTask.baseUrl. It then sets a signing certificate on the package and builds the
 * manifest's launcher activity with Robolectric. After a sticky connectivity broadcast, it pumps
 * the main looper for about two seconds so replies and posted work can land. It then takes the
 * screen in front, which is a showing dialog or else the activity window, prints its visible texts
 * and draws it into a PNG. The URL and signature are set before the activity is built, so both are
 * in place before any lifecycle callback runs.
 */
package com.selrifen.wallet_new_theme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.api.ApiRequestTask;
import bank.BankServer;

/**
 * Starts the app the way a phone does: the manifest's launcher activity, with the bank-server
 * stand-in behind the app's URL setting. Prints the screen that shows, with its texts, and saves
 * a picture of it to target/start-screen.png. Run it with the README's start command; it is not
 * one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        BankServer server = BankServer.start();
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the URL is already stored when the launcher starts;
        // apply() would return before the write.
        app.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).edit().putString("URL", server.baseUrl()).commit();
        ApiRequestTask.baseUrl = server.baseUrl();

        // An installed app always carries the certificate it was signed with; this build is signed
        // with none of the bank's, as a build from this checkout would be.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("3082010a0282010100c0ffee")};

        // Taking the launch intent from the package manager makes the run follow whichever
        // activity the manifest marks as launcher; asSubclass throws ClassCastException if that
        // class is not an Activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, postCreate, resume and visible before
        // anything is inspected.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // The phone tells a new receiver the network state at once: the connectivity broadcast is sticky.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 100 rounds of idling with a 20 ms sleep give about two seconds of real time: the sleep
        // lets the server and background threads answer, and each idle runs what they posted to
        // the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is still showing covers the activity, so it becomes the screen drawn; one
        // that was dismissed is ignored.
        View screen = dialog != null && dialog.isShowing()
                ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        // The activity's texts are always listed; the dialog's follow after a marker only when the
        // dialog is the screen.
        collectTexts(activity.getWindow().getDecorView(), texts);
        if (screen != activity.getWindow().getDecorView()) {
            texts.append("  -- dialog --\n");
            collectTexts(screen, texts);
        }
        System.out.println("Launcher activity: " + launcher.getName());
        // An activity that forwarded elsewhere and finished is reported as "(finished)" instead of
        // by its class name.
        System.out.println("Showing: " + (activity.isFinishing() ? "(finished)" : activity.getClass().getSimpleName())
                + (dialog != null && dialog.isShowing() ? " with a dialog" : ""));
        System.out.print(texts);

        // Math.max(1, …) keeps createBitmap from rejecting a zero width or height, as a view that
        // was never laid out reports.
        Bitmap picture = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // the target directory does not exist.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Depth-first walk in child order. A view that is not VISIBLE cuts off its whole subtree, and
     * only non-empty TextView texts are written, each on its own line indented by two spaces.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}

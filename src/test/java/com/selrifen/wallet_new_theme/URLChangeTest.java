/*
 * Robolectric test of the URL screen: it types a base URL, taps OK and checks that the URL reaches
 * both the static ApiRequestTask.baseUrl and the "URL" key of "USER_PREFS", and that the screen
 * then closes.
 */
package com.selrifen.wallet_new_theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.selrifen.wallet_new_theme.views.URLChangeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.api.ApiRequestTask;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class URLChangeTest {
    @Test
    public void okStoresTheUrlAndPointsTheApiAtIt() {
        // Moves the clock two seconds on, past the one-second window in which a click is dropped,
        // so the tap on OK below counts.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        ActivityController<URLChangeActivity> controller = Robolectric.buildActivity(URLChangeActivity.class).setup();
        URLChangeActivity activity = controller.get();
        EditText url = activity.findViewById(R.id.txtURL);
        url.setText("http://127.0.0.1:8080/");
        activity.findViewById(R.id.btnOK).performClick();
        assertEquals("http://127.0.0.1:8080/", ApiRequestTask.baseUrl);
        assertEquals("http://127.0.0.1:8080/", activity.getSharedPreferences("USER_PREFS", Context.MODE_PRIVATE).getString("URL", null));
        assertTrue(activity.isFinishing());
    }
}

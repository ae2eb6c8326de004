/*
 * Ends a user session. redirectToLogin opens the login screen, passing the current isTimeout value
 * as an extra, and then calls performLogout. performLogout sets the stored isLogout flag and posts
 * the decrypted username to the logout endpoint through an ApiRequestTask. isTimeout is static
 * state that callers set before redirecting, so the login screen can tell a timeout from a manual
 * logout.
 */
package app.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiRequestTask;
import app.util.AesCipher;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class SessionManager {
    private static PreferenceStore prefs;
    public static boolean isTimeout = false;
    public static String loggedUser;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP clears the activities above login. Login is started
     * before the logout request is sent.
     */
    public static void redirectToLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putBoolean("ISTIMEOUT", isTimeout);
        intent.putExtras(b);
        context.startActivity(intent);
        performLogout(context);
    }

    public static void performLogout(Context context) {
        prefs = new PreferenceStore(context);
        try {
            // If decryption fails, the exception is swallowed and loggedUser keeps its previous
            // value.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(context.getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        new AesCipher();
        prefs.putBoolean("isLogout", true);
        List<String> theStringList = new ArrayList<>(2);
        String username = prefs.getStringOrEmpty(context.getResources().getString(R.string.logged_user));
        try {
            // If decryption fails, the raw stored string stays in username and is sent as is.
            username = new String(LegacyAesCipher.decrypt(username));
        } catch (Exception e) {
        }
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        AsyncTask placeTask = null;
        try {
            // The cast means the context passed in must be an Activity; request code 999 and the
            // flags are passed through unchanged.
            placeTask = new ApiRequestTask(params, "api/login/logout", (Activity) context, 999, "POST", false, false, false, true);
        } catch (Exception e) {
        }
        placeTask.execute(new List[]{theStringList});
    }
}

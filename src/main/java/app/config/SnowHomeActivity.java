/*
 * Base activity that shows or hides a snowfall view on each resume, based on the current month and
 * a stored per-user special-effect setting.
 */
package app.config;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.SnowFallView;

import java.util.Calendar;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class SnowHomeActivity extends AppCompatActivity {
    private static final String TAG = VoiceHomeActivity.class.getName();
    public static boolean logoutFlag = false;
    public static boolean timeoutFlag = false;
    private String loggedUserName;
    private PreferenceStore preferences;
    public View snowView;

    @Override
    protected void onResume() {
        super.onResume();
        this.preferences = new PreferenceStore(this);
        try {
            // The decrypted user name prefixes the preference key. If decryption fails, the field
            // keeps its old value, which is null on a first resume, so the key becomes
            // "null_SPECIAL_EFFECT".
            this.loggedUserName = new String(LegacyAesCipher.decrypt(this.preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        int specialEffect = this.preferences.getIntOrDefault(this.loggedUserName + "_SPECIAL_EFFECT", 1);
        // Calendar.MONTH is zero-based, so 11 means December.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        this.snowView = (SnowFallView) findViewById(R.id.snow);
        // Snow is shown only in December with the per-user effect on (default 1).
        if (month != 11 || this.snowView == null || specialEffect != 1) {
            // When the view exists but a condition fails it is hidden, for example in November or
            // when the setting is 0; layouts without the view are left alone.
            if (this.snowView != null) {
                this.snowView.setVisibility(View.INVISIBLE);
            }
        } else {
            this.snowView.setVisibility(View.VISIBLE);
        }
    }
}

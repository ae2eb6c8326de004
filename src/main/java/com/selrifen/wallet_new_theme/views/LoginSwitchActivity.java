/*
 * Screen shown before login that picks the app language and the login type. Three buttons each
 * store a language code under "LAN": "en-gb" for branch, "si" for atm, "ta" for merchant. The
 * chosen button takes its red drawable and white text, and the resource locale changes so the
 * three labels redraw. The customer and agent buttons store "LoginType" 1 or 2 and open
 * LoginActivity. Building the screen also stores isLogout as true, and the back button does
 * nothing here.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;

import java.util.Locale;

import app.wallet.ui.DebouncedClickListener;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class LoginSwitchActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * These three buttons choose the language; onClick shows the code each one stores.
     */
    Button branchButton;

    Button atmButton;

    Button merchantButton;

    /**
     * Decrypted once in initViews; stays null when decryption fails.
     */
    private String userName;

    /**
     * Rebuilt from the stored language on every updateLocale call.
     */
    private Locale locale;

    private TextView customerLabel;

    private TextView merchantLabel;

    private TextView selectedLanguageLabel;

    private ImageButton customerButton;

    private ImageButton infoButton;

    private ImageButton agentButton;

    private PreferenceStore preferenceStore;

    /**
     * Re-reads the three strings after updateLocale has changed the configuration, since text
     * already set on screen does not change by itself. Other views keep the text they already
     * have.
     */
    private void updateLabels() {
        TextView textView = this.customerLabel;
        textView.setText(getResources().getString(R.string.customer));
        TextView textView2 = this.merchantLabel;
        textView2.setText(getResources().getString(R.string.merchant));
        TextView textView3 = this.selectedLanguageLabel;
        textView3.setText(getResources().getString(R.string.selected_language));
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated layout.
     * The language buttons go to this activity's onClick and the others to their own handlers.
     * Styles and locale are applied last, once all buttons are bound.
     */
    private void initViews() {
        this.customerLabel = (TextView) findViewById(R.id.lblCustomer);
        this.merchantLabel = (TextView) findViewById(R.id.lblMerchant);
        this.selectedLanguageLabel = (TextView) findViewById(R.id.lblSelectedLanguage);
        PreferenceStore preferenceStore = new PreferenceStore(this);
        this.preferenceStore = preferenceStore;
        try {
            this.userName = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception unused) {
        }
        // isLogout is stored as true each time this screen is built.
        this.preferenceStore.putBoolean("isLogout", true);
        this.customerButton = (ImageButton) findViewById(R.id.ivCustomer);
        this.agentButton = (ImageButton) findViewById(R.id.ivAgent);
        // Customer login stores LoginType 1 before LoginActivity opens; the agent button below
        // stores 2. Any exception is swallowed, leaving the user on this screen.
        this.customerButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                try {
                    LoginSwitchActivity.this.preferenceStore.putInt("LoginType", 1);
                    Intent intent = new Intent(LoginSwitchActivity.this, LoginActivity.class);
                    LoginSwitchActivity.this.startActivity(intent);
                    LoginSwitchActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } catch (Exception unused) {
                }
            }
        });
        this.agentButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                try {
                    LoginSwitchActivity.this.preferenceStore.putInt("LoginType", 2);
                    Intent intent = new Intent(LoginSwitchActivity.this, LoginActivity.class);
                    LoginSwitchActivity.this.startActivity(intent);
                    LoginSwitchActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } catch (Exception unused) {
                }
            }
        });
        this.branchButton = (Button) findViewById(R.id.btn_branch);
        this.atmButton = (Button) findViewById(R.id.btn_atm);
        this.merchantButton = (Button) findViewById(R.id.btn_merchant);
        this.infoButton = (ImageButton) findViewById(R.id.btnInfor);
        // The info button is hidden but still wired to URLChangeActivity.
        this.infoButton.setVisibility(View.GONE);
        this.infoButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                try {
                    Intent intent = new Intent(LoginSwitchActivity.this, URLChangeActivity.class);
                    LoginSwitchActivity.this.startActivity(intent);
                    LoginSwitchActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                } catch (Exception unused) {
                }
            }
        });
        this.branchButton.setOnClickListener(this);
        this.atmButton.setOnClickListener(this);
        this.merchantButton.setOnClickListener(this);
        updateButtonStyles();
    }

    /**
     * Restores the highlight from the saved language. "en-gb" highlights the branch button, "si"
     * the atm button, and any other value (including "ta" or an unknown code) the merchant button.
     * The match ignores case, so "EN-GB" also selects branch. It ends with updateLocale so the
     * labels match.
     */
    private void updateButtonStyles() {
        if (this.preferenceStore.getLanguage().equalsIgnoreCase("en-gb")) {
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_red));
            // White marks the selected button's text; -57525 is an ARGB colour int.
            this.branchButton.setTextColor(Color.WHITE);
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
            this.atmButton.setTextColor(-57525);
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
            this.merchantButton.setTextColor(-57525);
        } else if (this.preferenceStore.getLanguage().equalsIgnoreCase("si")) {
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_red));
            this.atmButton.setTextColor(Color.WHITE);
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
            this.branchButton.setTextColor(-57525);
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
            this.merchantButton.setTextColor(-57525);
        } else {
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_red));
            this.merchantButton.setTextColor(Color.WHITE);
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
            this.branchButton.setTextColor(-57525);
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
            this.atmButton.setTextColor(-57525);
        }
        this.updateLocale();
    }

    /**
     * Writes the stored code into the shared Resources configuration, which every later getString
     * uses; that is why updateLabels runs last.
     */
    public void updateLocale() {
        this.locale = new Locale(this.preferenceStore.getLanguage());
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = this.locale;
        resources.updateConfiguration(configuration, displayMetrics);
        this.updateLabels();
    }

    /**
     * An empty override: pressing back leaves this screen open.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View view) {
        // Each language button repaints all three buttons, so only the tapped one is highlighted,
        // then saves its code under "LAN"; tapping btn_atm, for example, stores "si". Any other id
        // changes nothing here but still reaches updateLocale.
        int id = view.getId();
        if (id == R.id.btn_atm) {
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_red));
            this.atmButton.setTextColor(Color.WHITE);
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
            this.branchButton.setTextColor(-57525);
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
            this.merchantButton.setTextColor(-57525);
            this.preferenceStore.putString("LAN", "si");
        } else if (id == R.id.btn_branch) {
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_red));
            this.branchButton.setTextColor(Color.WHITE);
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
            this.atmButton.setTextColor(-57525);
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_white));
            this.merchantButton.setTextColor(-57525);
            this.preferenceStore.putString("LAN", "en-gb");
        } else if (id == R.id.btn_merchant) {
            this.merchantButton.setBackground(getResources().getDrawable(R.drawable.merchant_red));
            this.merchantButton.setTextColor(Color.WHITE);
            this.branchButton.setBackground(getResources().getDrawable(R.drawable.branch_white));
            this.branchButton.setTextColor(-57525);
            this.atmButton.setBackground(getResources().getDrawable(R.drawable.atm_white));
            this.atmButton.setTextColor(-57525);
            this.preferenceStore.putString("LAN", "ta");
        }
        // Runs after the save and rebuilds the locale from preferenceStore.getLanguage().
        this.updateLocale();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_login_switch);
        getIntent();
        // Follows setContentView so the views it looks up exist.
        initViews();
    }
}

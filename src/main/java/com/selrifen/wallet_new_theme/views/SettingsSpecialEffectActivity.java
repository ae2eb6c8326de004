/*
 * Shows a settings screen with one checkbox row that turns a per-user special-effect value on or
 * off. The value is stored as 1 or 0 under the logged-in user's name plus "_SPECIAL_EFFECT".
 * onCreate reads the encrypted user name and the customer flag from preferences and installs the
 * toolbar. It then calls setupList, which binds the header and voice buttons before attaching
 * SpecialEffectAdapter. The adapter reads the stored value to tick each row's box and writes the
 * value back when the box is tapped. The voice button asks for microphone permission, opens the
 * system speech recognizer, and gets its idle image back when that request returns.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class SettingsSpecialEffectActivity extends VoiceHomeActivity {

    private Toolbar toolbar;
    private PreferenceStore prefs;
    /**
     * Decrypted user name that prefixes every per-user preference key here. If decryption throws
     * it stays null, and Java string concatenation then makes the keys start with "null".
     */
    private String loggedUser;
    /**
     * Read with a default of true, so a missing IS_CUSTOMER entry is treated as a customer. It
     * decides whether the favorite and voice buttons are shown.
     */
    private boolean isCustomer;
    private ImageButton btnLogOut, btnFavorite, btnVoice;
    private TextView notificationBadge;
    private RelativeLayout layoutNotification;
    private ImageView btnNotification;
    private ArrayList<String> effectNames;
    private ArrayList selectedPositions;
    private ListView listView;

    /**
     * Needs prefs, loggedUser and isCustomer already set by onCreate, because it reads the
     * pending-notification flag immediately.
     */
    private void bindViews() {
        btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        btnNotification = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);

        // Only the favorite button depends on the customer flag. Both branches treat the badge the
        // same way: it is hidden when "<user>_NotificationPending" is false or missing, and shown
        // otherwise.
        if (isCustomer){
            btnFavorite.setVisibility(View.VISIBLE);

            if (!prefs.getBooleanOrFalse(loggedUser
                    + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else{
            btnFavorite.setVisibility(View.GONE);

            if (!prefs.getBooleanOrFalse(loggedUser
                    + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }

        /** Click on Notification button **/
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsSpecialEffectActivity.this, NotificationActivity.class);
                startActivity(intent);
                // Forward navigation slides in from the right; onBackPressed plays the mirrored
                // pair when this screen closes.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        /** Click on Logout button **/
        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logout is handed entirely to SessionManager, starting from this activity.
                SessionManager.redirectToLogin(SettingsSpecialEffectActivity.this);
            }
        });

        /** Click on Favorite button **/
        btnFavorite.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsSpecialEffectActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Binds the header and voice buttons first, then builds a one-entry list from a string
     * resource and attaches the adapter to listView1.
     */
    private void setupList() {
        this.bindViews();
        this.setupVoiceButton();
        effectNames = new ArrayList<String>();
        effectNames.add(getResources().getString(R.string.settings_special_effect1));

        listView = (ListView) findViewById(R.id.listView1);
        Bundle myIntentBundle = getIntent().getExtras();

        @SuppressWarnings("unchecked")
        SpecialEffectAdapter adapter = new SpecialEffectAdapter(
                SettingsSpecialEffectActivity.this,
                android.R.layout.simple_list_item_multiple_choice, effectNames);

        // SetupList View
        listView.setHeaderDividersEnabled(true);
        listView.setAdapter(adapter);
        // Single-choice mode is set on the ListView, but the tick a user sees comes from each
        // row's own CheckBox, which the adapter sets from preferences.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(listView);
        selectedPositions = new ArrayList();

    }

    /**
     * Row adapter over the effect names. getItem and getItemId both return the position rather
     * than the string, so callers get the index back.
     */
    public class SpecialEffectAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ArrayList<String> items;
        private CheckBox checkBox;
        private android.content.Context context;

        @SuppressWarnings("unchecked")
        public SpecialEffectAdapter(Activity context, int resources, ArrayList<String> items) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            this.items = items;
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public class ViewHolder {
            public TextView title;
            public CheckBox checkBox;
        }

        /**
         * Builds a new PreferenceStore and decrypts loggedUser again on every call, so each row
         * uses whatever user is currently stored. A decryption failure leaves the previous
         * loggedUser value in place.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            prefs = new PreferenceStore(context);
            try {
                loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
            } catch (Exception e) {
            }

            ViewHolder holder = new ViewHolder();
            View rowView = convertView;
            String temp = "";
            // The guard keeps temp as an empty title if a position beyond the list is ever
            // requested.
            if (position < getCount()) {
                temp = items.get(position);
            }

            // holder was just created, so its title is null and this branch runs on every call.
            // Each call therefore inflates a fresh row, reads the stored value and attaches a new
            // listener; the getTag branch below is not reached.
            if (rowView == null || holder.title == null) {
                rowView = inflater.inflate(R.layout.item_cell_timeout, null);
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
                holder.checkBox = checkBox;
                // Both branches tick the box when the stored value is 1, and a missing entry
                // counts as 1. The effect therefore starts enabled for a user who has never
                // changed it.
                if (position == 0) {
                    holder.checkBox.setChecked(prefs.getIntOrDefault(loggedUser + "_SPECIAL_EFFECT", 1) == 1);
                } else {
                    holder.checkBox.setChecked(prefs.getIntOrDefault(loggedUser + "_SPECIAL_EFFECT", 1) == 1);
                }
                holder.checkBox.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        CheckBox cb = (CheckBox) v;
                        // Both branches write the same key whatever the row's position: 1 when the
                        // box is now checked and 0 when it is unchecked. For example, unticking
                        // stores 0, and the next getView reads 0 and draws the box unchecked.
                        if (listView.getPositionForView(v) == 0) {
                            if (cb.isChecked()) {
                                prefs.putInt(loggedUser + "_SPECIAL_EFFECT", 1);
                            } else {
                                prefs.putInt(loggedUser + "_SPECIAL_EFFECT", 0);
                            }
                        } else {
                            if (cb.isChecked()) {
                                prefs.putInt(loggedUser + "_SPECIAL_EFFECT", 1);
                            } else {
                                prefs.putInt(loggedUser + "_SPECIAL_EFFECT", 0);
                            }
                        }
                    }
                });
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            holder.title.setText(temp);
            return rowView;
        }
    }

    /**
     * The button is hidden for non-customers, but its click listener is attached either way.
     */
    private void setupVoiceButton() {
        btnVoice = (ImageButton) findViewById(R.id.btnVoice);

        if (!isCustomer){
            btnVoice.setVisibility(View.GONE);
        }

        btnVoice.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Requests RECORD_AUDIO through Dexter. When a rationale would be due, the request
                // simply continues without showing any explanation.
                Dexter.withActivity(SettingsSpecialEffectActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                // check if all permissions are granted
                                if (report.areAllPermissionsGranted()) {
                                    // With permission granted, the recognizer opens only when the
                                    // ISVOICE preference is true. Otherwise a WalletError dialog
                                    // shows the google_app_enable message and closes on OK.
                                    if (prefs.getBooleanOrFalse("ISVOICE")){
                                        // Opens the default VoiceRecognition dialog box
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Asks for up to 5 free-form results. Request code 1234 is
                                        // matched in onActivityResult, which swaps the "on" image
                                        // set just below back to the idle one.
                                        startActivityForResult(intent, 1234);
                                        btnVoice.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else{
                                        final WalletError error = new WalletError();
                                        error.setTitle(getResources().getString(R.string.app_name));
                                        error.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                error.dismiss();
                                            }
                                        });
                                        error.setMessage(getResources().getString(R.string.google_app_enable));
                                        error.show(getFragmentManager(), "verify_error");
                                    }
                                }

                                // This check is separate from the grant branch, so a permanently
                                // denied permission brings up the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(SettingsSpecialEffectActivity.this);
                                }
                            }
                        }).check();
            }
        });

    }

    // Goes back the same way as the device back button
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the voice request is handled here. The idle drawable is restored whatever the
        // result code, and the call still reaches the parent class.
        if (requestCode == 1234) {
            btnVoice.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Pull out effect when click the back button on the device **/
    @Override
    public void onBackPressed() {
        // overridePendingTransition is called right after finish so the pull-out animation applies
        // to this exit.
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_special_effect);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        // prefs, loggedUser and isCustomer must be set before setupList, which reads all three
        // through bindViews and setupVoiceButton.
        prefs = new PreferenceStore(SettingsSpecialEffectActivity.this);
        try {
            // The stored user name is encrypted. Any exception is swallowed, leaving loggedUser
            // null on this first read.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);

        // getSupportActionBar relies on the toolbar having just been installed by
        // setSupportActionBar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes to the front, clears the shared session-expired flag and the
        // inherited timeoutHandled flag.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}

/*
 * Lets the user turn two notification modes on or off. The labels come from the vibrate-only and
 * vibrate-with-sound string resources, and each row has a checkbox stored per user as 1 or 0.
 * onCreate reads the user id and the customer flag, then setupOptions wires the toolbar and voice
 * buttons before filling the ListView through the inner VibrateAdapter. The adapter reloads prefs
 * and userId on each getView and saves a row's state on each checkbox click. Voice input uses
 * request code 1234, and onActivityResult resets the button background.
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

public class SettingsNotificationActivity extends VoiceHomeActivity {
    private Toolbar toolbar;
    private PreferenceStore prefs;
    /**
     * Decrypted id of the logged-in user and prefix of every preference key read or written here.
     * The adapter also reassigns it.
     */
    private String userId;
    private ImageButton btnLogout, btnFavorite, voiceBtn;
    private ImageView notificationBtn;
    private RelativeLayout layoutNotification;
    private TextView hotlistHot;
    private boolean isCustomer;
    /**
     * Row labels in display order; index 0 maps to _NOTIF_CONDITION1 and index 1 to
     * _NOTIF_CONDITION2 in VibrateAdapter.
     */
    private ArrayList<String> optionList;
    private ListView listView;
    private ArrayList items;

    /**
     * Clears the shared session-expiry and timeout flags each time this screen comes back to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        SettingsNotificationActivity.timeoutHandled = false;
    }

    /**
     * Shows the favorite button only for customers but gives it no click handler here. The badge
     * follows the user's _NotificationPending flag in both branches.
     */
    private void bindViews() {
        btnLogout = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        notificationBtn = (ImageView) findViewById(R.id.btnNotification);
        hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);
        if (isCustomer) {
            btnFavorite.setVisibility(View.VISIBLE);
            if (prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
                hotlistHot.setVisibility(View.VISIBLE);
            } else {
                hotlistHot.setVisibility(View.GONE);
            }
        } else {
            btnFavorite.setVisibility(View.GONE);
            if (prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
                hotlistHot.setVisibility(View.VISIBLE);
            } else {
                hotlistHot.setVisibility(View.GONE);
            }
        }
        notificationBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsNotificationActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        btnLogout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(SettingsNotificationActivity.this);
            }
        });
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Order matters: bindViews and setupVoiceButton need prefs, userId and isCustomer from
     * onCreate, and listView must be found before the adapter's click handlers use it. The layout
     * id passed to the adapter is not read; rows inflate item_cell_timeout instead.
     */
    private void setupOptions() {
        bindViews();
        setupVoiceButton();
        optionList = new ArrayList<>();
        optionList.add(getResources().getString(R.string.settings_notification_vibrate_only));
        optionList.add(getResources().getString(R.string.settings_notification_vibrate_with_sound));
        listView = (ListView) findViewById(R.id.listView1);
        Bundle bundle = getIntent().getExtras();


        VibrateAdapter adapter = new VibrateAdapter(this, android.R.layout.simple_list_item_multiple_choice, optionList);
        listView.setHeaderDividersEnabled(true);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); // Allow only single
        // item
        // selection
        registerForContextMenu(listView);
        items = new ArrayList();


    }

    /**
     * The button is hidden for non-customers, but the listener is still attached. When a rationale
     * is due, the request continues without any explanation.
     */
    private void setupVoiceButton() {
        voiceBtn = (ImageButton) findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceBtn.setVisibility(View.GONE);
        }
        voiceBtn.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(SettingsNotificationActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // Speech input starts only when the ISVOICE preference is
                                    // true; otherwise a WalletError dialog with the
                                    // google_app_enable message is shown and closed by its OK
                                    // button.
                                    if (prefs.getBooleanOrFalse("ISVOICE")) {
                                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                                        // Request code 1234 is matched in onActivityResult, which
                                        // restores the idle background set on the next line.
                                        startActivityForResult(i, 1234);
                                        voiceBtn.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError pd = new WalletError();
                                        pd.setTitle(getResources().getString(R.string.app_name));
                                        pd.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                pd.dismiss();
                                            }
                                        });
                                        pd.setMessage(getResources().getString(R.string.google_app_enable));
                                        pd.show(getFragmentManager(), "verify_error");
                                    }

                                }
                                // Checked apart from the grant branch, so a permanent denial
                                // always opens the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(SettingsNotificationActivity.this);
                                }
                            }
                        })
                        .check();

            }
        });
    }

    /**
     * Resets the voice button whatever the result code; other request codes go straight to the
     * superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            voiceBtn.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Finishes this screen and returns to whichever screen started it, with a reverse slide
     * animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_notification);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);
        // If decrypting the stored logged-user value throws, the exception is swallowed and userId
        // stays null.
        try {
            userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ex) {

        }
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupOptions();
    }

    /**
     * Backs the two-row list; each row's checkbox reads and writes an int flag, where 1 means
     * checked and 0 unchecked. It writes into the enclosing activity's prefs and userId fields and
     * uses its listView to find which row was clicked.
     */
    public class VibrateAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        private Context context;
        /**
         * Holds the checkbox of the most recently inflated row and is overwritten on each
         * inflation.
         */
        private CheckBox currentBox;
        ArrayList<String> items;

        /**
         * The row argument is accepted but not stored; the layout is chosen in getView.
         */
        public VibrateAdapter(Activity act, int row, ArrayList<String> it) {
            context = act;
            inflater = (LayoutInflater) act.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            items = it;
        }


        @Override
        public int getCount() {
            return items.size();
        }


        /**
         * Returns the boxed position rather than the label, so callers that need the text must
         * read items.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reassigns the activity's prefs and userId on every call, so each row is bound against
         * the values currently stored. The holder is new on each call, so its title is null at the
         * check below. Each call therefore inflates a new row and sets its checkbox from
         * preferences.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            prefs = new PreferenceStore(context);
            try {
                userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
            } catch (Exception ex) {

            }
            final ViewHolder holder = new ViewHolder();
            String tmpData;
            // A position past the list gives an empty label instead of an
            // IndexOutOfBoundsException.
            if (position < getCount()) {
                tmpData = items.get(position);
            } else {
                tmpData = "";
            }

            if (convertView == null || holder.title == null) {
                convertView = inflater.inflate(R.layout.item_cell_timeout, null);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                currentBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
                holder.checkBox = currentBox;

                // A missing key defaults to 1, so both options start checked for a user with no
                // stored choice. Example: with no _NOTIF_CONDITION2 key, row 1 reads 1 and shows
                // as checked.
                if (position == 0) {
                    int time = prefs.getIntOrDefault(userId + "_NOTIF_CONDITION1", 1);
                    if (time == 1) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                } else {
                    int time = prefs.getIntOrDefault(userId + "_NOTIF_CONDITION2", 1);
                    if (time == 1) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }
                }
                holder.checkBox.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        CheckBox checkBox = (CheckBox) v;
                        // The row is found from the clicked view through listView, not from the
                        // captured position. Any index other than 0, including ListView's invalid
                        // position of -1, writes the condition 2 key.
                        int index = listView.getPositionForView(v);
                        if (index == 0) {
                            // By the time the click listener runs, the CheckBox has already
                            // toggled itself, so isChecked gives the new state to store.
                            if (checkBox.isChecked()) {
                                prefs.putInt(userId + "_NOTIF_CONDITION1", 1);
                            } else {
                                prefs.putInt(userId + "_NOTIF_CONDITION1", 0);
                            }
                        } else {
                            if (checkBox.isChecked()) {
                                prefs.putInt(userId + "_NOTIF_CONDITION2", 1);
                            } else {
                                prefs.putInt(userId + "_NOTIF_CONDITION2", 0);
                            }
                        }
                    }
                });
            }
            convertView.setTag(holder);
            // The title is set outside the inflation branch, so it applies to every row returned.
            holder.title.setText(tmpData);
            return convertView;
        }

        /**
         * Pairs a row's title with its checkbox; one is created for each getView call and stored
         * as the row's tag.
         */
        public class ViewHolder {
            public TextView title;
            public CheckBox checkBox;

        }
    }
}

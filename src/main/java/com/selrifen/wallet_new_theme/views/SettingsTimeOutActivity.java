/*
 * Shows a settings screen listing four session-timeout choices, each with a checkbox. The tapped
 * row's index, 0 to 3, is stored per user under "<user>_EXPIRE_TIME" and passed to
 * SessionTimer.setTimeoutLevel. onCreate reads the encrypted user name and the customer flag,
 * installs the toolbar, and calls setupList, which binds the header and voice buttons and attaches
 * TimeOutAdapter. A tap stores the row's position and redraws every visible row; each redrawn row
 * re-reads the stored index, so only the matching row ends up checked. The voice button requests
 * microphone permission before opening the system speech recognizer.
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
import java.util.Collections;
import java.util.List;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class SettingsTimeOutActivity extends VoiceHomeActivity {

    private Toolbar toolbar;
    private PreferenceStore prefs;
    /**
     * Decrypted user name that prefixes the notification and expire-time keys. It stays null if
     * decryption fails, making the keys start with "null".
     */
    private String loggedUser;
    /**
     * Defaults to true when IS_CUSTOMER is missing. It controls the visibility of the favorite and
     * voice buttons.
     */
    private boolean isCustomer;
    private ImageButton btnLogOut, btnFavorite, btnVoice;
    private TextView notificationBadge;
    private RelativeLayout layoutNotification;
    private ImageView btnNotification;
    private ArrayList<String> timeoutOptions;
    /**
     * Positions treated as selected. A row appends its position whenever it is drawn checked, and
     * a tap on a position not in the list replaces the contents with that position.
     */
    private ArrayList selectedPositions;
    private ListView listView;

    private void bindViews() {
        btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        btnNotification = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);

        // Only the favorite button depends on the customer flag. The badge is shown exactly when
        // "<user>_NotificationPending" is true.
        if (isCustomer){
            btnFavorite.setVisibility(View.VISIBLE);

            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else{
            btnFavorite.setVisibility(View.GONE);

            if (!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);
            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }

        /** Click on Notification button **/
        btnNotification.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsTimeOutActivity.this, NotificationActivity.class);
                startActivity(intent);
                // Forward screens slide in from the right; onBackPressed uses the mirrored
                // animations.
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        /** Click on Logout button **/
        btnLogOut.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logout is delegated to SessionManager.
                SessionManager.redirectToLogin(SettingsTimeOutActivity.this);
            }
        });

        /** Click on Favorite button **/
        btnFavorite.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(SettingsTimeOutActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    /**
     * Must run after onCreate has set prefs, loggedUser and isCustomer, since bindViews and
     * setupVoiceButton read them.
     */
    private void setupList() {
        this.bindViews();
        this.setupVoiceButton();
        // List order matters: each string's index is the value stored and sent to SessionTimer.
        // Inserting or reordering entries changes what saved indexes mean.
        timeoutOptions = new ArrayList<String>();
        timeoutOptions.add(getResources().getString(R.string.session_five));
        timeoutOptions.add(getResources().getString(R.string.session_ten));
        timeoutOptions.add(getResources().getString(R.string.session_fifteen));
        timeoutOptions.add(getResources().getString(R.string.session_twenty));

        listView = (ListView) findViewById(R.id.listView1);
        Bundle myIntentBundle = getIntent().getExtras();

        @SuppressWarnings("unchecked")
        TimeOutAdapter adapter = new TimeOutAdapter(
                SettingsTimeOutActivity.this,
                android.R.layout.simple_list_item_multiple_choice, timeoutOptions);

        // SetupList View
        listView.setHeaderDividersEnabled(true);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        registerForContextMenu(listView);
        selectedPositions = new ArrayList();

    }

    /**
     * Row adapter over the timeout labels. getItem and getItemId return the position itself.
     */
    public class TimeOutAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;
        ArrayList<String> items;
        private CheckBox checkBox;
        private Activity activity;

        @SuppressWarnings("unchecked")
        public TimeOutAdapter(SettingsTimeOutActivity activity, int resources, ArrayList<String> items) {
            this.activity = activity;
            this.items = items;
            inflater = (LayoutInflater) activity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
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
         * Creates a fresh PreferenceStore on each call but reuses the loggedUser decrypted in
         * onCreate.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = new ViewHolder();
            View rowView = convertView;
            prefs = new PreferenceStore(activity);

            String temp = "";
            if (position < getCount()) {
                temp = items.get(position);
            }

            // holder is new, so its title is null and this branch runs on every call. Each call
            // inflates a new row and attaches a new listener, and the getTag branch is not
            // reached.
            if (rowView == null || holder.title == null) {
                rowView = inflater.inflate(R.layout.item_cell_timeout, null);
                holder = new ViewHolder();
                holder.title = (TextView) rowView.findViewById(R.id.title);
                checkBox = (CheckBox) rowView.findViewById(R.id.checkBox1);
                holder.checkBox = checkBox;

                // The stored index defaults to 0, so with nothing saved the first option is
                // ticked. For example, a stored 2 ticks only the third row.
                if (position == prefs.getIntOrDefault(loggedUser + "_EXPIRE_TIME", 0)) {
                    holder.checkBox.setChecked(true);
                    // Appended each time the stored row is drawn, so the same position can appear
                    // more than once.
                    selectedPositions.add(position);
                }

                holder.checkBox.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        CheckBox cb = (CheckBox) v;

                        // Stores the tapped position as the new index whatever the box's new
                        // checked state is. Tapping the already chosen row therefore keeps it
                        // chosen after the redraw.
                        prefs.putInt(loggedUser
                                + "_EXPIRE_TIME", position);
                        // If the position is already listed, the adapter's checkBox field is
                        // re-ticked; that field holds the checkbox of the most recently built row.
                        // Otherwise the list is reset to just this position.
                        if (selectedPositions.contains(position)) {
                            checkBox.setChecked(true);
                        } else {
                            selectedPositions.clear();
                            selectedPositions.add(position);
                        }

                        // Passes the same index to SessionTimer right after it is stored.
                        SessionTimer.setTimeoutLevel(position);
                        Collections.sort(selectedPositions);
                        String tempList = "";

                        for (int i = 0; i < selectedPositions.size(); i++) {
                            tempList += selectedPositions.get(i) + ",";
                        }

                        // Redraws all visible rows. Since each row re-reads EXPIRE_TIME, the old
                        // tick disappears and the new one appears; for example, tapping position 1
                        // after 0 leaves only the second row ticked.
                        listView.invalidateViews();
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

    private void setupVoiceButton() {
        btnVoice = (ImageButton) findViewById(R.id.btnVoice);
        // The button is hidden for non-customers, though it still gets a listener.
        if (!isCustomer){
            btnVoice.setVisibility(View.GONE);
        }
        btnVoice.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Requests RECORD_AUDIO through Dexter and continues straight past any rationale
                // prompt.
                Dexter.withActivity(SettingsTimeOutActivity.this)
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
                                    // Once permission is granted, the recognizer starts only if
                                    // the ISVOICE preference is true. Otherwise a WalletError
                                    // dialog shows the google_app_enable message.
                                    if (prefs.getBooleanOrFalse("ISVOICE")){
                                        // Opens the default VoiceRecognition dialog box
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 ties this launch to onActivityResult,
                                        // which restores the idle drawable.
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

                                // Evaluated independently of the grant branch; a permanently
                                // denied permission opens the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(SettingsTimeOutActivity.this);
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
        // Resets the voice button image for any result of the recognizer request, then forwards
        // the call to the parent class.
        if (requestCode == 1234) {
            btnVoice.setBackgroundResource(R.drawable.btn_voice);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /** Callback when click on the back button on the device **/
    @Override
    public void onBackPressed() {
        // finish the current activity
        finish();
        // overridePendingTransition follows finish immediately so this pull-out animation is the
        // one played.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_out);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        prefs = new PreferenceStore(SettingsTimeOutActivity.this);
        try {
            // The stored user name is encrypted; a failure is swallowed and leaves loggedUser
            // null.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);

        // Depends on setSupportActionBar having installed the toolbar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the shared expiry flag and the inherited timeoutHandled flag whenever the screen
        // resumes.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}

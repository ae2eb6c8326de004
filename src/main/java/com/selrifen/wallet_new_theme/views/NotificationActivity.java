/*
 * Shows the logged-in account's notifications in a list, loading unread ones at start and
 * reloading a chosen date range later. onCreate decrypts the account number from preferences and
 * resets that account's pending flag and counter. setupViews then wires the header buttons, list
 * adapter, date and time pickers, search inputs and voice button before fetchUnreadNotifications
 * sends the first request. Picking a date opens a time picker, and once both range fields hold
 * text fetchNotificationsByDate runs. Both requests answer through the three-argument onResponse,
 * which refills the shared notifications list by action code 100 or 200 or shows an error dialog.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.NotificationAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.model.Notification2;

import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.util.AppUtils;

/**
 * Acts as its own ApiCallback for both notification requests and as the listener for the
 * SearchView query text.
 */
public class NotificationActivity extends VoiceHomeActivity implements
        ApiCallback, SearchView.OnQueryTextListener{
    /**
     * Source of the encrypted logged-in user, the customer and voice flags, and the per-account
     * notification keys.
     */
    private PreferenceStore preferences;
    /**
     * Set from the decrypted login value in onCreate and used both as a prefix for preference keys
     * and as the accountNumber query parameter. If decryption throws, it stays null.
     */
    private String accountNumber;

    /**
     * The one list backing the adapter. Each successful response clears and refills it, and
     * setFromDateTime and setToDateTime clear it before fetching again.
     */
    private ArrayList<Notification2> notifications;
    private ListView notificationList;

    /**
     * Taken from the "ACTIVITY" extra, or -1 when the intent has no extras at all; onBackPressed
     * uses it to choose where to go.
     */
    private int sourceActivity;

    private Toolbar toolbar;

    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageButton voiceButton;
    private ImageView notificationButton;
    private TextView hotlistBadge;
    private RelativeLayout notificationLayout;
    /**
     * Read from the IS_CUSTOMER preference; it decides whether the favorite and voice buttons are
     * shown.
     */
    private boolean isCustomer;

    private EditText searchText;
    private ImageButton searchButton;
    /**
     * Set in setupViews; stores the picked day in calendar and then opens the time picker as type
     * 1, the from field.
     */
    DatePickerDialog.OnDateSetListener fromDateListener ;

    /**
     * Same as fromDateListener but opens the time picker as type 2, the to field.
     */
    DatePickerDialog.OnDateSetListener toDateListener ;

    /**
     * Replaced with the current time whenever onCreateDialog builds a date dialog. The date
     * listeners write year, month and day into it, and the time listener then adds hour and
     * minute, so the date must be set before the time.
     */
    private Calendar calendar;
    private DatePickerDialog datePickerDialog;

    private TextView fromDateText;
    private ImageButton fromDateButton;
    private TextView toDateText;
    private ImageButton toDateButton;
    /**
     * These ids are passed to showDialog and must match the literal cases 0 and 1 in
     * onCreateDialog; changing only one side breaks the pairing.
     */
    protected int toDateDialogId = 0;
    protected int fromDateDialogId = 1;
    /**
     * Start at the current time each time showTimePicker runs and are overwritten with the chosen
     * time when it is set.
     */
    int selectedHour;
    int selectedMinute;

    /**
     * The order matters: the preference keys are reset before bindViews reads the same pending
     * key, and setupViews creates the adapter before any response can fill it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notification);

        toolbar  = (Toolbar) findViewById(R.id.toolbar_home);

        preferences = new PreferenceStore(this);
        try {
            // The stored login value is decrypted into bytes and turned into a String with the
            // platform charset. Any exception is swallowed.
            accountNumber = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {

        }
        isCustomer =  preferences.getBooleanOrTrue("IS_CUSTOMER");
        // Marks this account's notifications as seen: the pending flag becomes false and the
        // counter becomes 0 as soon as the screen opens.
        preferences.putBoolean(accountNumber + "_NotificationPending", false);
        String nKey = accountNumber + "_NOTIFICATION";
        preferences.putInt(nKey, 0);

        // Shows the up arrow as a home icon; pressing it calls onSupportNavigateUp.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // setupViews must run before the fetch, because onResponse writes into notifications and
        // redraws notificationList, both created there.
        setupViews();
        fetchUnreadNotifications();
    }

    /**
     * Finds the header widgets and sets their visibility and click handlers. It is called once
     * from setupViews.
     */
    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
        // The badge is handled the same way in both branches, visible only while the account's
        // pending flag is true; only the favorite button depends on isCustomer. onCreate has just
        // written false to that flag.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!preferences.getBooleanOrFalse(accountNumber + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(accountNumber + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        // Opens a new instance of this same activity on top of the current one.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(NotificationActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(NotificationActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(NotificationActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });
    }

    /**
     * Returns true when dateString2 lies strictly between dateString1 minus three calendar months
     * and dateString1, or equals dateString1 to the minute. For example, with dateString1 at 10:00
     * on some day, 09:59 the same day passes, 10:00 passes through the equality test, and 10:00
     * exactly three months earlier fails because both before checks are strict. A parse failure in
     * the comparison returns false. showTimePicker always passes the to time first.
     */
    public static  boolean isDateWithinRange(String dateString1, String dateString2){
        SimpleDateFormat formatter;

        Date date1 = null;
        boolean state = false;
        // This pattern also parses field text whose hour is a single digit, as written by
        // showTimePicker.
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            date1 = formatter.parse(dateString1);
        } catch (ParseException e) {
        }

        Calendar cal = Calendar.getInstance();

        cal.setTime(date1);

        cal.add(Calendar.MONTH, -3);

        String threeMonths = formatter.format(cal.getTime());

        try {
            // Each operand is parsed again for every comparison. The three-month bound is first
            // formatted to text and then parsed back, which drops seconds and milliseconds so it
            // matches the minute precision of the other values.
            if ((formatter.parse(dateString2).before(formatter.parse(dateString1)) && formatter.parse(threeMonths).before(formatter.parse(dateString2)))|| formatter.parse(dateString2).equals(formatter.parse(dateString1)))
            {
                state = true;
            }
        } catch (ParseException e) {
        }
        return state;
    }

    /**
     * Both response branches use this for expireDate and addedDate. The guard keeps substring from
     * throwing on values shorter than 16 characters and returns null unchanged.
     */
    private static String formatServerDate(String value) {
        if (value == null || value.length() < 16) {
            return value;
        }
        return value.substring(0, 10) + ":" + value.substring(11, 16);
    }

    /**
     * Builds the rest of the screen in a fixed order: header, list and adapter, date controls,
     * search, default to date, then voice. The listeners created here rely on adapter and calendar
     * being assigned before they fire.
     */
    private void setupViews() {
        bindViews();

        // Bundle.getInt returns 0 when the key is absent, so an intent with other extras but no
        // "ACTIVITY" ends up mapped to HomeActivity on back.
        Bundle extras = getIntent().getExtras();
        sourceActivity = -1;
        if (extras != null) {
            sourceActivity = extras.getInt("ACTIVITY");
        }

        notifications = new ArrayList<Notification2>();
        notificationList = (ListView) findViewById(R.id.listNotification);
        // The adapter wraps the same notifications instance, so clearing and refilling that list
        // in onResponse is what the list shows once it is redrawn.
        adapter = new NotificationAdapter(NotificationActivity.this, notifications);
        notificationList.setAdapter(adapter);
        notificationList.setTextFilterEnabled(true);

        toDateText = (TextView) findViewById(R.id.txtToDate);
        toDateButton = (ImageButton) findViewById(R.id.btnToDate);

        fromDateText = (TextView) findViewById(R.id.txtFromDate);
        fromDateButton = (ImageButton) findViewById(R.id.btnFromDate);

        // The month passed in is zero-based, as Calendar.MONTH expects, so it is stored without
        // adjustment.
        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                showTimePicker(1);
            }
        };

        // Type 2 tells showTimePicker to validate and write the to field instead of the from
        // field.
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onDateSet(DatePicker view, int year, int month,
                                  int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                showTimePicker(2);
            }
        };

        // showDialog builds a dialog through onCreateDialog only the first time an id is shown and
        // reuses it afterwards, so calendar is reset to the current time only on that first build
        // for each id.
        toDateText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDialog(toDateDialogId);
            }
        });

        toDateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDialog(toDateDialogId);
            }
        });

        fromDateText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDialog(fromDateDialogId);
            }
        });

        fromDateButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                showDialog(fromDateDialogId);
            }
        });

        searchText = (EditText)findViewById(R.id.txtSearch);

        searchButton = (ImageButton)findViewById(R.id.btnSearch);
        // An empty list shows the empty-list message, unless the session has expired. Otherwise
        // non-empty search text is filtered again, although the text watcher below already filters
        // on every keystroke.
        searchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                final WalletError dialog = new WalletError();
                dialog.setTitle(getResources().getString(R.string.app_name));

                dialog.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The check is on the unfiltered source list, so a filter that hides every row
                // does not trigger the empty message.
                if (notifications.size() == 0) {
                    if (!SessionTimer.sessionExpired) {
                        dialog.setMessage(getResources().getString(R.string.history_search_empty_list));
                        dialog.show(getFragmentManager(), "verify_error");
                    }
                } else {

                    // Empty text is skipped here; the text watcher has already restored all rows
                    // for it.
                    if (searchText.getText().toString().length()!=0){

                        adapter.getFilter().filter(searchText.getText().toString());

                    }
                }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {

                // Every change is passed to the filter, so clearing the field shows all rows again.
                adapter.getFilter().filter(cs);

            }
        });

        // A second search input: the activity itself handles its query changes through
        // onQueryTextChange and onQueryTextSubmit.
        searchView = (SearchView)findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);

        // Puts the current time in the to field, so the first completed from pick already has both
        // ends and starts a fetch.
        setDefaultToDate();
        setupVoiceButton();
    }

    /**
     * Sends the GET for unread notifications with an empty parameter list. The account number is
     * appended to the path as typed, so the server's reply depends on accountNumber having been
     * decrypted in onCreate.
     */
    private void fetchUnreadNotifications() {
        List<String> params = new ArrayList<String>(2);

        // Results arrive in onResponse under action 200.
        String methodName = "api/notification/GetUnReadNotificationsByAccountNumber?accountNumber=" + accountNumber;
        ApiRequestTask task = null;
        try {
            // If the constructor throws, the exception is swallowed and task stays null for the
            // execute call below.
            task = new ApiRequestTask(methodName,NotificationActivity.this, 200, "GET", false, true, false);
        } catch (Exception e) {

        }
        task.execute(params);
    }

    /**
     * Reads both range fields, converts them to the server's timestamp format and requests every
     * notification created in that range.
     */
    private void fetchNotificationsByDate() {
        List<String> params = new ArrayList<String>(2);

        getSharedPreferences("PROXYPAY", Context.MODE_PRIVATE);
        String fromDate = fromDateText.getText().toString();
        String toDate = toDateText.getText().toString();
        SimpleDateFormat formatter;
        SimpleDateFormat entryFormatter;

        String from= "";
        String to = "";

        Date fromEntry = null;
        Date toEntry = null;
        // The fields hold "yyyy-MM-dd HH:mm" text, which is re-emitted with seconds and
        // milliseconds: "YYYY-MM-DD 09:05" becomes "YYYY-MM-DD 09:05:00.000".
        formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        entryFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            fromEntry = formatter.parse(fromDate);
            toEntry = formatter.parse(toDate);
            // If either field fails to parse, the remaining assignments are skipped. The failed
            // value, and any not yet converted, stays empty and is sent that way in the query.
            from = entryFormatter.format(fromEntry);
            to = entryFormatter.format(toEntry);

        } catch (ParseException e) {
        }


        // Results arrive in onResponse under action 100.
        String methodName = "api/notification/GetAllNotificationsByCreatedDate?accountNumber=" + accountNumber + "&fromdate=" + from
                + "&toDate=" + to;
        ApiRequestTask task = null;
        try {
            task = new ApiRequestTask(methodName,NotificationActivity.this, 100, "GET", false, true, false);
        } catch (Exception e) {

        }
        task.execute(params);
    }

    /**
     * Fills the to field with the current time in the same "yyyy-MM-dd HH:mm" form that
     * isDateWithinRange and fetchNotificationsByDate parse.
     */
    private void setDefaultToDate() {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        String today = dateFormat.format(cal.getTime());

        toDateText.setText(today);
    }

    /**
     * Hides the voice button for non-customers, but the click listener is attached either way.
     */
    private void setupVoiceButton() {
        voiceButton = (ImageButton)findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Each click asks Dexter for RECORD_AUDIO; the result arrives in
                // onPermissionsChecked.
                Dexter.withActivity(NotificationActivity.this)
                        .withPermissions(android.Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues to the system permission prompt without showing a
                                // separate explanation.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {


                                // Speech input starts only when the permission is granted and the
                                // ISVOICE preference is true. Request code 1234 is matched in
                                // onActivityResult, which restores the button image that is
                                // switched here. The permanent-denial check below runs separately,
                                // not as an else branch.
                                if (report.areAllPermissionsGranted()) {
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {

                                        final WalletError dialog = new WalletError();
                                        dialog.setTitle(getResources().getString(R.string.app_name));
                                        dialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });
                                        dialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        dialog.show(getFragmentManager(), "verify_error");
                                    }
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(NotificationActivity.this);
                                }
                            }
                        }).check();
            }
        });

    }

    /**
     * Opens a 12-hour time picker preset to the current time; type 1 writes the from field and
     * type 2 the to field. The chosen time completes the date already stored in calendar, and the
     * result is checked against the other field before it is accepted.
     */
    private void showTimePicker(final int type) {
        final Calendar c = Calendar.getInstance();
        selectedHour = c.get(Calendar.HOUR_OF_DAY);
        selectedMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog timePickerDialog = new TimePickerDialog(NotificationActivity.this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hourOfDay,
                                          int minute) {
                        // calendar already holds the picked day from the date listener, so after
                        // these two sets it holds the full candidate moment.
                        selectedHour = hourOfDay;
                        selectedMinute = minute;
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                        // A from time is accepted when the to field is empty, or when it falls
                        // inside the three months before the to time (or equals it). Otherwise the
                        // date error dialog is shown and the field is left unchanged. The hour is
                        // written unpadded and the minute padded: 9 and 5 give "9:05".
                        if (type == 1) {
                            if (toDateText.getText().length() == 0
                                    || isDateWithinRange(toDateText.getText().toString(),dateFormat.format(calendar.getTime())))
                                setFromDateTime(hourOfDay + ":" + String.format("%02d", minute));
                            else{
                                final WalletError dialog = new WalletError();
                                dialog.setTitle(getResources().getString(R.string.app_name));

                                dialog.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setMessage(getResources().getString(R.string.history_date_error_message));
                                dialog.show(getFragmentManager(), "empty_error");
                            }

                        } else {
                            // The check is mirrored for a to time: the candidate becomes the upper
                            // bound and the existing from text must fall within the three months
                            // before it.
                            if (fromDateText.getText().length() == 0
                                    || isDateWithinRange(dateFormat.format(calendar.getTime()), fromDateText.getText().toString()))
                                setToDateTime(hourOfDay + ":" + String.format("%02d", minute));
                            else{
                                final WalletError dialog = new WalletError();
                                dialog.setTitle(getResources().getString(R.string.app_name));

                                dialog.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setMessage(getResources().getString(R.string.history_date_error_message));
                                dialog.show(getFragmentManager(), "empty_error");
                            }
                        }
                    }
                }, selectedHour, selectedMinute, false);
        timePickerDialog.show();
    }

    /**
     * Writes the picked day from calendar plus the given time into the from field. When the to
     * field also has text, it empties the list and both filters before requesting the new range.
     */
    private void setFromDateTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        fromDateText.setText(dateFormat.format(calendar.getTime()) + " " + time);

        // Setting searchText to "" also fires the text watcher, so the filter is cleared twice
        // before the fetch.
        if (toDateText.getText().toString().length() != 0) {
            notifications.clear();
            searchText.setText("");
            adapter.getFilter().filter("");
            notificationList.invalidateViews();
            fetchNotificationsByDate();
        }
    }

    /**
     * Same as setFromDateTime for the to field; a fetch starts only when the from field already
     * has text.
     */
    private void setToDateTime(String time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        toDateText.setText(dateFormat.format(calendar.getTime()) + " " + time);

        if (fromDateText.getText().toString().length() != 0) {
            notifications.clear();
            searchText.setText("");
            adapter.getFilter().filter("");
            notificationList.invalidateViews();
            fetchNotificationsByDate();
        }
    }

    /**
     * Starts HomeActivity with a left-to-right transition and does not finish this activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        Intent intent = new Intent(NotificationActivity.this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
        return true;
    }

    @Override
    public void onResponse(String result, int action) {

    }

    /**
     * Successful responses are handled here as well: any errorCode other than 401, 408 or 500
     * falls through to parsing by action, where 100 is the date-range fetch and 200 is the unread
     * fetch. onResponse(String, int) does nothing.
     */
    @Override
    public void onResponse(String result, int action, int errorCode) {
        // Used only for 401 and 408 errors: its OK button dismisses it and opens LoginActivity
        // with ISTIMEOUT set to false.
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));

        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(NotificationActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Plain dismiss-only dialog, used for 500 errors and, through the error alias below, for
        // failed status codes and unreadable JSON.
        final WalletError dialog1 = new WalletError();
        dialog1.setTitle(getResources().getString(R.string.app_name));

        dialog1.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog1.dismiss();
            }
        });

        // Error dialogs are suppressed while SessionTimer.sessionExpired is set; onResume clears
        // that flag.
        if (errorCode == 401 || errorCode == 408) {
            if (!SessionTimer.sessionExpired) {
                dialog.setMessage(result);
                dialog.show(getFragmentManager(), "verify_error");
            }
        }else if (errorCode == 500) {
            if (!SessionTimer.sessionExpired) {
                dialog1.setMessage(result);
                dialog1.show(getFragmentManager(), "verify_error");
            }
        } else {
            // Any other error code, including success, reaches this branch and the reply is parsed
            // by action.
            WalletError error = dialog1;

            // The reply must contain a statusCode; a value equal to ApiRequestTask.enabledValue
            // means data holds an array of notification objects.
            if (action == 100) {
                String message;
                try {
                    JSONObject json = new JSONObject(result);



                    String statusCode = json.getString("statusCode");

                    // Any other status shows the server's message. This path does not check
                    // sessionExpired.
                    if (statusCode.equals(ApiRequestTask.enabledValue)) {
                        notifications.clear();
                        JSONArray dataArray = json.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject c = dataArray.getJSONObject(i);

                            // Storing each json item in variable
                            Notification2 requestDetail = new Notification2();

                            // The literal text "null", which is how a JSON null comes back from
                            // getString, is shown as "Unknown". A missing key throws JSONException
                            // and jumps to the catch; items added before it stay in the list,
                            // which has already been cleared.
                            if (c.getString("message").equals("null")) {
                                requestDetail.setMessage("Unknown");
                            } else {
                                requestDetail.setMessage(c.getString("message"));
                            }
                            requestDetail.setId(c.getString("id"));
                            requestDetail.setStatus(c.getString("status"));
                            // Keeps the first 10 characters, then ":" plus characters 11 to 15, so
                            // "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD:hh:mm". A value shorter
                            // than 16 characters is kept as it is.
                            requestDetail.setExpireDate(formatServerDate(c.getString("expireDate")));
                            requestDetail.setAddedDate(formatServerDate(c.getString("addedDate")));
                            requestDetail.setSender(c.getString("sender"));
                            requestDetail.setReceiver(c.getString("receiver"));
                            // Adding item to the list
                            notifications.add(requestDetail);
                        }

                        // Redraws the visible rows from the refilled list. An empty data array
                        // leaves the list empty.
                        notificationList.invalidateViews();

                    } else {
                        message = json.getString("message");

                        // A missing, empty or literal "null" message falls back to the generic
                        // communication error text.
                        if (message == null || message.equals("") || message.equals("null"))
                            message = getResources().getString(R.string.communication_error_message);

                        error.setMessage(message);
                        error.show(getFragmentManager(), "verify_error");
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing field gets the transfer communication error,
                    // which is shown only while the session has not expired.
                    message = getResources().getString(R.string.communication_error_message_transfer);
                    if (!SessionTimer.sessionExpired) {
                        error.setMessage(message);
                        error.show(getFragmentManager(), "verify_error");
                    }
                }
            } else if (action == 200) {
                String message;
                try {
                    JSONObject json = new JSONObject(result);



                    String statusCode = json.getString("statusCode");

                    if (statusCode.equals(ApiRequestTask.enabledValue)) {
                        notifications.clear();
                        JSONArray dataArray = json.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject c = dataArray.getJSONObject(i);

                            // Storing each json item in variable
                            Notification2 requestDetail = new Notification2();

                            if (c.getString("message").equals("null")) {
                                requestDetail.setMessage("Unknown");
                            } else {
                                requestDetail.setMessage(c.getString("message"));
                            }
                            requestDetail.setId(c.getString("id"));
                            requestDetail.setStatus(c.getString("status"));
                            requestDetail.setExpireDate(formatServerDate(c.getString("expireDate")));
                            requestDetail.setAddedDate(formatServerDate(c.getString("addedDate")));
                            requestDetail.setSender(c.getString("sender"));
                            requestDetail.setReceiver(c.getString("receiver"));
                            // Adding item to the list
                            notifications.add(requestDetail);
                        }

                        notificationList.invalidateViews();

                    } else {
                        message = json.getString("message");

                        if (message == null || message.equals("") || message.equals("null"))
                            message = getResources().getString(R.string.communication_error_message);

                        error.setMessage(message);
                        error.show(getFragmentManager(), "verify_error");
                    }
                } catch (JSONException e) {
                    message = getResources().getString(R.string.communication_error_message_transfer);
                    if (!SessionTimer.sessionExpired) {
                        error.setMessage(message);
                        error.show(getFragmentManager(), "verify_error");
                    }
                }
            }
        }
    }

    // Search Start......
    private NotificationAdapter adapter;
    private SearchView searchView;

    /**
     * A DialogFragment that offers a time picker preset to the current time, using 12- or 24-hour
     * display to match the device setting. Its onTimeSet does nothing with the chosen time.
     */
    public static class TimePicker extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), this, hour, minute,
                    android.text.format.DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay,
                              int minute) {

        }
    }

    /**
     * Builds the date dialog that showDialog asks for: id 0 feeds toDateListener and id 1 feeds
     * fromDateListener, both starting on today. calendar is replaced here, so a date picked
     * earlier in a different dialog does not carry over.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Use the current date as the default date in the picker
        calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        switch (id) {
            case 0:
                datePickerDialog = new DatePickerDialog(this,
                        toDateListener, year, month, day);
                break;
            case 1:
                datePickerDialog = new DatePickerDialog(this,
                        fromDateListener, year, month, day);
                break;
            default:
                break;
        }

        // Blocks future days, so neither end of the range can be later than today.
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());

        return datePickerDialog;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An emptied SearchView also clears the list filter; every query filters the adapter, so
        // an empty one shows all rows again.
        if (TextUtils.isEmpty(newText)) {
            notificationList.clearTextFilter();
        }
        adapter.getFilter().filter(newText);
        return true;
    }

    /**
     * Returning false leaves submit handling to the SearchView's default action; filtering already
     * happens in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    // Search End.....
    @Override
    protected void onResume() {
        // These static flags decide whether onResponse and the search button show their dialogs.
        // Clearing them here lets dialogs appear again each time the screen comes back to the
        // front.
        super.onResume();

        // Reset static session flags
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

    /**
     * Request code 1234 comes from the voice button. The button image is restored whatever the
     * result code, and the result data is not read here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a source (-1) the activity simply finishes. Otherwise it starts the mapped screen
     * without finishing this one, and super.onBackPressed is never called.
     */
    @Override
    public void onBackPressed() {
        Intent intent;

        // Codes 1, 4, 6 and 8 all lead to BalanceActivity, and any code not listed leads to
        // HomeActivity.
        if (sourceActivity == -1) {
            finish();
        } else {
            switch (sourceActivity) {
                case 0:
                    intent = new Intent(this, HomeActivity.class);
                    break;
                case 1:
                    intent = new Intent(this, BalanceActivity.class);
                    break;
                case 2:
                    intent = new Intent(this, TransferGridActivity.class);
                    break;
                case 3:
                    intent = new Intent(this, BillPaymentCategoryActivity.class);
                    break;
                case 4:
                    intent = new Intent(this, BalanceActivity.class);
                    break;
                case 5:
                    intent = new Intent(this, HistoryActivity.class);
                    break;
                case 6:
                    intent = new Intent(this, BalanceActivity.class);
                    break;
                case 7:
                    intent = new Intent(this, GiftCardMechantCategoryActivity.class);
                    break;
                case 8:
                    intent = new Intent(this, BalanceActivity.class);
                    break;
                default:
                    intent = new Intent(this, HomeActivity.class);
                    break;
            }
            startActivity(intent);
        }
        // The same back transition runs whether the activity finished or a new one was started.
        overridePendingTransition(R.anim.pull_in_left,R.anim.push_out_right);
    }
}

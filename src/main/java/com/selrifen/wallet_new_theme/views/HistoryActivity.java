/*
 * Shows the transaction history of the logged-in account for a chosen from/to date-time range and
 * lets the user filter the rows by text. onCreate reads the account number and customer flag from
 * preferences, then initViews wires the header buttons, date fields, search inputs and voice
 * button. Tapping a date field opens a date picker and then a time picker, both writing into the
 * shared selectedDate. Once both date texts are filled, the list is cleared and fetchTransactions
 * posts the range. The reply arrives in onResponse, which parses it into Transaction rows or shows
 * an error dialog. The two date TextViews hold the range that is validated and sent.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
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

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TransactionHistoryAdapter;

import app.model.Transaction;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * The activity is both the ApiCallback for its own history request and the listener for SearchView
 * queries, so replies and search input both land in methods of this class.
 */
public class HistoryActivity extends VoiceHomeActivity implements ApiCallback, SearchView.OnQueryTextListener {

    /**
     * Rows from the last successful reply; onResponse appends to it and the date setters clear it
     * before each new fetch.
     */
    private ArrayList<Transaction> transactions;
    private ListView transactionList;
    private TransactionHistoryAdapter transactionAdapter;
    private ImageButton voiceButton;

    private Toolbar toolbar;

    private TextView fromDateText;
    private TextView toDateText;
    private ImageButton fromDateButton;
    private ImageButton toDateButton;
    private EditText searchText;
    private ImageButton searchButton;
    private SearchView searchView;

    /**
     * Ids handed to showDialog; onCreateDialog maps 1 to the from-date listener and 0 to the
     * to-date listener.
     */
    protected int fromDateDialogId = 1;
    protected int toDateDialogId = 0;

    /**
     * Scratch calendar for one pick: onCreateDialog creates it, the date listener sets the day,
     * pickTime's callback sets hour and minute, and a setter formats it into a date field.
     */
    private Calendar selectedDate;
    private DatePickerDialog datePickerDialog;
    private PreferenceStore preferences;
    private String accountNo;


    private boolean isCustomer;
    private TextView hotlistHot;
    private RelativeLayout notificationLayout;
    /**
     * Preset to the current time before the time picker opens, then overwritten with the user's
     * choice.
     */
    int pickedHour, pickedMinute;

    private ImageView notificationIcon;
    private ImageButton logoutButton;
    private ImageButton favoriteButton;




    /**
     * Finds the header buttons and sets their visibility and clicks; it reads isCustomer,
     * preferences and accountNo, so onCreate must set those first.
     */
    private void bindViews(){

        logoutButton = (ImageButton) HistoryActivity.this.findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) HistoryActivity.this.findViewById(R.id.btnFavorite);
        notificationIcon = (ImageView) HistoryActivity.this.findViewById(R.id.btnNotification);
        hotlistHot = (TextView) HistoryActivity.this.findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) HistoryActivity.this.findViewById(R.id.layoutNotification);


        // Only customers see the favourite button; for both kinds of user the notification badge
        // shows only when the account's "_NotificationPending" preference is true.
        if(isCustomer){
            favoriteButton.setVisibility(View.VISIBLE);

            if(!preferences.getBooleanOrFalse(accountNo + "_NotificationPending")){
                hotlistHot.setVisibility(View.GONE);
            }
            else{
                hotlistHot.setVisibility(View.VISIBLE);
            }

        }
        else{
            favoriteButton.setVisibility(View.GONE);

            if(!preferences.getBooleanOrFalse(accountNo + "_NotificationPending")){
                hotlistHot.setVisibility(View.GONE);
            }
            else{
                hotlistHot.setVisibility(View.VISIBLE);
            }
        }

        //region Notification View
        notificationIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Opens the notification list with a slide-in animation, leaving this screen on
                // the back stack.
                Intent intent = new Intent(HistoryActivity.this,NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

            }
        });
        //endregion

        //region Logout View
        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logout is left entirely to SessionManager, which gets this activity as its
                // context.
                SessionManager.redirectToLogin(HistoryActivity.this);
            }
        });
        //endregion

        //region Favorite View
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                Intent intent;
                intent = new Intent(HistoryActivity.this,FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right,R.anim.push_out_left);
            }
        });
        //endregion
    }

    /**
     * Returns true when endDate is at or before startDate, i.e. the second argument is not after
     * the first. Example: startDate "… 10:00", endDate "… 09:30" on the same day gives true; swap
     * them and it gives false. Text that does not parse as "yyyy-MM-dd HH:mm" yields false.
     */
    public static boolean isNotAfter(String startDate,String endDate) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date1, date2;
        try {
            date1 = sdf.parse(endDate);
            date2 = sdf.parse(startDate);
            return date1.before(date2) || date1.equals(date2);
        }
        catch (ParseException e) {
        }
        return false;
    }

    /**
     * bindViews runs first, and transactions is created here, so onCreate can only build the
     * adapter after this call.
     */
    private void initViews() {

        bindViews();

        transactions = new ArrayList<>();
        transactionList = (ListView) findViewById(R.id.listTransactionHistory);
        toDateText = (TextView) findViewById(R.id.txtToDate);
        toDateButton = (ImageButton) findViewById(R.id.btnToDate);
        fromDateText = (TextView) findViewById(R.id.txtFromDate);
        fromDateButton = (ImageButton) findViewById(R.id.btnFromDate);


        // Stores the picked day, then pickTime(1) asks for the time and validates it as the start
        // of the range.
        fromDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {

                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, month);
                selectedDate.set(Calendar.DAY_OF_MONTH, day);
                pickTime(1);
            }
        };

        // Same as the from listener, but pickTime(2) treats the result as the end of the range;
        // any id other than 1 means "to".
        toDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH, month);
                selectedDate.set(Calendar.DAY_OF_MONTH, day);
                pickTime(2);
            }
        };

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

        searchText = (EditText) findViewById(R.id.txtSearch);
        searchButton = (ImageButton) findViewById(R.id.btnSearch);

        searchButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                   // With no rows loaded it only shows an "empty list" dialog, and not even that
                   // once the session timer has expired; otherwise it applies the typed text as a
                   // filter.
                   final WalletError dialog = new WalletError();
                    dialog.setTitle(getResources().getString(R.string.app_name));
                    dialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    if (transactions.size() == 0) {
                        if(!SessionTimer.sessionExpired) {
                            dialog.setMessage(getResources().getString(R.string.history_search_empty_list));
                            dialog.show(getFragmentManager(), "verify_error");
                        }
                    } else {

                        // Empty text is not filtered here; the text watcher below has already
                        // passed every change to the filter.
                        if(searchText.getText().toString().length() != 0){
                            transactionAdapter.getFilter().filter(searchText.getText().toString());
                        }
                    }
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Every change is passed to the filter, so erasing the search text shows all rows
                // again.
                transactionAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A second filter input; its queries go to onQueryTextChange on this activity.
        searchView = (SearchView) findViewById(R.id.search_view);
        searchView.setOnQueryTextListener(this);
        // Pre-fills the to-date with now, so the first full range only needs a from-date to be
        // picked.
        showCurrentDate();
        setupVoiceSearch();
    }

    /**
     * Converts both date texts from "yyyy-MM-dd HH:mm" to "yyyy-MM-dd HH:mm:ss.SSS" and posts them
     * with the account number. Example: "… 9:05" becomes "… 09:05:00.000".
     */
    private void fetchTransactions() {
        Map<String, String> rawParams;

        ArrayList<Object> params = new ArrayList<>(2);
        getSharedPreferences("PROXYPAY",0);
        String fromDate = fromDateText.getText().toString();
        String toDate = toDateText.getText().toString();
        DateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        DateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        String fD="";
        String tD="";
        Date dateFrom;
        Date dateTo;

        String dateFromStr;

        String dateToStr;

        try {
            dateFrom = originalFormat.parse(fromDate);
            dateTo = originalFormat.parse(toDate);
            dateFromStr = targetFormat.format(dateFrom);
            dateToStr = targetFormat.format(dateTo);
            // Both values are assigned only after both parse, so if either text fails, both dates
            // are sent as empty strings.
            fD = dateFromStr;
            tD = dateToStr;
        } catch (ParseException e) {
        }

        rawParams = new HashMap<>();
        rawParams.put("accountNo", accountNo);
        rawParams.put("fromDate", fD);
        rawParams.put("toDate",tD);
        ApiRequestTask task = null;
        try {
            // The activity is passed as the callback, so the reply is handled by
            // onResponse(String, int); the request fields travel in rawParams.
            task = new ApiRequestTask(false, rawParams, "api/Transactions/GetTransactionHistoryByAccountNo", HistoryActivity.this, "POST");
        } catch (Exception e) {
        }

        task.execute(new List[]{params});
    }

    /**
     * Writes the current date and time in the same pattern the pickers produce and
     * fetchTransactions parses.
     */
    private void showCurrentDate() {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String formattedDate = df.format(c.getTime());
        toDateText.setText(formattedDate);
    }

    /**
     * Non-customers never see the voice button. A click asks for RECORD_AUDIO through Dexter. When
     * the permission is granted and the "ISVOICE" preference is true, it starts speech
     * recognition; when granted but the preference is off, it shows a dialog instead.
     */
    private void setupVoiceSearch() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if(!isCustomer)
            voiceButton.setVisibility(View.GONE);

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(HistoryActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues straight to the system prompt without showing an
                                // explanation first.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult, which
                                        // turns the button icon back off.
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

                                // Checked independently of the grant above, so a permanently
                                // denied permission always leads to the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(HistoryActivity.this);
                                }
                            }
                        }).check();
             }
             });
    }

    /**
     * Opens a 12-hour time picker preset to now. When a time is set, it merges it into
     * selectedDate and checks it against the other end of the range before accepting it. dateId 1
     * is the from-date; anything else is the to-date.
     */
    private void pickTime(final int dateId) {
        // Process to get Current Time
        final Calendar c = Calendar.getInstance();
        pickedHour = c.get(Calendar.HOUR_OF_DAY);
        pickedMinute = c.get(Calendar.MINUTE);

        // Launch Time Picker Dialog
        TimePickerDialog tpd = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(android.widget.TimePicker view, int hourOfDay,
                                          int minute) {

                        pickedHour=hourOfDay;
                        pickedMinute = minute;
                        selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        selectedDate.set(Calendar.MINUTE, minute);
                        // The candidate is formatted in the same pattern as the date fields so
                        // that isNotAfter can compare the two texts.
                        DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                        if(dateId==1) {
                            // A new from-date is accepted when the to-date is empty or the
                            // from-date is not later than it. Example: to "… 10:00" and from "…
                            // 09:30" passes; from "… 10:30" shows the date error dialog.
                            if (toDateText.getText().length() == 0 || isNotAfter(toDateText.getText().toString(),inputFormatter.format(selectedDate.getTime()))) {
                                // The time text is built as an unpadded hour plus a two-digit
                                // minute, e.g. 9 and 5 give "9:05"; "HH" parsing still reads the
                                // one-digit hour.
                                setFromDateTime(hourOfDay + ":" + String.format("%02d", minute));
                            } else {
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
                        else {
                            // A new to-date is accepted when the from-date is empty or is not
                            // later than the new to-date.
                            if (fromDateText.getText().length() == 0 || isNotAfter(inputFormatter.format(selectedDate.getTime()), fromDateText.getText().toString())) {
                                setToDateTime(hourOfDay + ":" + String.format("%02d", minute));
                            } else {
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
                }, pickedHour, pickedMinute, false);
        tpd.show();
    }



    /**
     * Writes the from text. When the to-date is set too, it resets the list and filters and
     * refetches, so a complete range always triggers a new request.
     */
    private void setFromDateTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        fromDateText.setText(sdf.format(selectedDate.getTime()) + " " + time);
        if (toDateText.getText().toString().length() != 0) {
            // onResponse appends to this list, so clearing it first keeps rows from the previous
            // range out of the new result.
            transactions.clear();
            // Setting empty text fires onTextChanged with length 0, which refilters with no text.
            // Any list text filter is dropped by clearTextFilter on the next line.
            searchText.setText("");
            transactionList.clearTextFilter();
            transactionList.invalidateViews();
            fetchTransactions();
        }
    }

    /**
     * Mirror of setFromDateTime for the end of the range: refetches only when a from-date already
     * exists.
     */
    private void setToDateTime(String time) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        toDateText.setText(sdf.format(selectedDate.getTime()) + " " + time);
        if (fromDateText.getText().toString().length() != 0) {
            transactions.clear();
            searchText.setText("");
            transactionList.clearTextFilter();
            transactionList.invalidateViews();
            fetchTransactions();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back and goes to the home screen.
        onBackPressed();
        return true;
    }

    /**
     * Decides by HTTP status first. 401 and 408 show a dialog that leads to the login screen; 500
     * shows the raw message. Any other status is parsed as JSON whose "statusCode" field decides
     * between loading rows and showing the server's message. Most error dialogs are suppressed
     * while SessionTimer.sessionExpired is set.
     */
    @Override
    public void onResponse(String message, int statusCode) {

        // Dialog for 401/408; its OK button also opens LoginActivity with ISTIMEOUT set to false.
        final WalletError dialog = new WalletError();
        dialog.setTitle(getResources().getString(R.string.app_name));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(HistoryActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }

        });

        // Dialog for other failures; OK only dismisses it.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        if (statusCode == 401 || statusCode == 408) {
            if(!SessionTimer.sessionExpired) {
                dialog.setMessage(message);
                dialog.show(getFragmentManager(), "verify_error");
            }
        }
        else {
            // A 500 with a live session falls through to the generic error dialog at the end with
            // the raw message.
            if (statusCode == 500) {
                if(SessionTimer.sessionExpired){
                    return;
                }
            }
            else {
                try {
                    String status;
                    JSONObject jsonObject = new JSONObject(message);
                    status = jsonObject.getString("statusCode");
                    // A success status is compared as text against ApiRequestTask.enabledValue.
                    if (status.equals(ApiRequestTask.enabledValue)) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject data = jsonArray.getJSONObject(i);
                            Transaction transaction = new Transaction();
                            // A missing description arrives as the text "null" and is shown as
                            // "Unknown".
                            transaction.setDetails(data.getString("responseDescription").equals("null") ? "Unknown" : data.getString("responseDescription"));
                            transaction.setSourceAccount(data.getString("sourceAccount"));
                            transaction.setReference(data.getString("refNo"));


                            transaction.setCode(data.getString("typeCode"));
                            transaction.setParentTransactionTypeCode(data.getString("parentTransactionTypeCode"));
                            // Keeps the characters at 0–9 and 11–15 of createdDate. Example:
                            // "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd HH:mm". A value shorter
                            // than 16 characters throws StringIndexOutOfBoundsException, which the
                            // JSONException handler does not catch.
                            transaction.setDate(data.getString("createdDate").substring(0,10) + " " + data.getString("createdDate").substring(11,16));
                            String amount = data.getString("amount").toString();
                            ApiRequestTask.formatAmountOrZero(Double.parseDouble(amount));
                            // Amount and fee are read as BigDecimal from their text, so the exact
                            // decimal value reaches formatAmount.
                            transaction.setAmount(ApiRequestTask.formatAmount(new BigDecimal(data.getString("amount").toString())));

                            transaction.setFee(ApiRequestTask.formatAmount(new BigDecimal(data.getString("fee").toString())));
                            transactions.add(transaction);

                        }
                        // A fresh adapter is bound for each successful reply, so filtering starts
                        // from the full new list.
                        transactionAdapter = new TransactionHistoryAdapter(this, transactions);
                        transactionList.setAdapter(transactionAdapter);
                        return;
                    } else {
                        String errorMessage = jsonObject.getString("message");
                        // An empty, null or literal "null" message falls back to the generic
                        // communication error.
                        if(errorMessage == null || errorMessage.equals("") || errorMessage.equals("null"))
                            errorMessage = getResources().getString(R.string.communication_error_message);
                        errorDialog.setMessage(errorMessage);
                        errorDialog.show(getFragmentManager(), "verify_error");
                        return;
                    }
                } catch (JSONException e) {
                    // Unreadable JSON replaces the message with the transfer communication error,
                    // which is then shown below unless the session has expired.
                    message = getResources().getString(R.string.communication_error_message_transfer);
                    if(SessionTimer.sessionExpired) {
                        return;
                    }
                }
            }
            // Reached for a 500 with a live session and for JSON that failed to parse.
            errorDialog.setMessage(message);
            errorDialog.show(getFragmentManager(), "verify_error");
        }
    }

    /**
     * The progress overload of the callback does nothing on this screen.
     */
    @Override
    public void onResponse(String message, int dlTotal, int total) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the voice request resets the icon; the result itself is passed on to the
        // superclass.
        if (requestCode == 1234)
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        // Back starts HomeActivity with a reverse slide instead of calling super, so this activity
        // is not finished here.
        Intent intent = new Intent(this,HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Preferences, accountNo and isCustomer must be set before initViews because bindViews and
        // setupVoiceSearch read them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        preferences = new PreferenceStore(this);
        try {
            // If decryption fails, accountNo stays null; the request then carries null and the
            // badge key becomes "null_NotificationPending".
            accountNo = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(HistoryActivity.this.getResources().getString(R.string.logged_user))));
        } catch (Exception ignored) {

        }
        // A missing flag counts as a customer.
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initViews();
        // Starts with the empty list so the search watchers always have an adapter to filter.
        transactionAdapter = new TransactionHistoryAdapter(this, transactions);
        transactionList.setAdapter(transactionAdapter);
        // Turns on the ListView's own text filter, which clearTextFilter in the date setters and
        // onQueryTextChange reset.
        transactionList.setTextFilterEnabled(true);

    }

    /**
     * Builds the date picker for an id from showDialog, opening on today and capped at the time of
     * creation. With managed dialogs, the activity normally calls this only the first time each id
     * is shown and then reuses the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        selectedDate = Calendar.getInstance();
        int year = selectedDate.get(Calendar.YEAR);
        int month = selectedDate.get(Calendar.MONTH);
        int day = selectedDate.get(Calendar.DAY_OF_MONTH);

        switch (id) {
            // Id 0 is toDateDialogId, so this picker feeds the to-date.
            case 0:
                datePickerDialog = new DatePickerDialog(this, toDateListener, year, month, day);
                break;
            // Id 1 is fromDateDialogId, so this picker feeds the from-date.
            case 1:
                datePickerDialog = new DatePickerDialog(this, fromDateListener, year, month, day);
                break;
        }

        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        return datePickerDialog;
    }

    DatePickerDialog.OnDateSetListener fromDateListener;
    DatePickerDialog.OnDateSetListener toDateListener;

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // each change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // An empty query also removes the list filter; every query filters the adapter, so an
        // empty one shows all rows again.
        if (TextUtils.isEmpty(newText)) {
            transactionList.clearTextFilter();
        }
        transactionAdapter.getFilter().filter(newText);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the session and timeout flags on every resume, so the suppressed error dialogs
        // can show again.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

    /*
        HELPERS
     */

    public static class TimePicker extends DialogFragment
            implements TimePickerDialog.OnTimeSetListener {

        /**
         * Opens at the current time in the device's 12- or 24-hour style; the chosen time goes to
         * onTimeSet below, which stores nothing.
         */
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
        public void onTimeSet(android.widget.TimePicker view, int hourOfDay, int minute) {

        }
    }
}

/*
 * Shows the logged-in wallet's active credit cards in a list and lets the user open, add or delete
 * them. onCreate reads the wallet number and role flags from preferences before wiring the views,
 * and onResume resets the session flags and requests the card list, which onResponse(String, int)
 * parses into the shared cards list and a new adapter. Deleting goes through a confirmation dialog
 * and a request tagged 100, whose reply onResponse(String, int, int) handles; closing its dialog
 * reloads the list. The click handlers index cards by list position, so cards must stay the list
 * the adapter shows.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.CreditCardAdapter;

import app.model.CreditCard;

public class CreditCardActivity extends VoiceHomeActivity implements ApiCallback {

    private LinearLayout addButton;
    private ListView cardListView;
    /**
     * Holds only the active cards from the last successful inquiry, and is cleared and refilled in
     * onResponse. The same list object is created once in setupViews and never reassigned, so the
     * adapter and the click handlers always read one list.
     */
    private ArrayList<CreditCard> cards;
    private CreditCardAdapter adapter;
    private LinearLayout creditCardButton;
    private ImageButton voiceButton;
    /**
     * Read from IS_CUSTOMER with a default of true; when false, the favorite and voice buttons are
     * hidden.
     */
    private boolean isCustomer;
    private boolean allowCreditCardPayment;
    private PreferenceStore prefs;
    /**
     * Decrypted from the stored logged-user preference in onCreate; it stays null if decrypting
     * throws.
     */
    private String walletNo;
    private ImageButton logOutButton, favoriteButton;
    private Toolbar toolbar;
    private ImageView notificationIcon;
    private TextView hotlistText;

    /**
     * Must run after onCreate has set prefs, isCustomer and walletNo, since it reads all three.
     * Both branches set the hotlist badge the same way from the per-wallet key walletNo +
     * "_NotificationPending" (for wallet 123 the key is "123_NotificationPending"), and only the
     * favorite button's visibility depends on the role.
     */
    private void bindViews() {
        logOutButton = (ImageButton) this.findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) this.findViewById(R.id.btnFavorite);
        notificationIcon = (ImageView) this.findViewById(R.id.btnNotification);
        hotlistText = (TextView) findViewById(R.id.hotlist_hot);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!(prefs.getBooleanOrFalse(walletNo + "_NotificationPending"))) {
                hotlistText.setVisibility(View.GONE);

            } else {
                hotlistText.setVisibility(View.VISIBLE);
            }

        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!(prefs.getBooleanOrFalse(walletNo + "_NotificationPending"))) {
                hotlistText.setVisibility(View.GONE);

            } else {
                hotlistText.setVisibility(View.VISIBLE);
            }
        }

        // Clicks reach onSafeClick through DebouncedClickListener; the notification screen opens
        // with a slide-left transition.
        notificationIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent i = new Intent(CreditCardActivity.this, NotificationActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(CreditCardActivity.this);
            }
        });
    }

    /**
     * The toolbar's up arrow, shown with a home icon in onCreate, behaves like back and so goes to
     * HomeActivity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Sends the wallet number, card number and identification number stored on the card from the
     * server reply, not the activity's walletNo. requestParams stays empty, and the data travels
     * in params.
     */
    private void deleteCard(CreditCard card) {
        List<Object> requestParams = new ArrayList<Object>(2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("walletNo", card.getWalletNo());
        params.put("cardNumber", card.getCardNumber());
        params.put("identificationNo", card.getIdentificationNo());

        // The request code 100 tags this call as a delete; its result is handled only by the
        // httpMethod == 100 branch of onResponse, and that branch reloads the list after the
        // message is dismissed.
        ApiRequestTask apiRequestTask = new ApiRequestTask(params, "api/CreditCard/CardTokenDeleteRequest", this, 100, "POST", false);
        apiRequestTask.execute(requestParams);
    }

    /**
     * bindViews runs first, and cards is created before any listener can read it. The handlers
     * look up cards.get(position), which depends on the adapter being built over this same list.
     */
    private void setupViews() {
        bindViews();
        cards = new ArrayList<CreditCard>();
        cardListView = (ListView) findViewById(R.id.listCreditCard);
        cardListView.setLongClickable(true);
        addButton = (LinearLayout) findViewById(R.id.btn_add);
        addButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // No result is awaited; coming back here runs onResume, which reloads the list so
                // a newly added card shows.
                Intent addIntent = new Intent(CreditCardActivity.this, CreditCardAddActivity.class);
                startActivity(addIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        creditCardButton = findViewById(R.id.btnCreditCard);
        creditCardButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent i = new Intent(CreditCardActivity.this, BillPatmentUtilitySourceActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("FROM_CREDIT", true);
                i.putExtras(bundle);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        setupVoiceButton();

        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent itemIntent = new Intent(CreditCardActivity.this, CreditCardDetailsActivity.class);
                CreditCard card = cards.get(position);
                // Passes the whole CreditCard as an extra, so CreditCard must be Parcelable or
                // Serializable for this overload of putExtra.
                itemIntent.putExtra("CreditCard", card);
                startActivity(itemIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        // Asks for confirmation before deleting. Returning true consumes the long press, so the
        // item click does not also open the details screen.
        cardListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final CreditCard card = cards.get(position);
                final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                confirmation.setTitle(getResources().getString(R.string.app_name));
                // credit_card_delete_confirmation is a format string whose first placeholder
                // receives the card number.
                confirmation.setMessage(String.format(getResources().getString(R.string.credit_card_delete_confirmation), card.getCardNumber()));
                confirmation.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // The dialog closes before the delete is sent; the list only refreshes
                        // after the reply's dialog is closed.
                        confirmation.dismiss();
                        deleteCard(card);
                    }
                });
                confirmation.setCancelListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        confirmation.dismiss();
                    }
                });

                confirmation.show(getFragmentManager(), "logout_fragment");

                return true;
            }

        });
    }

    /**
     * Requests the wallet's cards without a request code, unlike deleteCard. It is called from
     * onResume and again whenever a dialog from the delete reply is closed.
     */
    private void loadCards() {
        List<Object> requestParams = new ArrayList<Object>(2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("walletNo", walletNo);

        ApiRequestTask apiRequestTask = new ApiRequestTask(params, "api/CreditCard/CardInquiryRequest", this, "POST", false);
        apiRequestTask.execute(requestParams);
    }

    /**
     * Both dialogs are built up front and the status picks one: 401 or 408 show the server text
     * and lead to LoginActivity with ISTIMEOUT false, 500 shows the server text, and any other
     * status is parsed as JSON. The 401, 408, 500 and parse-failure dialogs are skipped once
     * SessionTimer.sessionExpired is set; onResume clears it.
     */
    @Override
    public void onResponse(String responseString, int statusCode) {

        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));


        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loginDialog.dismiss();
                Intent intent = new Intent(CreditCardActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                loginDialog.setMessage(responseString);
                loginDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(responseString);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {

                JSONObject responseObject = new JSONObject(responseString);
                String statusRespond = responseObject.getString("statusCode");
                // Success is decided by the statusCode string inside the body matching
                // ApiRequestTask.enabledValue, not by the HTTP status alone.
                if (statusRespond.equals(ApiRequestTask.enabledValue)) {


                    // Clearing first means a successful reply whose data is missing or JSON null
                    // leaves an empty list.
                    cards.clear();
                    if (!responseObject.isNull("data")) {
                        JSONArray array = responseObject.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            // Each getString or getBoolean throws JSONException when its field is
                            // absent, which sends control to the catch below.
                            JSONObject account = array.getJSONObject(i);
                            CreditCard card = new CreditCard();
                            card.setCardNumber(account.getString("cardNumber"));
                            card.setIdentificationNo(account.getString("identificationNo"));
                            card.setAccountId(account.getString("accountId"));
                            card.setCardCategory(account.getString("cardCategory"));
                            card.setCardProduct(account.getString("cardProduct"));
                            card.setCreatedDate(account.getString("createdDate"));
                            card.setId(account.getString("id"));
                            card.setImageUrl(account.getString("imageUrl"));
                            card.setActive(account.getBoolean("isActive"));
                            card.setModifiedDate(account.getString("modifiedDate"));
                            card.setToken(account.getString("token"));
                            card.setWalletNo(account.getString("walletNo"));
                            // Inactive cards are parsed but not listed; for example, a reply with
                            // three cards, one having isActive false, shows two rows.
                            if (account.getBoolean("isActive")) {
                                cards.add(card);

                            }
                        }
                    }
                    // A fresh adapter is set on every successful reply, over the same cards list
                    // that the click handlers index.
                    adapter = new CreditCardAdapter(this, cards);
                    cardListView.setAdapter(adapter);
                } else {


                    String message = responseObject.getString("message");
                    // The literal "null" also counts as empty, which covers a JSON null returned
                    // as text by getString.
                    if (message == null || message.equals("") || message.equals("null")) {
                        message = getResources().getString(R.string.communication_error_message);
                    }
                    errorDialog.setMessage(message);
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            } catch (JSONException e) {
                if (!SessionTimer.sessionExpired) {
                    responseString = getResources().getString(R.string.communication_error_message_transfer);
                    errorDialog.setMessage(responseString);
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

        }

    }

    /**
     * Handles replies to requests sent with a request code, which here is only the delete tagged
     * 100. The 401, 408 and 500 handling matches the other overload, and any other request code
     * does nothing.
     */
    @Override
    public void onResponse(String responseString, int httpMethod, int statusCode) {

        final WalletError loginDialog = new WalletError();
        loginDialog.setTitle(getResources().getString(R.string.app_name));


        loginDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                loginDialog.dismiss();
                Intent intent = new Intent(CreditCardActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        // Unlike the dialog in onResponse(String, int), dismissing this error reloads the list.
        // That covers the 500 case and a failed delete.
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
                // Unlike the dialog in onResponse(String, int), dismissing this error retries loading the
                // list.
                loadCards();
            }
        });

        if (statusCode == 401 || statusCode == 408) {
            if (!SessionTimer.sessionExpired) {
                loginDialog.setMessage(responseString);
                loginDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (statusCode == 500) {
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(responseString);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        } else if (httpMethod == 100) {
            try {

                JSONObject responseObject = new JSONObject(responseString);
                String statusCode2 = responseObject.getString("statusCode");
                // On success the server's message is shown, with R.string.error when it is empty.
                // Closing that dialog reloads the list, so the deleted card disappears.
                if (statusCode2.equals(ApiRequestTask.enabledValue)) {

                    String errorMessage = responseObject.getString("message");
                    String finalMessage = errorMessage;
                    if (finalMessage == null || finalMessage.length() == 0) {
                        finalMessage = getResources().getString(R.string.error);
                    }
                    final WalletError resultDialog = new WalletError();
                    resultDialog.setTitle(getResources().getString(R.string.app_name));
                    resultDialog.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            resultDialog.dismiss();
                            loadCards();
                        }
                    });
                    resultDialog.setMessage(finalMessage);
                    resultDialog.show(getFragmentManager(), "verify_error");
                } else {
                    // A non-success body shows its message in errorDialog, whose OK also reloads
                    // the list.
                    String errorMessage = responseObject.getString("message");
                    String finalMessage = errorMessage;
                    if (finalMessage == null || finalMessage.length() == 0) {
                        finalMessage = getResources().getString(R.string.error);
                    }
                    errorDialog.setMessage(finalMessage);
                    errorDialog.show(getFragmentManager(), "verify_error");

                }
            } catch (Exception e) {
                if (!SessionTimer.sessionExpired) {
                    responseString = getResources().getString(R.string.communication_error_message);
                    errorDialog.setMessage(responseString);
                    errorDialog.show(getFragmentManager(), "verify_error");
                }
            }

        }

    }

    /**
     * Reads isCustomer, so it runs after onCreate has set it. A non-customer gets a hidden button,
     * but the listener is still attached.
     */
    private void setupVoiceButton() {

        voiceButton = findViewById(R.id.btnVoice);
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter checks RECORD_AUDIO, asks for it if needed, and reports the result to the
                // listener below.
                Dexter.withActivity(CreditCardActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO
                        ).withListener(new MultiplePermissionsListener() {

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Goes straight on to the system prompt without showing a rationale of its
                        // own.
                        token.continuePermissionRequest();
                    }

                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // ISVOICE defaults to false, so recognition only starts when that flag
                            // was stored as true; otherwise the google_app_enable message is
                            // shown.
                            if (prefs.getBooleanOrFalse("ISVOICE")) {
                                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                // Asks for up to five free-form results under request code 1234,
                                // which onActivityResult matches.
                                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                startActivityForResult(intent, 1234);
                                // The button keeps its active drawable until onActivityResult sees
                                // code 1234 and resets it.
                                voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                            } else {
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
                        // Checked apart from the grant branch. A permanent denial opens AppUtils'
                        // permission dialog, because the system will not prompt again.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(CreditCardActivity.this);
                        }
                    }
                }).check();
            }
        });
    }

    /**
     * Only restores the voice button's drawable for code 1234; every result, including that one,
     * is still passed on to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resaltCode, Intent data) {
        if (requestCode == 1234) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }

        super.onActivityResult(requestCode, resaltCode, data);
    }


    /**
     * Starts HomeActivity with a reverse slide instead of calling super, so this activity is not
     * finished here.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Order matters: prefs, walletNo and isCustomer are set before setupViews, because bindViews
     * and setupVoiceButton read them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        prefs = new PreferenceStore(CreditCardActivity.this);
        // If reading or decrypting the stored value throws, the exception is swallowed and
        // walletNo stays null.
        try {
            String encryptedStored = prefs.getStringOrEmpty(getResources().getString(R.string.logged_user));
            walletNo = new String(LegacyAesCipher.decrypt(encryptedStored));
        } catch (Exception ex1) {

        }
        // Both flags default to true when they were never stored.
        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        allowCreditCardPayment = prefs.getBooleanOrTrue("ALLOW_CREDIT_CARD_PAYMENT");
        setSupportActionBar(toolbar);
        // getSupportActionBar only returns the toolbar after the setSupportActionBar call above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupViews();
    }

    /**
     * Clears the session-expired and timeout flags so the error dialogs can show again. It then
     * reloads the list on every return to this screen, including after adding a card or closing
     * the details screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;

        loadCards();
    }
}

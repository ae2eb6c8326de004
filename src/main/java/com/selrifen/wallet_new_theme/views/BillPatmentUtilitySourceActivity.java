/*
 * Lets a user pick a utility provider for a bill category. onCreate decrypts the user name, reads
 * the customer and teen flags from preferences and reads the pilot, transfer and credit flags from
 * the intent. It then binds the toolbar, the header buttons, the title and the voice button. Each
 * onResume sends one GET request, and its answer comes back through onResponse. That method turns
 * the JSON "data" array into BillInfo objects in the shared providers list, and showProviders lays
 * them out in a six-span grid. Errors and empty results appear in WalletError dialogs, but only
 * while SessionTimer.sessionExpired is false.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import app.wallet.ui.BillUtilityAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.model.BillInfo;
import app.model.BillingField;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Shows the utility providers for one bill category as a grid. The list is reloaded on every
 * resume, and request ids 105 and 205 route each response in onResponse.
 */
public class BillPatmentUtilitySourceActivity extends VoiceHomeActivity implements ApiCallback {
    private Toolbar toolbar;
    private PreferenceStore secureStorage;
    /**
     * isCustomer is true when the preference is missing, because it is read with getBooleanOrTrue.
     * isTeen narrows the providers accepted from a response with request id 105.
     */
    private boolean isCustomer, isTeen;
    private String loggedUser;
    private RecyclerView categoryGrid;
    private ImageButton voiceButton,logOutButton,favoriteButton;
    /**
     * Filled in by onResponse and passed to showProviders, which may insert a placeholder into it;
     * it is cleared at the start of each parse.
     */
    private ArrayList<BillInfo> providers;
    private BillUtilityAdapter providerAdapter;
    private String categoryId,categoryName;
    private RelativeLayout notificationLayout;
    private TextView categoryTitle,hotlistHot;
    /**
     * Set from the intent extras in onCreate, and false when an extra is absent. pilotMode changes
     * the endpoint and disables the notification, favorite and voice actions. fromCredit only
     * affects which request onResume sends.
     */
    private boolean fromTransfer,fromCredit,pilotMode = false;
    private ImageView notificationIcon;

    /**
     * Depends on isCustomer, secureStorage and loggedUser, so onCreate must set them before
     * initContent calls this.
     */
    private void bindViews() {
        logOutButton = findViewById(R.id.btnLogOut);
        favoriteButton = findViewById(R.id.btnFavorite);
        notificationIcon = findViewById(R.id.btnNotification);
        hotlistHot = findViewById(R.id.hotlist_hot);
        notificationLayout = findViewById(R.id.layoutNotification);
        // Only customers see the favorite button. The notification badge follows the
        // "<loggedUser>_NotificationPending" preference the same way in both branches.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if(!secureStorage.getBooleanOrFalse(loggedUser+"_NotificationPending"))
                hotlistHot.setVisibility(View.GONE);
            else
                hotlistHot.setVisibility(View.VISIBLE);
        } else {
            favoriteButton.setVisibility(View.GONE);
            if(!secureStorage.getBooleanOrFalse(loggedUser+"_NotificationPending"))
                hotlistHot.setVisibility(View.GONE);
            else
                hotlistHot.setVisibility(View.VISIBLE);
        }

        notificationIcon.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSafeClick(View v) {
                // In pilot mode a tap on the notification icon does nothing.
                if(!pilotMode) {
                    Intent notifiactionIntent = new Intent(BillPatmentUtilitySourceActivity.this, NotificationActivity.class);
                    startActivity(notifiactionIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        logOutButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSafeClick(View v) {
                // In pilot mode logout skips SessionManager and opens LoginActivity directly with
                // a reverse slide animation.
                if(!pilotMode) {
                    SessionManager.redirectToLogin(BillPatmentUtilitySourceActivity.this);
                }
                else
                {
                    Intent loginPage = new Intent(BillPatmentUtilitySourceActivity.this, LoginActivity.class);
                    startActivity(loginPage);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener()
        {
            @Override
            public void onSafeClick(View v) {
                // In pilot mode a tap on the favorite button does nothing.
                if(!pilotMode) {
                    Intent favoriteIntent = new Intent(BillPatmentUtilitySourceActivity.this, FavoriteActivity.class);
                    startActivity(favoriteIntent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });
    }

    /**
     * Without intent extras, categoryId and categoryName stay null; the title then shows no text,
     * and loadProviders puts "null" into its URL.
     */
    private void initContent() {
        bindViews();
        providers = new ArrayList<>();
        categoryGrid = findViewById(R.id.utilityCategoryGrid);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            categoryId = b.getString("CATEGORY_ID");
            categoryName = b.getString("CATEGORY_NAME");
        }

        categoryTitle = findViewById(R.id.textView);
        categoryTitle.setText(categoryName);

        setupVoiceButton();
    }

    private void loadPilotProviders(){
        ArrayList nameValuePairs = new ArrayList<>(2);
        // Pilot requests use id 205, so onResponse parses them without the teen filter.
        new ApiRequestTask(false, "api/PilotMode/GetAllUtilityProviders?id=1", this, 205, "GET").execute(new List[]{nameValuePairs});
    }

    private void loadProviders() {
        ArrayList nameValuePairs = new ArrayList<>(2);
        // Uses request id 105; categoryId has been set by initContent, which runs in onCreate
        // before onResume sends this.
        new ApiRequestTask(false, "api/UtilityProvider/GetAllUtilityProviders?id=" + categoryId, this, 105, "GET").execute(new List[]{nameValuePairs});
    }

    private void loadDefaultProviders() {
        ArrayList nameValuePairs = new ArrayList<>(2);
        // Sent instead of loadProviders when the screen is opened from a transfer or a credit
        // flow. It shares request id 105, so the response is parsed the same way.
        new ApiRequestTask(false, "api/UtilityProvider/GetAllUtilityProviders?id=5", this, 105, "GET").execute(new List[]{nameValuePairs});
    }

    private void setupVoiceButton() {
        voiceButton = findViewById(R.id.btnVoice);

        // The button is hidden for non-customers and in pilot mode, but its click listener is
        // still attached below.
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }
        if (pilotMode) {
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Asks for RECORD_AUDIO through Dexter; the result arrives in
                // onPermissionsChecked.
                Dexter.withActivity(BillPatmentUtilitySourceActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // Even with the permission granted, the recognizer starts only
                                    // when the ISVOICE preference is true; otherwise a dialog
                                    // shows the google_app_enable message.
                                    if(secureStorage.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 pairs with onActivityResult, which
                                        // restores the normal button drawable. The "on" drawable
                                        // therefore stays until the recognizer returns.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    }
                                    else
                                    {
                                        WalletError dialog = new WalletError();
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
                                    // This check is separate from the one above, so it runs after
                                    // a partial grant as well as after a denial.
                                    AppUtils.showPermissionDialog(BillPatmentUtilitySourceActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request without showing a rationale of its own, so
                                // the system prompt appears again.
                                token.continuePermissionRequest();
                            }
                        }).check();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // From a transfer flow, Up starts TransferGridActivity and does not finish this screen;
        // otherwise the screen finishes.
        if (fromTransfer) {
            startActivity(new Intent(BillPatmentUtilitySourceActivity.this, TransferGridActivity.class));
        } else {
            finish();
        }
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        return true;
    }

    @Override
    public void onResponse(String error, int id) {
    }

    /**
     * The grid has six spans, and an item normally takes two, so three items fit in a row. count
     * is taken before any insertion, so the span lookup works from the original size.
     */
    public void showProviders(ArrayList<BillInfo> providers) {
        final int count = providers.size();
        // When two items would be left over, a hidden placeholder is inserted two places from the
        // end. For five providers, the placeholder goes in at index 3, so the list holds six
        // items.
        if (providers.size() % 3 == 2) {
            BillInfo billInfo = new BillInfo(-1, "hidden");
            providers.add(providers.size() - 2, billInfo);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // With four providers, positions 0–2 take two spans each, and position 3 takes all
                // six spans as a row of its own.
                if (count % 3 == 1) {
                    if (position == count - 1) {
                        return 6;
                    } else {
                        return 2;
                    }
                } else if (count % 3 == 2) {
                    // In the five-provider case, position 3 is the placeholder and takes one span;
                    // the last two providers take two spans each. The final row therefore fills
                    // five of its six spans, with a one-span gap before the providers.
                    if (position == count - 2) {
                        return 1;
                    } else if (position == count - 2) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else {
                    return 2;
                }
            }
        });

        categoryGrid.setLayoutManager(gridLayoutManager);
        // A new adapter is built on every call, so each reload replaces the whole grid.
        providerAdapter = new BillUtilityAdapter(BillPatmentUtilitySourceActivity.this, providers, pilotMode);
        categoryGrid.setAdapter(providerAdapter);
    }

    /**
     * Both dialogs are built before the status is known, and each branch shows at most one of
     * them. Parsing failures fall through to the shared error display at the end.
     */
    @Override
    public void onResponse(String result, int id, int statusCode) {
        String message;
        WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));
        // Dismissing the session dialog opens LoginActivity with ISTIMEOUT set to false.
        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                Intent loginPage = new Intent(BillPatmentUtilitySourceActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                loginPage.putExtras(b);
                startActivity(loginPage);
            }
        });
        WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });
        // For 401 and 408, the response text is shown in the session dialog, unless the session
        // has already been marked expired.
        if (statusCode == 401 || statusCode == 408) {
            message = result;
            if (SessionTimer.sessionExpired)
                return;
            sessionDialog.setMessage(message);
            sessionDialog.show(getFragmentManager(), "verify_error");
            return;
        } else if (statusCode == 500) {
            message = result;
            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(message);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
            return;
        } else {
            if (id == 105) {
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray jArray = jObject.getJSONArray("data");
                    JSONArray transactionArray, requiredFieldsArray;
                    // Clearing first stops the reload on each resume from stacking duplicate
                    // providers.
                    providers.clear();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jProvider = jArray.getJSONObject(i);
                        BillInfo provider = new BillInfo();

                        provider.setBusinessEntityCode(jProvider.getString("businessEntityCode"));
                        provider.setName(jProvider.getString("businessEntityName"));
                        provider.setBillCode(jProvider.getString("billCode"));
                        provider.setLogo(jProvider.getString("logo"));
                        provider.setPaymentChannel(jProvider.getString("paymentChannel"));
                        provider.setUtilityCode(jProvider.getString("utilityCode"));
                        // A provider with a null or missing transactionTypeCodeList is skipped
                        // entirely. The nested lists are read with getString and parsed again,
                        // which accepts either an embedded JSON array or a JSON string holding
                        // one.
                        if (!jProvider.isNull("transactionTypeCodeList")) {
                            transactionArray = new JSONArray(jProvider.getString("transactionTypeCodeList"));
                            HashMap<String, String> transactionList = new HashMap<>();
                            for (int j = 0; j < transactionArray.length(); j++) {
                                JSONObject jTransaction = transactionArray.getJSONObject(j);
                                // The codes are keys in a HashMap, so a repeated code keeps the
                                // name from its last entry.
                                transactionList.put(jTransaction.getString("transactionTypeCode"), jTransaction.getString("transactionTypeName"));
                            }
                            ArrayList<BillingField> requiredFields = new ArrayList<>();
                            // A null required-fields list leaves the provider with an empty list,
                            // not null.
                            if (!jProvider.isNull("utilityBillingRequiredFieldsList")) {
                                requiredFieldsArray = new JSONArray(jProvider.getString("utilityBillingRequiredFieldsList"));
                                for (int k = 0; k < requiredFieldsArray.length(); k++) {
                                    JSONObject jField = requiredFieldsArray.getJSONObject(k);

                                    BillingField billingField = new BillingField();
                                    billingField.setId(jField.getInt("billingAttributeId"));
                                    billingField.setName(jField.getString("billingAttributeName"));
                                    billingField.setLength(jField.getInt("length"));
                                    billingField.setUtilityBillingAttributesId(jField.getInt("utilityBillingAttributesId"));

                                    requiredFields.add(billingField);
                                }
                            }
                            provider.setRequiredFields(requiredFields);
                            provider.setTransactionTypes(transactionList);
                            if (!isTeen) {
                                providers.add(provider);
                            } else {
                                // teen users only get providers with a single transaction type other than 5012
                                if (provider.getTransactionTypes().size() == 1) {
                                    Iterator<Map.Entry<String, String>> iterator = provider.getTransactionTypes().entrySet().iterator();
                                    while (iterator.hasNext()) {
                                        Map.Entry<String, String> entry = iterator.next();
                                        if (!entry.getKey().equals("5012")) {
                                            providers.add(provider);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An empty result also covers a response where every provider was skipped or
                    // filtered out; it shows utility_provider_empty_msg.
                    if (providers.size() == 0) {
                        message = getResources().getString(R.string.utility_provider_empty_msg);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        showProviders(providers);
                    }
                    return;
                } catch (Exception e) {
                    message = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired)
                        return;
                }
            } else if (id == 205) {
                // Pilot responses use the same parsing, but without paymentChannel, utilityCode or
                // the teen filter.
                try {
                    JSONObject jObject = new JSONObject(result);
                    JSONArray jArray = jObject.getJSONArray("data");
                    JSONArray transactionArray, requiredFieldsArray;
                    providers.clear();
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jProvider = jArray.getJSONObject(i);
                        BillInfo provider = new BillInfo();

                        provider.setBusinessEntityCode(jProvider.getString("businessEntityCode"));
                        provider.setName(jProvider.getString("businessEntityName"));
                        provider.setBillCode(jProvider.getString("billCode"));
                        provider.setLogo(jProvider.getString("logo"));
                        if (!jProvider.isNull("transactionTypeCodeList")) {
                            transactionArray = new JSONArray(jProvider.getString("transactionTypeCodeList"));
                            HashMap<String, String> transactionList = new HashMap<>();
                            for (int j = 0; j < transactionArray.length(); j++) {
                                JSONObject jTransaction = transactionArray.getJSONObject(j);
                                transactionList.put(jTransaction.getString("transactionTypeCode"), jTransaction.getString("transactionTypeName"));
                            }
                            ArrayList<BillingField> requiredFields = new ArrayList<>();
                            if (!jProvider.isNull("utilityBillingRequiredFieldsList")) {
                                requiredFieldsArray = new JSONArray(jProvider.getString("utilityBillingRequiredFieldsList"));
                                for (int k = 0; k < requiredFieldsArray.length(); k++) {
                                    JSONObject jField = requiredFieldsArray.getJSONObject(k);
                                    BillingField billingField = new BillingField();
                                    billingField.setId(jField.getInt("billingAttributeId"));
                                    billingField.setName(jField.getString("billingAttributeName"));
                                    billingField.setLength(jField.getInt("length"));
                                    billingField.setUtilityBillingAttributesId(jField.getInt("utilityBillingAttributesId"));
                                    requiredFields.add(billingField);
                                }
                            }
                            provider.setRequiredFields(requiredFields);
                            provider.setTransactionTypes(transactionList);
                            providers.add(provider);
                        }
                    }
                    if (providers.size() == 0) {
                        message = getResources().getString(R.string.utility_provider_empty_msg);
                        if (!SessionTimer.sessionExpired) {
                            errorDialog.setMessage(message);
                            errorDialog.show(getFragmentManager(), "verify_error");
                        }
                    } else {
                        showProviders(providers);
                    }
                    return;
                } catch (Exception e) {
                    message = getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired)
                        return;
                }
            } else {
                // Other request ids are ignored.
                return;
            }
        }
        // Reached only from the catch blocks of the 105 and 205 branches, with message set to the
        // network error text.
        errorDialog.setMessage(message);
        errorDialog.show(getFragmentManager(), "verify_error");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Restores the idle voice drawable once the recognizer started with request code 1234
        // returns.
        if (requestCode == 1234)
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_utility_source);
        toolbar = findViewById(R.id.toolbar_home);
        secureStorage = new PreferenceStore(this);
        try {
            // If decryption throws, loggedUser stays null, and bindViews then builds the
            // notification key from the text "null".
            loggedUser = new String(LegacyAesCipher.decrypt(secureStorage.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }

        isCustomer = secureStorage.getBooleanOrTrue("IS_CUSTOMER");
        isTeen = secureStorage.getBooleanOrFalse("IS_TEEN");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            // These flags are read here, before initContent, because bindViews and
            // setupVoiceButton already need pilotMode.
            if (getIntent().hasExtra("ISPILOTMODE")) {
                pilotMode = extras.getBoolean("ISPILOTMODE", false);
            } else {
                pilotMode = false;
            }

            if (getIntent().hasExtra("FROM_TRANSFER")) {
                fromTransfer = extras.getBoolean("FROM_TRANSFER", false);
            } else {
                fromTransfer = false;
            }
            if (getIntent().hasExtra("FROM_CREDIT")) {
                fromCredit = extras.getBoolean("FROM_CREDIT", false);
            } else {
                fromCredit = false;
            }

        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initContent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both static flags are reset before each request, so dialogs suppressed during an earlier
        // expiry can appear again.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
        // Pilot mode always loads the pilot list. Otherwise, a transfer or credit entry loads the
        // default list, and any other entry loads the intent's category.
        if (!pilotMode) {
            if (!fromTransfer && !fromCredit) {
                loadProviders();
            } else {
                loadDefaultProviders();
            }
        } else {
            loadPilotProviders();
        }
    }
}

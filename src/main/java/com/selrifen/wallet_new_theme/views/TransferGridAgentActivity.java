/*
 * Shows the agent transfer screen as two grids of transfer options, sends transfer and
 * add-to-favourite requests, and turns server replies into dialogs. onCreate reads the logged user
 * and role flags from PreferenceStore. setupGrids then fills each RecyclerView through setupGrid,
 * binds the toolbar buttons and prepares voice input. ApiRequestTask replies arrive in onResponse,
 * which branches first on the HTTP status and then on the apiGroup number each request was created
 * with: 201 for a resubmitted transfer and 1000 for adding a favourite. A successful transfer can
 * lead to the favourite confirmation, then the nickname dialog, then the add-to-favourite request,
 * with the reference carried between them in pendingFavoriteData.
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
import com.selrifen.wallet_new_theme.custom.DialogAddToFavoriteNickName;
import com.selrifen.wallet_new_theme.custom.WalletAddToFavoriteConfirmation;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.AgentTransferGridAdapter;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TransferGridAdapter2;

import app.model.TransferOption;

/**
 * Implements ApiCallback so every ApiRequestTask built here with this activity as its callback
 * delivers its reply to onResponse.
 */
public class TransferGridAgentActivity extends VoiceHomeActivity implements ApiCallback {
    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView hotlistBadge;
    private RelativeLayout notificationLayout;
    private Toolbar toolbar;
    private boolean isCustomer;
    private ImageButton voiceButton;
    /**
     * Passed to startActivityForResult for speech recognition; onActivityResult matches it to put
     * the idle voice button background back.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    private boolean allowTransferFromWallet;
    private boolean allowTransferToWallet;
    private boolean allowCasaToCasa;
    /**
     * Dismissed after a successful apiGroup 100 reply once the user confirms the favourite dialog;
     * the dismiss is skipped while it is null.
     */
    private RequestMoneyTransferFragment requestMoneyFragment;
    private PreferenceStore preferences;
    private String loggedUser;
    /**
     * Holds the data field of a successful transfer reply (group 200 or 201) until the favourite
     * confirmation's OK hands it to showNicknameDialog, where it becomes the refNo sent by
     * addToFavourite.
     */
    private String pendingFavoriteData;
    private RecyclerView otherGrid;
    private RecyclerView selfGrid;
    /**
     * Lays out one list of options in a six-column grid and attaches it to one of the two
     * RecyclerViews, chosen by isAccountIdle. The list is changed in place when a placeholder is
     * needed.
     */
    public void setupGrid(ArrayList<TransferOption> arrayList, int isAccountIdle) {
        // The size is captured before the placeholder insert below, so the span lookup works with
        // the count of real options, not with the final list size.
        final int itemCount = arrayList.size();
        // Insert a hidden placeholder before the last two items
        if (arrayList.size() % 3 == 2) {
            TransferOption placeholder = new TransferOption(-1, "hidden");
            arrayList.add(arrayList.size() - 2, placeholder);
        }

        // Six columns let an item span 2 (three per row), 6 (a full row) or 1.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 6);

        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spanCount = 2; // Default span: three items per row
                // Example: with one option, 1 % 3 == 1 and position 0 is the last one, so it gets
                // span 6 and fills its row alone.
                if (itemCount % 3 == 1) {
                    if (position == itemCount - 1) {
                        spanCount = 6; // Span the last item across the entire row
                    } else {
                        spanCount = 2;
                    }
                } else if (itemCount % 3 == 2) {
                    // Example: with two options, itemCount is 2, so position 0, which after the
                    // insert is the placeholder, gets span 1. Both real options keep the default
                    // span of 2, and the row uses 5 of the 6 columns.
                    if (position == itemCount - 2) {
                        spanCount = 1;
                    } else if (position == itemCount - 2) {
                        spanCount = 3;
                    }
                } else {
                    // Full rows: three items of span 2 each
                    spanCount = 2;
                }
                return spanCount;
            }
        });
        RecyclerView.Adapter adapterObj;
        // A value of 1 puts the list in otherGrid with AgentTransferGridAdapter; any other value,
        // such as the 2 passed by setupGrids, fills selfGrid with TransferGridAdapter2. A fresh
        // GridLayoutManager is built on each call, since one layout manager can only be attached
        // to one RecyclerView.
        if (isAccountIdle == 1) {
            otherGrid.setLayoutManager(mLayoutManager);
            adapterObj = new AgentTransferGridAdapter(this, arrayList);
            otherGrid.setAdapter(adapterObj);
        } else {
            selfGrid.setLayoutManager(mLayoutManager);
            adapterObj = new TransferGridAdapter2(this, arrayList);
            selfGrid.setAdapter(adapterObj);
        }
    }

    @Override
    public void onResponse(String responseStr, int apiGroup, int response) {
        String error = responseStr;
        final WalletError sessionDialog = new WalletError();
        sessionDialog.setTitle(getResources().getString(R.string.app_name));

        sessionDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                sessionDialog.dismiss();
                // OK on the session dialog leaves for LoginActivity with ISTIMEOUT set to false.
                Intent i = new Intent(TransferGridAgentActivity.this, LoginActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                i.putExtras(b);
                startActivity(i);
            }
        });
        final WalletError verificationErrorDialog = new WalletError();
        verificationErrorDialog.setTitle(getResources().getString(R.string.app_name));
        verificationErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                verificationErrorDialog.dismiss();
            }
        });
        final WalletError addToFavoriteDialog = new WalletError();
        addToFavoriteDialog.setTitle(getResources().getString(R.string.app_name));

        addToFavoriteDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavoriteDialog.dismiss();
                // Closing the favourite result also closes the request-money fragment when one is
                // held.
                if (requestMoneyFragment != null) {
                    requestMoneyFragment.dismiss();
                }

            }
        });
        final WalletAddToFavoriteConfirmation addToFavoriteConfirmation = new WalletAddToFavoriteConfirmation();
        addToFavoriteConfirmation.setTitle(getResources().getString(R.string.app_name));

        addToFavoriteConfirmation.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavoriteConfirmation.dismiss();
                {
                    // pendingFavoriteData was stored from the reply just before this confirmation
                    // was shown.
                    showNicknameDialog(pendingFavoriteData);
                }
            }
        });

        addToFavoriteConfirmation.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                addToFavoriteConfirmation.dismiss();
                // Declining the favourite offer goes back home through onBackPressed.
                onBackPressed();
            }
        });
        // 401 and 408 are handled as session errors whose OK leads to login. Nothing is shown when
        // SessionTimer already marks the session as expired.
        if (response == 401 || response == 408) {
            if (!SessionTimer.sessionExpired) {
                sessionDialog.setMessage(responseStr);
                sessionDialog.show(getFragmentManager(), "verify_error");
            }
        } else {

            // A 500 shows the raw response text as the message, not a parsed field.
            if (response == 500) {
                if (SessionTimer.sessionExpired) {
                    return;
                }
                verificationErrorDialog.setMessage(error);
                verificationErrorDialog.show(getFragmentManager(), "verify_error");
            } else {
                // apiGroup is the number the ApiRequestTask was created with, so it tells which
                // kind of request this reply answers.
                int i = apiGroup;
                if (i == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // A statusCode equal to ApiRequestTask.enabledValue counts as success.
                        // getString throws when a key is missing, and the catch below turns that
                        // into the network error message.
                        if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            error = jsonObject.getString("message");
                            // A JSON null reads back from getString as the text "null", hence both
                            // checks. In that case the default message falls through to the error
                            // dialog after this block.
                            if (error == null || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message_transfer);
                            } else {
                                pendingFavoriteData = jsonObject.getString("data");
                                addToFavoriteConfirmation.setMessage(error);
                                // When EnableAddToFavorite is unset or false, the favourite offer
                                // is skipped and the user goes straight home.
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    addToFavoriteConfirmation.show(getFragmentManager(), "favorite_fragment");
                                } else
                                    onBackPressed();
                                return;
                            }
                        } else {
                            // getJSONObject throws instead of returning null when data is missing
                            // or is not an object, so such replies end in the catch with the
                            // network error message.
                            JSONObject data2 = jsonObject.getJSONObject("data");
                            if (data2 != null && "true".equals(data2.getString("isTemporyCustomer"))) {
                                // new BigDecimal throws on a null or non-numeric transferAmount,
                                // which also ends in the catch. Example: "1234.5" formats as
                                // "1,234.50", then a space and the stored CURRENCY are appended.
                                BigDecimal bigDecimalValue = new BigDecimal(transferAmount);
                                DecimalFormat decimalFormat = new DecimalFormat("###,###,###.00");
                                String formattedValue = decimalFormat.format(bigDecimalValue);
                                formattedValue += " " + preferences.getStringOrEmpty("CURRENCY");

                                String message = String.format(getResources().getString(R.string.transfer_message_with_parameters), formattedValue, receiverAccount);
                                // A temporary-customer reply asks the user to confirm with the
                                // amount and receiver before the transfer is sent again.
                                final WalletAddToFavoriteConfirmation confirmation = new WalletAddToFavoriteConfirmation();
                                confirmation.setTitle(getResources().getString(R.string.app_name));
                                confirmation.setMessage(message);
                                confirmation.setOkButtonText(getResources().getString(R.string.ok_msg));

                                confirmation.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        confirmation.dismiss();
                                        ArrayList<Map<String, String>> arrayList = new ArrayList<>(2);
                                        Map<String, String> map = new HashMap<>();
                                        // typeCode 5005 plus receiver, amount and sender form the
                                        // body of the resubmitted transfer.
                                        map.put("typeCode", "5005");
                                        map.put("receiver", receiverAccount);
                                        map.put("amount", transferAmount);
                                        try {
                                            // loggedUser stays null if decryption failed in
                                            // onCreate, and HashMap accepts a null value.
                                            map.put("sender", loggedUser);
                                        } catch (Exception ignored) {

                                        }
                                        // Sent under apiGroup 201, so its reply comes back through
                                        // the 201 branch of onResponse. The list passed to
                                        // execute stays empty and all fields travel in the map.
                                        new ApiRequestTask(
                                                map,
                                                "api/Transactions/ExecuteTransactions",
                                                TransferGridAgentActivity.this,
                                                201,
                                                "POST",
                                                false).execute(arrayList);

                                    }
                                });
                                confirmation.setCancelListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        confirmation.dismiss();
                                    }
                                });

                                confirmation.show(getFragmentManager(), "logout_fragment");
                                return;
                            }
                            error = jsonObject.getString("message");
                            if (error == null || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            // Failure replies that are not for a temporary customer show the
                            // server message, unless the session has expired.
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            verificationErrorDialog.setMessage(error);
                            verificationErrorDialog.show(getFragmentManager(), "verify_error");
                            return;
                        }
                        // Reached only when a success reply carried no usable message, so the
                        // default transfer error is shown.
                        if (SessionTimer.sessionExpired) {
                            return;
                        }

                        verificationErrorDialog.setMessage(error);
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception e) {
                        // Any parse or key error in this branch is shown as a network error.
                        error = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        verificationErrorDialog.setMessage(error);
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (201 == i) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // Unlike group 200, a success reply with an empty message here also counts
                        // as unusable and gets the default text.
                        if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            error = jsonObject.getString("message");
                            if (error != null && !error.equals("null") && !error.equals("")) {
                                pendingFavoriteData = jsonObject.getString("data");
                                addToFavoriteConfirmation.setMessage(error);
                                if (preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                    addToFavoriteConfirmation.show(getFragmentManager(), "favorite_fragment");
                                } else
                                    onBackPressed();
                                return;
                            } else {
                                error = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (SessionTimer.sessionExpired) {
                                return;
                            }

                            // Both branches only set the message; the shared show call after the
                            // if-else displays it.
                            verificationErrorDialog.setMessage(error);
                        } else {
                            // The failure branch falls back to the general communication message
                            // and reaches the show call without checking sessionExpired.
                            error = jsonObject.getString("message");
                            if (error == null || error.equals("") || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message);
                            }

                            verificationErrorDialog.setMessage(error);
                        }
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception e) {
                        error = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        verificationErrorDialog.setMessage(error);
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    }
                } else if (100 == i) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // A successful group 100 reply with a message shows addToFavoriteDialog,
                        // whose OK also closes requestMoneyFragment. Every other outcome uses the
                        // shared error dialog.
                        if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            error = jsonObject.getString("message");

                            if (error != null && !error.equals("") && !error.equals("null")) {
                                addToFavoriteDialog.setMessage(error);
                                addToFavoriteDialog.show(getFragmentManager(), "favorite_fragment");
                                return;
                            } else {
                                error = getResources().getString(R.string.communication_error_message_transfer);
                            }

                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            verificationErrorDialog.setMessage(error);
                        } else {
                            error = jsonObject.getString("message");
                            if (error == null || error.equals("") || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message);
                            }

                            verificationErrorDialog.setMessage(error);
                        }
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception e) {
                        error = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        verificationErrorDialog.setMessage(error);
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    }                }
                else if (1000 == i) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        // Reply to addToFavourite: success and failure both show their message in
                        // the plain error dialog, whose OK only dismisses it. A null success
                        // message becomes the default transfer error.
                        if (jsonObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            error = jsonObject.getString("message");
                            if (error == null || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message_transfer);
                            }
                            if (SessionTimer.sessionExpired) {
                                return;
                            }
                            verificationErrorDialog.setMessage(error);
                        } else {
                            error = jsonObject.getString("message");
                            if (error == null || error.equals("") || error.equals("null")) {
                                error = getResources().getString(R.string.communication_error_message);
                            }

                            verificationErrorDialog.setMessage(error);
                        }
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    } catch (Exception e) {
                        error = getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired) {
                            return;
                        }
                        verificationErrorDialog.setMessage(error);
                        verificationErrorDialog.show(getFragmentManager(), "verify_error");
                    }
                }
            }
        }

    }
    /**
     * Posts the transfer reference and the chosen nickname to the favourite endpoint. apiGroup
     * 1000 sends the reply to the 1000 branch of onResponse. The list passed to execute stays
     * empty.
     */
    private void addToFavourite(String ref,String nickName ) {
        ArrayList<Map<String, String>> ipPair = new ArrayList<Map<String, String>>(2);
        Map<String, String> params = new HashMap<String, String>();
        params.put("refNo", ref);
        params.put("nickname", nickName);
        new ApiRequestTask(params, "api/AddToFavourite/AddToFavourite", this,
                1000, "POST", false).execute(ipPair);
    }
    /**
     * Receiver and amount shown in the temporary-customer message and sent again with typeCode
     * 5005.
     */
    private String receiverAccount;
    private String transferAmount;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Asks for a nickname for the favourite with the given reference. OK sends addToFavourite only
     * after the dialog validates the entry. Cancel dismisses the dialog and goes home.
     */
    private void showNicknameDialog(String ref) {
        final DialogAddToFavoriteNickName dialog = new DialogAddToFavoriteNickName();
        dialog.setTitle(getResources().getString(R.string.add_nickname));
        dialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // An invalid nickname keeps the dialog open so the user can correct it.
                if (dialog.validateNickName()){
                    dialog.dismiss();
                    addToFavourite(ref,dialog.getNickName());
                }
            }
        });
        dialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialog.dismiss();
                onBackPressed();
            }
        });
        dialog.show(getFragmentManager(), "verify_error");
    }

    /**
     * Looks up the toolbar buttons, sets their visibility from isCustomer and the
     * pending-notification flag, and wires their clicks. It reads preferences and isCustomer, so
     * it must run after both are set.
     */
    private void bindViews() {

        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
        // Only customers see the favourites button. The notification badge follows the same
        // per-user flag for both roles.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            // The key is the logged user followed by _NotificationPending. If loggedUser is null,
            // string concatenation makes the key start with "null".
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }

        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(TransferGridAgentActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Logout is delegated to SessionManager.redirectToLogin.
                SessionManager.redirectToLogin(TransferGridAgentActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent intent = new Intent(TransferGridAgentActivity.this, FavoriteActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_agent_grid);
        toolbar = findViewById(R.id.toolbar_home);
        // preferences must exist before setupGrids, which reads every flag from it and relies on
        // it in bindViews and setupVoiceButton.
        preferences = new PreferenceStore(this);
        try {
            // Decryption errors are swallowed and loggedUser stays null. That null then feeds the
            // badge key and the sender of a resubmitted transfer.
            loggedUser = new String(LegacyAesCipher.decrypt(preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        }catch(Exception ignored){

        }
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setupGrids();
    }

    /**
     * Reads the role and transfer flags, fills both grids and then binds the buttons. Missing
     * flags default to true through getBooleanOrTrue.
     */
    private void setupGrids() {
        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");
        allowTransferFromWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        allowTransferToWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");
        allowCasaToCasa = preferences.getBooleanOrTrue("ALLOW_CASA_TO_CASA");

        otherGrid = (RecyclerView) findViewById(R.id.otherGrid);
        selfGrid = (RecyclerView) findViewById(R.id.withSelfgrid);

        String[] itemName = {getResources().getString(R.string.within_accounts)};
        ArrayList<TransferOption> oneWayAR = new ArrayList<>();
        oneWayAR.add(new TransferOption(1, itemName[0]));
        final int view = 1;
        // One option with 1 goes to otherGrid, where it spans the full row.
        setupGrid(oneWayAR, view);
        String[] agentHeaders = getResources().getStringArray(R.array.transfer_agent_headers_capital);
        ArrayList<TransferOption> mSameCurrencyTransfer = new ArrayList<>();
        mSameCurrencyTransfer.add(new TransferOption(1, agentHeaders[0]));
        mSameCurrencyTransfer.add(new TransferOption(2, agentHeaders[1]));
        // The first two agent headers go to selfGrid, with the hidden placeholder inserted ahead
        // of them.
        setupGrid(mSameCurrencyTransfer, 2);
        // bindViews and setupVoiceButton run after isCustomer is read above, since both hide
        // controls for non-customers.
        bindViews();
        setupVoiceButton();
    }

    /**
     * Wires the voice button. It is hidden for non-customers, and a click starts speech
     * recognition only when the audio permission is granted and voice is enabled.
     */
    private void setupVoiceButton() {
        voiceButton = findViewById(R.id.btnVoice);

        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter checks RECORD_AUDIO on each tap and reports the outcome to the listener.
                Dexter.withActivity(TransferGridAgentActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // ISVOICE gates speech input. When it is false, the
                                    // google_app_enable message is shown instead.
                                    if (preferences.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Up to five recognition candidates are requested.
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

                                        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);

                                        // The button switches to the on background while
                                        // recognition runs, and onActivityResult switches it back.
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError errorDialog = new WalletError();
                                        errorDialog.setTitle(getResources().getString(R.string.app_name));
                                        errorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View cancelView) {
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        errorDialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                // Checked apart from the grant test, so a permanently denied
                                // permission opens AppUtils.showPermissionDialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(TransferGridAgentActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(java.util.List<PermissionRequest> list, PermissionToken token) {
                                // The request continues at once, without showing a rationale
                                // first.
                                token.continuePermissionRequest();
                            }
                        })
                        .check();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE) {
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, HomeActivity.class));
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onResponse(String responseStr, int response) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every error dialog in onResponse is skipped while sessionExpired is true. Clearing
        // it on resume lets replies show dialogs again.
        SessionTimer.sessionExpired = false;
        // VoiceHomeActivity's shared timeoutHandled flag is reset together with sessionExpired.
        VoiceHomeActivity.timeoutHandled = false;

    }
}

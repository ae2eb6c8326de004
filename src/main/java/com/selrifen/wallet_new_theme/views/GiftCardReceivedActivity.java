/*
 * Lists the gift cards the logged-in user has received, fetched from the server when the screen is
 * created. onCreate restores the decrypted user name and customer flag, sets up the toolbar
 * controls, then calls loadGiftCards. That GET request reports back through onResponse, since this
 * activity is the ApiCallback. onResponse routes by HTTP status: 401 and 408 show a dialog that
 * leads to LoginActivity, 500 shows the server text, and any other status is parsed as a JSON
 * envelope into GiftCard objects for a GiftCardAdapter2-backed ListView. The voice, notification,
 * favourite and logout controls behave as on the merchant grid screen.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.model.GiftCard;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.GiftCardAdapter2;

public class GiftCardReceivedActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    private PreferenceStore sessionManager;
    private String loggedUser;

    private ListView giftCardList;
    /**
     * Reused across responses; onResponse clears it before each parse so cards are not duplicated.
     */
    private ArrayList<GiftCard> giftCards;
    private GiftCardAdapter2 giftCardAdapter;
    /**
     * Read from the MERCHANT_ID extra in setupViews; null when the intent has no extras.
     */
    private String merchantId;
    private boolean isCustomer;
    private ImageButton logOutButton, voiceButton;
    private ImageButton favoriteButton;
    private RelativeLayout notificationLayout;
    private ImageView notificationButton;
    private TextView hotlistBadge;

    /**
     * Same control wiring as the merchant screen: the favourite button is visible only for
     * customers, the badge shows when the per-user pending-notification preference is true, and
     * each tap is debounced.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = findViewById(R.id.layoutNotification);

        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!sessionManager.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!sessionManager.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent notificationIntent = new Intent(GiftCardReceivedActivity.this, NotificationActivity.class);
                startActivity(notificationIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        });

        // Logout hands the whole session teardown to SessionManager.redirectToLogin.
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(GiftCardReceivedActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent fvIntent = new Intent(GiftCardReceivedActivity.this, FavoriteActivity.class);
                startActivity(fvIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    /**
     * Must run before loadGiftCards in onCreate, because it binds the giftCardList that onResponse
     * later fills and reads merchantId.
     */
    private void setupViews() {

        bindViews();
        giftCardList = findViewById(R.id.listGiftCards);
        giftCards = new ArrayList<>();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            merchantId = bundle.getString("MERCHANT_ID");
        }

        setupVoiceButton();
    }

    /**
     * Builds the GET request only from loggedUser as the userName query value, and the params list
     * is passed to execute empty. The reply comes back through onResponse(String, int). If
     * decryption failed in onCreate, the query carries the text null.
     */
    private void loadGiftCards(String merchantId) {
        List params = new ArrayList<>(
                2);
        ApiRequestTask task = new ApiRequestTask("api/customer/GetAllGiftCardsByUsername?userName=" + loggedUser,
                this, "GET", false);
        task.execute(params);
    }

    /**
     * Same flow as the merchant screen: hidden for non-customers, RECORD_AUDIO checked by Dexter,
     * the recognizer started with request code 1234 only when ISVOICE is set, and the permission
     * dialog shown on permanent denial.
     */
    private void setupVoiceButton() {

        voiceButton = (ImageButton) findViewById(R.id.btnVoice);

        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Dexter.withActivity(GiftCardReceivedActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Forward
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                if (report.areAllPermissionsGranted()) {
                                    if(sessionManager.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // 1234 is matched in onActivityResult, which restores the
                                        // idle drawable.
                                        startActivityForResult(intent, 1234);
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    }else {
                                        WalletError errorDialog = new WalletError();
                                        errorDialog.setTitle(getResources().getString(R.string.app_name));
                                        errorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        errorDialog.show(getFragmentManager(), "verify_error");
                                    }
                                }
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // the permission was denied permanently
                                    AppUtils.showPermissionDialog(GiftCardReceivedActivity.this);
                                }
                            }
                        }).check();
            }
        });

    }

    /**
     * The toolbar up arrow behaves like the back key, including its slide-out animation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Both dialogs are built up front, and each branch below shows one of them, always under the
     * tag verify_error.
     */
    @Override
    public void onResponse(String result, int statusCode) {
        final WalletError loginErrorDialog = new WalletError();
        loginErrorDialog.setTitle(getResources().getString(R.string.app_name));
        loginErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The OK action opens LoginActivity with ISTIMEOUT set to false in the extras.
                loginErrorDialog.dismiss();
                Intent mainIntent = new Intent(GiftCardReceivedActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                mainIntent.putExtras(bundle);
                startActivity(mainIntent);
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
        // 401 and 408 lead to the login dialog with the server text as its message. Nothing is
        // shown if SessionTimer.sessionExpired is already set; onResume clears that flag.
        if (statusCode == 401 || statusCode == 408) {
            if (SessionTimer.sessionExpired) {
                return;
            }
            loginErrorDialog.setMessage(result);
            loginErrorDialog.show(getFragmentManager(), "verify_error");
        }else if(statusCode == 500){
            if(SessionTimer.sessionExpired){
                return;
            }
            errorDialog.setMessage(result);
            errorDialog.show(getFragmentManager(), "verify_error");
        }else {
            // Any other status is parsed as an envelope: a statusCode string that must equal
            // ApiRequestTask.enabledValue, a data array of cards, and a message used when the
            // status does not match.
            try {
                giftCards.clear();
                JSONObject profileObject = new JSONObject(result);
                String enabled = profileObject.getString("statusCode");
                if (enabled.equals(ApiRequestTask.enabledValue)) {
                    JSONArray giftCardArray = profileObject.getJSONArray("data");
                    // getString throws when a key is missing, so one card lacking any field ends
                    // in the catch block's communication-error dialog before the adapter is set.
                    for (int i = 0; i < giftCardArray.length(); i++) {
                        // Get current json object
                        JSONObject giftObject = giftCardArray.getJSONObject(i);
                        GiftCard giftCard = new GiftCard();
                        giftCard.setGiftCardId(giftObject
                                .getString("giftCardId"));
                        giftCard.setReferenceNumber(giftObject
                                .getString("referenceNumber"));

                        giftCard.setGiftCardFilePath(giftObject
                                .getString("giftCardFilePath"));
                        giftCard.setMerchantFilePath(giftObject
                                .getString("merchantFilePath"));
                        giftCard.setMerchantFileName(giftObject
                                .getString("merchantFileName"));
                        giftCard.setAmount(giftObject
                                .getString("amount"));
                        giftCard.setMerchantId(giftObject
                                .getString("merchantId"));

                        giftCard.setGiftCardImagePath(giftObject
                                .getString("giftCardImagePath"));
                        String expiry = giftObject.getString("validTo");
                        giftCard.setWish(giftObject
                                .getString("giftCardWish"));
                        giftCard.setValidTo(expiry);
                        giftCard.setSenderName(giftObject.getString("senderName"));
                        giftCards.add(giftCard);
                    }

                    // An empty data array shows the not-found dialog, but the adapter is still
                    // set, so the list ends up empty.
                    if (giftCards.size() == 0) {
                        errorDialog
                                .setMessage(getResources()
                                        .getString(
                                                R.string.gift_card_not_found));
                        errorDialog.show(getFragmentManager(),
                                "verify_error");
                    }

                    // A new adapter is created for each successful response, over the shared
                    // giftCards list.
                    giftCardAdapter = new GiftCardAdapter2(GiftCardReceivedActivity.this,
                            giftCards);
                    giftCardList.setAdapter(giftCardAdapter);
                } else {
                    String resultMessage = profileObject.getString("message");
                    // Falls back to the generic communication error when the message is empty or
                    // the literal text null.
                    if (resultMessage == null
                            || resultMessage.equals("")
                            || resultMessage.equals("null")) {
                        resultMessage = getResources()
                                .getString(
                                        R.string.communication_error_message);
                    }
                    errorDialog.setMessage(resultMessage);
                    errorDialog.show(getFragmentManager(), "verify_error");

                }
            } catch (Exception e) {
                // JSON and other failures replace the server text with the generic message. As in
                // the status branches, nothing is shown once the session has expired.
                result = getResources().getString(
                        R.string.communication_error_message);
                if (SessionTimer.sessionExpired) {
                    return;
                }
                errorDialog.setMessage(result);
                errorDialog.show(getFragmentManager(), "verify_error");
            }
        }
    }

    /**
     * This screen issues only the gift-card request, so the min/max callback variant has nothing
     * to do.
     */
    @Override
    public void onResponse(String title, int min, int max) {

    }

    /**
     * Resets the voice button for the speech request whatever the resultCode, then passes every
     * result to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234){
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes the activity with the reverse of the slide animation used for forward navigation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_recieved);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        sessionManager = new PreferenceStore(this);

        // A decryption failure is swallowed and leaves loggedUser null, which loadGiftCards then
        // puts into the query.
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(sessionManager.getStringOrEmpty(getResources().getString(R.string.logged_user))));

        } catch (Exception e) {

        }

        // Read before setupViews, because bindViews and setupVoiceButton branch on it.
        isCustomer = sessionManager.getBooleanOrTrue("IS_CUSTOMER");

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setupViews();
        // Runs after setupViews, so giftCardList is bound before the reply reaches onResponse.
        loadGiftCards(merchantId);
    }

    /**
     * Clears the shared static timeout flags on each return to the foreground; onResponse stays
     * silent only while SessionTimer.sessionExpired is true.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

}

/*
 * Shows the transfer screen as two grids of options plus toolbar buttons for notifications,
 * favourites, logout and voice input. The teen flag decides what goes into the first grid. The
 * send-money and request-money fragments collect an amount and a wallet number into fields, and a
 * confirmation dialog follows. After that, executeTransaction or requestMoney posts the call
 * through ApiRequestTask, with this activity as the callback. Every reply comes back to
 * onResponse, which branches on responseCode (200, 201, 100 or 1000, the same values used as
 * request codes when posting) and shows an error, a re-confirmation, or the add-to-favourite flow
 * that ends in addToFavorite. onCreate must set preferences, the logged user and the intent flags
 * before initialize runs, because grid setup and view binding read them.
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
import java.util.List;

import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.TransferOption;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.TransferGridAdapter;
import app.wallet.ui.WalletGridAdapter;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

/**
 * Screen listing the transfer options in two grids. It sends the transfer, money-request and
 * favourite calls, and all of their results come back through onResponse.
 */
public class TransferGridActivity extends VoiceHomeActivity implements ApiCallback {

    /**
     * otherGrid gets gridType 1 with TransferGridAdapter, and withSelfGrid gets gridType 2 with
     * WalletGridAdapter. Both are looked up in initialize before setupGrid is called for them.
     */
    private RecyclerView otherGrid, withSelfGrid;

    private Toolbar toolbar;
    private ImageButton voiceButton;

    /**
     * Created in onCreate before initialize. Every flag read and the notification badge lookup go
     * through this store.
     */
    private PreferenceStore preferences;

    /**
     * Decrypted in onCreate and stays null if decryption throws. It is sent as the sender, forms
     * the notification badge key and prefixes the transaction key.
     */
    private String loggedUser;
    /**
     * Both fragments are built once in initialize and reused on every call to
     * showRequestMoneyConfirmation or showSendMoneyConfirmation.
     */
    private RequestMoneyTransferFragment requestMoneyFragment;
    private SendMoneyFragment sendMoneyFragment;

    /**
     * pilotMode and fromBalance come from intent extras in onCreate and stay false when those are
     * absent. isCustomer and isTeen are read from preferences in initialize. pilotMode hides the
     * voice button and makes the notification and favourite buttons do nothing. fromBalance
     * changes both the back behaviour and the up icon.
     */
    private boolean allowTransferFromWallet, allowTransferToWallet, allowRequestMoney, allowSendMoney, allowCasaToCasa, allowFundTransferWithinDfcc, pilotMode, isTeen, fromBalance, isCustomer;
    private RelativeLayout notificationLayout;
    private ImageView notificationButton;

    private ImageButton logOutButton;
    private ImageButton favoriteButton;

    /**
     * amount and receiver are written by the send dialog and read later by executeTransaction and
     * by the re-confirmation in onResponse. requestAmount and requestReceiver play the same role
     * for request money. pendingFavoriteData holds the data string of a successful transfer reply
     * until the nickname dialog uses it.
     */
    private String amount, receiver, requestAmount, requestReceiver, pendingFavoriteData;

    private TextView hotlistHot;

    /**
     * Needs isCustomer, loggedUser and pilotMode set first, since the badge key and the click
     * behaviour depend on them.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        // The badge logic is the same in both branches. Only the favourite button's visibility
        // depends on isCustomer.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);

            // The badge key is the logged user plus a suffix. For example, user "w1" reads the
            // preference "w1_NotificationPending".
            if (preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.VISIBLE);
            } else {
                hotlistHot.setVisibility(View.GONE);
            }

        } else {
            favoriteButton.setVisibility(View.GONE);

            if (preferences.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                hotlistHot.setVisibility(View.VISIBLE);
            } else {
                hotlistHot.setVisibility(View.GONE);
            }
        }

        // In pilot mode a tap on notifications does nothing.
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!pilotMode) {
                    Intent intent = new Intent(TransferGridActivity.this, NotificationActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

        // Outside pilot mode, logout goes through SessionManager.redirectToLogin. In pilot mode it
        // simply opens LoginActivity.
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!pilotMode) {
                    SessionManager.redirectToLogin(TransferGridActivity.this);
                } else {
                    Intent intent = new Intent(TransferGridActivity.this, LoginActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                }


            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!pilotMode) {
                    Intent intent = new Intent(TransferGridActivity.this, FavoriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
                }
            }
        });

    }

    /**
     * Posts the reference and nickname with request code 1000, so the reply lands in the
     * responseCode 1000 branch of onResponse. It is only reached from the nickname dialog.
     */
    private void addToFavorite(String refNumber, String nickName) {

        // This list stays empty and is only the execute argument. The fields themselves travel in
        // the pName map.
        ArrayList nameValuePairs = new ArrayList<>(2);
        int requestCode = 1000;

        HashMap<String, String> pName = new HashMap<>();
        pName.put("refNo", refNumber);
        pName.put("nickname", nickName);


        ApiRequestTask postReq = new ApiRequestTask(pName, "api/AddToFavourite/AddToFavourite", TransferGridActivity.this, requestCode, "POST", false);
        postReq.execute(new List[]{nameValuePairs});
    }

    /**
     * Order matters here: isCustomer and isTeen must be read before the grids are built and before
     * bindViews and setupVoiceButton use them.
     */
    private void initialize() {

        isCustomer = preferences.getBooleanOrTrue("IS_CUSTOMER");

        allowTransferFromWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_FROM_WALLET");
        allowTransferToWallet = preferences.getBooleanOrTrue("ALLOW_TRANSFER_TO_WALLET");
        allowRequestMoney = preferences.getBooleanOrTrue("ALLOW_REQUEST_MONEY");
        allowSendMoney = preferences.getBooleanOrTrue("ALLOW_SEND_MONEY");
        allowCasaToCasa = preferences.getBooleanOrTrue("ALLOW_CASA_TO_CASA");
        allowFundTransferWithinDfcc = preferences.getBooleanOrTrue("ALLOW_FUND_TRANSFER_WITHIN_DFCC");

        isTeen = preferences.getBooleanOrFalse("IS_TEEN");

        otherGrid = (RecyclerView) findViewById(R.id.otherGrid);
        withSelfGrid = (RecyclerView) findViewById(R.id.withSelfgrid);

        ArrayList<TransferOption> dataSet = new ArrayList<TransferOption>();

        // A teen account omits option 1, so the first grid has two items, which takes the
        // placeholder path in setupGrid.
        if (!isTeen) {
            dataSet.add(new TransferOption(1, getResources().getString(R.string.other_bank)));
        }

        dataSet.add(new TransferOption(2, getResources().getString(R.string.within_dfcc)));
        dataSet.add(new TransferOption(3, getResources().getString(R.string.yourself)));

        setupGrid(dataSet, 1);

        ArrayList<TransferOption> dataSetWithself = new ArrayList<TransferOption>();
        dataSetWithself.add(new TransferOption(1, getResources().getString(R.string.send_money)));
        dataSetWithself.add(new TransferOption(2, getResources().getString(R.string.transfer_request_money)));
        setupGrid(dataSetWithself, 2);

        // Created once and reused. The show methods attach fresh listeners each time and only show
        // a fragment if it is not already added.
        sendMoneyFragment = new SendMoneyFragment();
        sendMoneyFragment.setCancelable(false);

        requestMoneyFragment = new RequestMoneyTransferFragment();
        requestMoneyFragment.setCancelable(false);

        bindViews();
        setupVoiceButton();

    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so up and back behave the same way.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String url, int reqId) {
        // No-op
    }

    /**
     * Handles every reply posted by this activity. 401 and 408 lead to a login prompt, 500 shows
     * the server text, and other statuses are dispatched by responseCode. Most paths set a message
     * on errorDialog and fall through to a single show call.
     */
    @Override
    public void onResponse(String result, int responseCode, int statusCode) {

        // Error Dialog
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(this.getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                errorDialog.dismiss();
            }
        });

        // Offers to save a successful transfer as a favorite
        final WalletAddToFavoriteConfirmation dialogConfirmationToFavorite = new WalletAddToFavoriteConfirmation();
        dialogConfirmationToFavorite.setTitle(this.getResources().getString(R.string.app_name));
        dialogConfirmationToFavorite.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogConfirmationToFavorite.dismiss();
                showAddNicknameDialog(pendingFavoriteData);
            }
        });
        dialogConfirmationToFavorite.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                dialogConfirmationToFavorite.dismiss();
                TransferGridActivity.this.onBackPressed();
            }
        });

        // Skipped once the session-expired flag is set, and onResume clears that flag. OK opens
        // LoginActivity with ISTIMEOUT false and does not finish this activity.
        if ((statusCode == 401) || (statusCode == 408)) {

            if (SessionTimer.sessionExpired)
                return;

            final WalletError dialog = new WalletError();
            dialog.setTitle(this.getResources().getString(R.string.app_name));
            dialog.setOkListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    dialog.dismiss();
                    Intent i = new Intent(TransferGridActivity.this, LoginActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("ISTIMEOUT", false);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            });

            dialog.setMessage(result);
            dialog.show(this.getFragmentManager(), "verify_error");

        } else if (statusCode == 500) {

            // The raw result text becomes the dialog message.
            if (SessionTimer.sessionExpired)
                return;

            errorDialog.setMessage(result);
            errorDialog.show(this.getFragmentManager(), "verify_error");

        } else {

            // This branch handles the reply to executeTransaction, which posts with code 200.
            // Missing "statusCode" or "message" keys make getString throw, and the catch then
            // shows the network error.
            if (responseCode == 200) {

                try {
                    JSONObject obj = new JSONObject(result);
                    String statusCode1 = obj.getString("statusCode");

                    // Success means the statusCode string equals ApiRequestTask.enabledValue.
                    if (statusCode1.equals(ApiRequestTask.enabledValue)) {

                        String message1 = obj.getString("message");

                        // Only null or the literal "null" counts as missing here. An empty message
                        // takes the favourite path, unlike in the 201 and 100 branches.
                        if ((message1 == null) || (message1.equals("null"))) {
                            String messageError = getResources().getString(R.string.communication_error_message_transfer);

                            if (SessionTimer.sessionExpired)
                                return;
                            errorDialog.setMessage(messageError);

                        } else {

                            // Saved for showAddNicknameDialog, which the favourite confirmation's
                            // OK button calls.
                            pendingFavoriteData = obj.getString("data");

                            dialogConfirmationToFavorite.setMessage(message1);
                            // With EnableAddToFavorite off or absent, the screen is left at once
                            // and no dialog appears.
                            if (!preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                onBackPressed();
                                return;
                            }
                            dialogConfirmationToFavorite.show(getFragmentManager(), "favorite_fragment");
                            return;

                        }

                    } else {

                        // getJSONObject throws when "data" is missing or is not an object, which
                        // ends in the catch below.
                        JSONObject jsonObject = obj.getJSONObject("data");

                        if (jsonObject != null) {
                            String isTemporyCustomer = jsonObject.getString("isTemporyCustomer");
                            // If the receiver is flagged as temporary, the user is asked to
                            // confirm again instead of seeing an error.
                            if ("true".equals(isTemporyCustomer)) {

                                // amount is the field set by the send dialog. A null or
                                // non-numeric value throws here and is reported as a network
                                // error.
                                BigDecimal amountValue2 = new BigDecimal(amount);

                                // With this pattern, "1500" becomes "1,500.00" and "0.5" becomes
                                // ".50", because no integer digit is required.
                                DecimalFormat formatter2 = new DecimalFormat("###,###,###.00");
                                String amountStr2 = formatter2.format(amountValue2);

                                amountStr2 = amountStr2 + " " + preferences.getStringOrEmpty("CURRENCY");

                                String confirmationText = String.format(this.getResources().getString(R.string.transfer_message_with_parameters), amountStr2, receiver);

                                final WalletAddToFavoriteConfirmation dialogReconfirmation = new WalletAddToFavoriteConfirmation();
                                dialogReconfirmation.setTitle(this.getResources().getString(R.string.app_name));
                                dialogReconfirmation.setMessage(confirmationText);
                                dialogReconfirmation.setOkButtonText(getResources().getString(R.string.ok_msg));
                                dialogReconfirmation.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        dialogReconfirmation.dismiss();
                                        // Resends the transfer with typeCode 5005 and request code
                                        // 201, so the reply goes to the 201 branch. Unlike
                                        // executeTransaction, no transaction_Key is added.
                                        ArrayList nameValuePairs = new ArrayList<>(2);
                                        int requestCode = 201;

                                        HashMap<String, String> pName = new HashMap<>();
                                        pName.put("typeCode", "5005");
                                        pName.put("receiver", receiver);

                                        pName.put("amount", amount);
                                        try {
                                            pName.put("sender", loggedUser);
                                        } catch (Exception e) {

                                        }

                                        ApiRequestTask postReq = new ApiRequestTask(pName, "api/Transactions/ExecuteTransactions", TransferGridActivity.this, requestCode, "POST", false);
                                        postReq.execute(new List[]{nameValuePairs});


                                    }
                                });
                                // Cancel only closes the dialog and leaves the screen as it is.
                                dialogReconfirmation.setCancelListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View v) {
                                        dialogReconfirmation.dismiss();

                                    }
                                });

                                dialogReconfirmation.show(this.getFragmentManager(), "logout_fragment");

                                return;
                            }
                        }

                        // Any other failure shows the server message, or the transfer fallback
                        // text when the message is null or "null".
                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("null")))
                            message1 = getResources().getString(R.string.communication_error_message_transfer);

                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);

                    }

                    // Reached by the success path with a missing message and by failures. The
                    // favourite and re-confirmation paths have already returned.
                    errorDialog.show(this.getFragmentManager(), "verify_error");

                } catch (Exception e) {
                    // Catches JSON errors as well as a bad amount in BigDecimal, and both show the
                    // same network error.
                    String message1 = this.getResources().getString(R.string.network_error_message);
                    if (SessionTimer.sessionExpired)
                        return;
                    errorDialog.setMessage(message1);
                    errorDialog.show(this.getFragmentManager(), "verify_error");
                }

            } else if (responseCode == 201) {

                // This branch handles the reply to the re-confirmed transfer (code 201). It
                // mirrors the 200 branch, except that an empty message also counts as missing and
                // there is no temporary-customer check.
                try {
                    JSONObject obj = new JSONObject(result);
                    String statusCode1 = obj.getString("statusCode");

                    if (statusCode1.equals(ApiRequestTask.enabledValue)) {

                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("")) || (message1.equals("null"))) {
                            String messageError = getResources().getString(R.string.communication_error_message_transfer);

                            if (SessionTimer.sessionExpired)
                                return;
                            errorDialog.setMessage(messageError);

                        } else {

                            pendingFavoriteData = obj.getString("data");

                            dialogConfirmationToFavorite.setMessage(message1);
                            if (!preferences.getBooleanOrFalse("EnableAddToFavorite")) {
                                onBackPressed();
                                return;
                            }
                            dialogConfirmationToFavorite.show(getFragmentManager(), "favorite_fragment");
                            return;

                        }

                    } else {

                        // Failure here falls back to the general communication error text instead
                        // of the transfer one.
                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("")) || (message1.equals("null")))
                            message1 = getResources().getString(R.string.communication_error_message);

                        errorDialog.setMessage(message1);

                    }

                    errorDialog.show(this.getFragmentManager(), "verify_error");

                } catch (Exception e) {
                    // If showing the network error throws, the same message is tried a second
                    // time.
                    try {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    } catch (Exception es) {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    }
                }

            } else if (responseCode == 100) {

                // Request money result dialog
                final WalletError dialogFavorite = new WalletError();
                // Its OK button also dismisses requestMoneyFragment, which closes the request form
                // after a result.
                dialogFavorite.setTitle(this.getResources().getString(R.string.app_name));
                dialogFavorite.setOkListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        dialogFavorite.dismiss();
                        if (requestMoneyFragment != null)
                            requestMoneyFragment.dismiss();
                    }
                });

                // This branch handles the reply to requestMoney (code 100).
                try {
                    JSONObject obj = new JSONObject(result);
                    String statusCode1 = obj.getString("statusCode");

                    if (statusCode1.equals(ApiRequestTask.enabledValue)) {

                        String message1 = obj.getString("message");

                        // A non-empty success message is shown in dialogFavorite and the method
                        // returns. Otherwise the transfer fallback error is shown.
                        if ((message1 != null) && !message1.equals("") && !message1.equals("null")) {
                            dialogFavorite.setMessage(message1);
                            dialogFavorite.show(this.getFragmentManager(), "favorite_fragment");
                            return;
                        }

                        String messageError = getResources().getString(R.string.communication_error_message_transfer);

                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(messageError);
                    } else {

                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("")) || (message1.equals("null")))
                            message1 = getResources().getString(R.string.communication_error_message);

                        errorDialog.setMessage(message1);

                    }

                    errorDialog.show(this.getFragmentManager(), "verify_error");

                } catch (Exception e) {
                    try {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    } catch (Exception es) {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    }
                }

            } else if (responseCode == 1000) {

                // This branch handles the reply to addToFavorite (code 1000). Success and failure
                // are both shown through errorDialog; success uses the server message or the
                // transfer fallback text.
                try {
                    JSONObject obj = new JSONObject(result);
                    String statusCode1 = obj.getString("statusCode");

                    if (statusCode1.equals(ApiRequestTask.enabledValue)) {

                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("null")))
                            message1 = getResources().getString(R.string.communication_error_message_transfer);


                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);

                    } else {

                        String message1 = obj.getString("message");

                        if ((message1 == null) || (message1.equals("")) || (message1.equals("null")))
                            message1 = getResources().getString(R.string.communication_error_message);

                        errorDialog.setMessage(message1);

                    }

                    errorDialog.show(this.getFragmentManager(), "verify_error");

                } catch (Exception e) {
                    try {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    } catch (Exception es) {
                        String message1 = this.getResources().getString(R.string.network_error_message);
                        if (SessionTimer.sessionExpired)
                            return;
                        errorDialog.setMessage(message1);
                        errorDialog.show(this.getFragmentManager(), "verify_error");
                    }
                }


            }

        }

    }

    /**
     * The requestRef argument is the data string saved from a successful transfer reply, and it
     * becomes the refNo of the favourite.
     */
    private void showAddNicknameDialog(final String requestRef) {
        final DialogAddToFavoriteNickName nickNameDialog = new DialogAddToFavoriteNickName();
        nickNameDialog.setTitle(this.getResources().getString(R.string.add_nickname));
        nickNameDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // The dialog stays open until validateNickName returns true, and only then is the
                // favourite posted.
                if (nickNameDialog.validateNickName()) {

                    nickNameDialog.dismiss();
                    addToFavorite(requestRef, nickNameDialog.getNickName());
                }
            }
        });
        nickNameDialog.setCancelListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                nickNameDialog.dismiss();
                // Cancelling the nickname step leaves the screen, as cancelling the favourite
                // confirmation does.
                TransferGridActivity.this.onBackPressed();
            }
        });

        nickNameDialog.show(this.getFragmentManager(), "verify_error");
    }

    /**
     * Sets up the voice button. Each tap asks for the microphone permission, then launches speech
     * recognition when the ISVOICE preference is set.
     */
    private void setupVoiceButton() {

        voiceButton = (ImageButton) findViewById(R.id.btnVoice);

        // The button is hidden for non-customers or in pilot mode, but the click listener is still
        // attached below.
        if (!isCustomer)
            voiceButton.setVisibility(View.GONE);

        if (pilotMode)
            voiceButton.setVisibility(View.GONE);

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // Dexter checks or requests RECORD_AUDIO, and the outcome arrives in
                // onPermissionsChecked.
                Dexter.withActivity(TransferGridActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO)

                        .withListener(new MultiplePermissionsListener() {

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continues the request without showing a custom explanation
                                // first.
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // all permissions are granted !


                                    if (preferences.getBooleanOrFalse("ISVOICE")) {

                                        // Uses a free-form speech model with up to five results.
                                        // Request code 1234 is what onActivityResult matches to
                                        // reset the button icon.
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        startActivityForResult(intent, 1234);
                                        // Shows the active icon while recognition runs, and
                                        // onActivityResult restores it.
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);

                                    } else {
                                        // With ISVOICE off or absent, an information dialog is
                                        // shown instead of recognition.
                                        final WalletError dialog2 = new WalletError();
                                        dialog2.setTitle(TransferGridActivity.this.getResources().getString(R.string.app_name));
                                        dialog2.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View v) {
                                                dialog2.dismiss();
                                            }
                                        });
                                        dialog2.setMessage(TransferGridActivity.this.getResources().getString(R.string.google_app_enable));
                                        dialog2.show(TransferGridActivity.this.getFragmentManager(), "verify_error");
                                    }
                                }

                                // check for permanent denial of any permission
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // This check runs independently of the grant check, so a
                                    // permanent denial always leads to the settings prompt.
                                    AppUtils.showPermissionDialog(TransferGridActivity.this);
                                }
                            }
                        }).check();


            }
        });
    }

    /**
     * Lays out a six-column grid. A full row holds three items of span 2, and leftover items get
     * the special spans below. The method changes the caller's list when it inserts the
     * placeholder.
     */
    public void setupGrid(ArrayList<TransferOption> categories, int gridType) {
        int numberOfColumns = 6;
        int initailSize = categories.size();

        // A trailing pair of items gets a hidden placeholder cell before it
        if ((categories.size() % 3) == 2) {
            // The placeholder gets id -1 and goes two positions before the end. For example, [A,
            // B] becomes [hidden, A, B].
            TransferOption twoextra = new TransferOption(-1, "hidden");
            categories.add((categories.size() - 2), twoextra);
        }

        GridLayoutManager gridLayout = new GridLayoutManager(this, numberOfColumns);

        // The span lookup uses the size before the insert, so the positions below count from the
        // original length.
        final int finalInitailSize = initailSize;

        final RecyclerView.Adapter adapter;

        gridLayout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // With a remainder of 1, for example four items, positions 0 to 2 span 2 each and
                // fill one row, and position 3 spans all 6 columns.
                if ((finalInitailSize % 3) == 1) {
                    if (position == (finalInitailSize - 1)) {
                        return 6;
                    }

                    return 2;
                }

                // With two original items, position 0 (now the placeholder) spans 1 and both real
                // items span 2, so the row uses 5 of the 6 columns.
                if ((finalInitailSize % 3) == 2) {
                    if (position == (finalInitailSize - 2)) {
                        return 1;
                    }

                    if (position == (finalInitailSize - 2)) {
                        return 3;
                    }
                }

                // When the size is a multiple of 3, every item spans 2, giving three items per
                // row.
                return 2;
            }
        });

        // gridType 1 selects otherGrid and TransferGridAdapter. Any other value selects
        // withSelfGrid and WalletGridAdapter.
        if (gridType == 1) {
            otherGrid.setLayoutManager(gridLayout);
            adapter = new TransferGridAdapter(this, categories, pilotMode);
            otherGrid.setAdapter(adapter);
        } else {
            withSelfGrid.setLayoutManager(gridLayout);
            adapter = new WalletGridAdapter(this, categories, pilotMode);
            withSelfGrid.setAdapter(adapter);
        }

    }

    /**
     * Only the speech request code 1234 is handled. For any other code, super.onActivityResult is
     * not reached.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1234:
                voiceButton.setBackgroundResource(R.drawable.btn_voice);
                super.onActivityResult(requestCode, resultCode, data);

                break;
        }
    }

    /**
     * When opened from the balance screen, this activity finishes and returns there. Otherwise it
     * starts HomeActivity and does not finish itself.
     */
    @Override
    public void onBackPressed() {
        if (fromBalance) {
            this.finish();
        } else {
            Intent i = new Intent(this, HomeActivity.class);

            Bundle bundle = new Bundle();
            // Passes pilot mode on so the home screen keeps the same mode.
            bundle.putBoolean("ISPILOTMODE", pilotMode);
            i.putExtras(bundle);
            startActivity(i);
        }

        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Reads preferences, the decrypted user and the intent flags before initialize, because
     * everything built there depends on them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_grid);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        preferences = new PreferenceStore(this);

        try {
            // The stored logged-user value is decrypted. If that throws, the exception is
            // swallowed and loggedUser stays null.
            loggedUser = new String(LegacyAesCipher.decrypt((preferences.getStringOrEmpty(this.getResources().getString(R.string.logged_user)))));
        } catch (Exception e) {

        }

        Bundle extras = getIntent().getExtras();

        // Without extras, pilotMode and fromBalance both keep their default of false.
        if (extras != null) {

            if (getIntent().hasExtra("ISPILOTMODE")) {
                pilotMode = extras.getBoolean("ISPILOTMODE", false);
            } else {
                pilotMode = false;
            }


            if (getIntent().hasExtra("ISFROMBALANCE")) {
                fromBalance = extras.getBoolean("ISFROMBALANCE", false);
            } else {
                fromBalance = false;
            }
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);

        // When opened from the balance screen, the up icon becomes a back arrow instead of the
        // home icon.
        if (fromBalance)
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        getSupportActionBar().setDisplayShowHomeEnabled(true);


        // initialize runs last, once preferences, loggedUser, pilotMode and fromBalance are set.
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning to the screen clears the expiry flags, so dialogs in onResponse can
        // show again.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

    /**
     * Posts a money request with typeCode 5003 and request code 100, so the reply goes to
     * onResponse's 100 branch. The arguments are also stored in the request fields.
     */
    public void requestMoney(String walletNumber, String amount) {

        requestReceiver = walletNumber;
        requestAmount = amount;

        ArrayList nameValuePairs = new ArrayList<>(2);
        int requestCode = 100;

        HashMap<String, String> pName = new HashMap<>();
        pName.put("typeCode", "5003");
        pName.put("receiver", requestReceiver);

        pName.put("amount", requestAmount);
        System.currentTimeMillis();
        pName.put("sender", loggedUser);

        ApiRequestTask postReq = new ApiRequestTask(pName, "api/RequestMoney/RequestMoney", TransferGridActivity.this, requestCode, "POST", false);
        postReq.execute(new List[]{nameValuePairs});

    }

    /**
     * Posts the transfer using the amount and receiver fields that showSendMoneyConfirmation set.
     * Request code 200 sends the reply to onResponse's 200 branch.
     */
    public void executeTransaction() {

        ArrayList nameValuePairs = new ArrayList<>(2);
        int requestCode = 200;

        HashMap<String, String> pName = new HashMap<>();
        pName.put("typeCode", "5002");
        pName.put("receiver", receiver);

        pName.put("amount", amount);
        long currentTime = System.currentTimeMillis();
        // The key is the user plus the current milliseconds. For example, user "w1" at time 42
        // gives "w142", and a null user gives "null42".
        pName.put("transaction_Key", loggedUser + currentTime);
        pName.put("sender", loggedUser);

        ApiRequestTask postReq = new ApiRequestTask(pName, "api/Transactions/ExecuteTransactions", TransferGridActivity.this, requestCode, "POST", false);
        postReq.execute(new List[]{nameValuePairs});
    }

    /**
     * Attaches the send and close listeners, then shows the request form. A valid entry leads to a
     * confirmation dialog and then to requestMoney.
     */
    public void showRequestMoneyConfirmation() {

        requestMoneyFragment.setSendListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // The flow continues only when validate() returns false.
                if (!requestMoneyFragment.validate()) {

                    requestAmount = requestMoneyFragment.getAmount();
                    requestReceiver = requestMoneyFragment.getWalletNumber();

                    // requestAmount must be a decimal string here, because new BigDecimal throws
                    // NumberFormatException otherwise.
                    BigDecimal amountValue = new BigDecimal(requestAmount);

                    String formattedAmount = ApiRequestTask.formatAmount(amountValue);

                    final WalletAddToFavoriteConfirmation dialogConfirmation = new WalletAddToFavoriteConfirmation();
                    dialogConfirmation.setTitle(TransferGridActivity.this.getResources().getString(R.string.app_name));

                    String amountDisplay = formattedAmount + " " + preferences.getStringOrEmpty("CURRENCY");
                    dialogConfirmation.setMessage(String.format(TransferGridActivity.this.getResources().getString(R.string.transfer_send_money_confirmation_parameterized), amountDisplay, requestReceiver));

                    dialogConfirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialogConfirmation.dismiss();
                            // Uses the values captured above, so editing the form after confirming
                            // does not change what is sent.
                            requestMoney(requestReceiver, requestAmount);
                        }
                    });
                    dialogConfirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialogConfirmation.dismiss();

                        }
                    });

                    // The confirmation dialog is shown only if it is not already added.
                    if (!dialogConfirmation.isAdded())
                        dialogConfirmation.show(TransferGridActivity.this.getFragmentManager(), "logout_fragment");
                }


            }
        });

        // Closing both dismisses the form and clears it, so the next show starts empty.
        requestMoneyFragment.setCloseListener(
                new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        requestMoneyFragment.dismiss();
                        requestMoneyFragment.clearFields();
                    }
                }
        );

        // The fragment is reused, so it is shown only if not already added, because adding the
        // same fragment twice throws IllegalStateException.
        if (!requestMoneyFragment.isAdded()) {
            requestMoneyFragment
                    .show(this.getFragmentManager(), "send_money_fragment");
        }

    }

    /**
     * Attaches the send and close listeners, then shows the send form. A valid entry leads to a
     * confirmation dialog and then to executeTransaction.
     */
    public void showSendMoneyConfirmation() {

        sendMoneyFragment.setSendListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {

                // As in the request form, the flow continues only when validate() returns false.
                if (!sendMoneyFragment.validate()) {

                    // These fields outlive the dialog. executeTransaction and the
                    // temporary-customer re-confirmation in onResponse read them later.
                    amount = sendMoneyFragment.getAmount();
                    receiver = sendMoneyFragment.getWalletNumber();

                    // amount must be a decimal string here, or new BigDecimal throws
                    // NumberFormatException.
                    BigDecimal amountValue = new BigDecimal(amount);

                    String formattedAmount = ApiRequestTask.formatAmount(amountValue);

                    final WalletAddToFavoriteConfirmation dialogConfirmation = new WalletAddToFavoriteConfirmation();
                    dialogConfirmation.setTitle(TransferGridActivity.this.getResources().getString(R.string.app_name));

                    String amountDisplay = formattedAmount + " " + preferences.getStringOrEmpty("CURRENCY");
                    dialogConfirmation.setMessage(String.format(TransferGridActivity.this.getResources().getString(R.string.transfer_send_money_confirmation_parameterized), amountDisplay, receiver));

                    dialogConfirmation.setOkListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialogConfirmation.dismiss();
                            // The transfer reply comes back to onResponse's 200 branch.
                            executeTransaction();
                        }
                    });
                    dialogConfirmation.setCancelListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            dialogConfirmation.dismiss();

                        }
                    });

                    if (!dialogConfirmation.isAdded())
                        dialogConfirmation.show(TransferGridActivity.this.getFragmentManager(), "logout_fragment");
                }


            }
        });

        // Closing both dismisses the form and clears its fields.
        sendMoneyFragment.setCloseListener(
                new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        sendMoneyFragment.dismiss();
                        sendMoneyFragment.clearFields();
                    }
                }
        );

        // Shown only when not already added, because the same fragment instance is reused on every
        // call.
        if (!sendMoneyFragment.isAdded()) {
            sendMoneyFragment
                    .show(this.getFragmentManager(), "send_money_fragment");
        }

    }
}

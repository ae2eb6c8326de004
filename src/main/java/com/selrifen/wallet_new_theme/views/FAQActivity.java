/*
 * Lists the active FAQ entries fetched from the server under a toolbar with notifications, logout,
 * a favorite button for customers and voice input. onCreate loads the preference store, the
 * decrypted user name and the customer flag before building views, because bindViews and
 * setupVoiceButton read all three; it then requests the FAQs. The reply arrives in the
 * three-argument onResponse, which either fills faqList and sets the adapter or shows an error
 * dialog. Voice input checks the microphone permission through Dexter and launches the speech
 * recognizer; onActivityResult resets the button when it returns. onResume clears the shared
 * session and timeout flags every time the screen comes back.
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
import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.FaqItem;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.FaqAdapter;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class FAQActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    /**
     * Cleared and refilled on each successful reply, and handed to the adapter only when it ends
     * up non-empty.
     */
    private ArrayList<FaqItem> faqList ;

    private PreferenceStore sessionStore ;
    private ListView faqListView ;
    private FaqAdapter faqAdapter ;
    /**
     * Read from IS_CUSTOMER in onCreate. It decides whether the favorite and voice buttons are
     * shown.
     */
    private boolean isCustomer = false ;
    private String loggedUserName;

    private TextView hotlistBadge ;

    private RelativeLayout notificationLayout ;
    private ImageView  notificationIcon ;
    private ImageButton  logoutButton, favoriteButton ;
    private ImageButton voiceButton ;


    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationIcon = findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);

        notificationLayout = findViewById(R.id.layoutNotification) ;

        // Both branches apply the same badge rule; only the favorite button depends on the
        // customer flag.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);

            // The flag is stored per user under the user name plus a suffix, so user 'u1' reads
            // 'u1_NotificationPending'. If decryption failed, the name is null and the key becomes
            // 'null_NotificationPending'.
            if(!sessionStore.getBooleanOrFalse(loggedUserName + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);

            if(!sessionStore.getBooleanOrFalse(loggedUserName + "_NotificationPending")){
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }

        notificationIcon.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                Intent intent = new Intent(FAQActivity.this, NotificationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                SessionManager.redirectToLogin(FAQActivity.this);
            }
        });
    }

    private void initViews() {
        bindViews();

        // The list exists before loadFaqs runs, so onResponse can clear and refill it.
        faqList = new ArrayList<FaqItem>() ;
        faqListView = (ListView) findViewById(R.id.listFAQ) ;

        // Called after bindViews; it reads isCustomer, which onCreate has already set.
        setupVoiceButton();
    }

    /**
     * Uses GET with no parameter map; the empty list is only the execute argument.
     */
    private void loadFaqs() {
        List<String> updateMobileNoParam = new ArrayList<>(2);
        ApiRequestTask task = null ;
        try {
            // 200 is passed as callID, but onResponse here does not check it.
            task = new ApiRequestTask("api/FaqMgmt/getAllFaq", this, 200, "GET", false, true, false);
        } catch (Exception e) {

        }
        task.execute(updateMobileNoParam);
    }

    private void setupVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);

        // The button is hidden for non-customers but still gets its listener.
        if (!isCustomer) {
            voiceButton.setVisibility(View.GONE);
        }

        voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Dexter requests RECORD_AUDIO, and the result arrives in onPermissionsChecked.
                Dexter.withActivity(FAQActivity.this)
                        .withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {

                                    // Even with the permission granted, recognition starts only
                                    // when the ISVOICE preference is true. Otherwise a dialog with
                                    // the google_app_enable text is shown.
                                    if (sessionStore.getBooleanOrFalse("ISVOICE")) {

                                        Intent voiceIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

                                        voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        // Uses the free-form model with at most 5 candidate
                                        // results. Request code 1234 is the one that
                                        // onActivityResult checks.
                                        voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        FAQActivity.this.startActivityForResult(voiceIntent, 1234);
                                        // The 'on' drawable marks listening until onActivityResult
                                        // swaps it back.
                                        voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                                    } else {
                                        final WalletError errorDialog = new WalletError();
                                        errorDialog.setTitle(getResources().getString(R.string.app_name));
                                        errorDialog.setOkListener(new DebouncedClickListener() {
                                            @Override
                                            public void onSafeClick(View view) {
                                                errorDialog.dismiss();
                                            }
                                        });
                                        errorDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                        errorDialog.show(FAQActivity.this.getFragmentManager(), "verify_error");
                                    }
                                }

                                // Checked separately from the grant branch, so a permanent denial
                                // still leads to the permission dialog from AppUtils.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    AppUtils.showPermissionDialog(FAQActivity.this);
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Continuing lets the system permission prompt appear without
                                // showing a rationale first.
                                token.continuePermissionRequest();
                            }
                        }).check();

            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true ;
    }

    /**
     * Empty; FAQ replies are handled only by the three-argument overload.
     */
    @Override
    public void onResponse(String result, int callID) {

    }

    @Override
    public void onResponse(String error, int callID, int responseCode) {
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                errorDialog.dismiss();
                Intent intent = new Intent(FAQActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        final WalletError verifyErrorDialog = new WalletError();
        verifyErrorDialog.setTitle(getResources().getString(R.string.app_name));
        verifyErrorDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                verifyErrorDialog.dismiss();
            }
        });

        // 401/408 offer a way back to login. Every dialog in this handler is skipped while
        // SessionTimer.sessionExpired is set.
        if (responseCode == 401 || responseCode == 408){

            if (!SessionTimer.sessionExpired) {
                errorDialog.setMessage(error);
                errorDialog.show(getFragmentManager(), "verify_error");
            }

        } else if(responseCode == 500){
            if (!SessionTimer.sessionExpired) {
                verifyErrorDialog.setMessage(error);
                verifyErrorDialog.show(getFragmentManager(), "verify_error");
            }
        } else {
            try {
                JSONObject object = new JSONObject(error);
                if (object.getString("statusCode").equals(ApiRequestTask.enabledValue)) {

                    // Cleared first so that repeated replies do not stack duplicate entries.
                    faqList.clear();
                    JSONArray array = object.getJSONArray("data");
                    // Every entry must carry questions, answers, faqID, order, createdBy,
                    // createdDate and isActive. A missing or mistyped field throws JSONException,
                    // and the catch below shows an error instead of the list.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject faq = array.getJSONObject(i);
                        FaqItem faqItem = new FaqItem() ;

                        faqItem.setQuestion(faq.getString("questions"));
                        faqItem.setAnswer(faq.getString("answers"));
                        faqItem.setFaqId(faq.getInt("faqID"));
                        faqItem.setOrder(faq.getInt("order"));
                        faqItem.setCreatedBy(faq.getInt("createdBy"));
                        faqItem.setCreatedDate(faq.getString("createdDate"));
                        boolean active = faq.getBoolean("isActive");
                        // Inactive entries are parsed but dropped; for example, three entries with
                        // one isActive false give two rows.
                        if (active) {
                            faqList.add(faqItem);
                        }
                    }

                    // With no active entries the adapter is not set, so the list view keeps
                    // whatever it showed before, which is nothing on the first load.
                    if(faqList.size() > 0) {
                        faqAdapter = new FaqAdapter(this, faqList);
                        faqListView.setAdapter(faqAdapter);
                    }
                } else {
                    String userRemarks = object.getString("message");

                    // A message that is null, empty or the literal text 'null' is replaced by the
                    // generic communication message.
                    verifyErrorDialog.setMessage(userRemarks == null || userRemarks.equals("") || userRemarks.equals("null") ? getResources().getString(R.string.communication_error_message) : userRemarks);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                }

            } catch (JSONException e) {
                // Only JSONException is caught here; any other exception from this block is not
                // handled in this method.
                error = getResources().getString(R.string.communication_error_message_transfer);
                if (!SessionTimer.sessionExpired) {
                    verifyErrorDialog.setMessage(error);
                    verifyErrorDialog.show(getFragmentManager(), "verify_error");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1234) {
            // Request code 1234 resets the drawable for every result code, including cancel. This
            // method does not read the recognized text itself.
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        // Back always opens HomeActivity rather than returning through the stack, and this
        // activity is not finished.
        Intent intent = new Intent(this,HomeActivity.class) ;
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        sessionStore = new PreferenceStore(this) ;
        try {
            loggedUserName = new String(LegacyAesCipher.decrypt(sessionStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {

        }
        // Read before initViews because bindViews and setupVoiceButton use it.
        isCustomer = sessionStore.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);

        // The up indicator uses the home icon. Pressing it runs onSupportNavigateUp, which reaches
        // HomeActivity through onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initViews() ;
        // Requested last, so faqList and faqListView exist when the reply arrives.
        loadFaqs() ;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the shared flags on each resume lets error dialogs gated on sessionExpired
        // appear again while this screen is in front.
        SessionTimer.sessionExpired = false ;
        VoiceHomeActivity.timeoutHandled = false ;
    }
}

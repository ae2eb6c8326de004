/*
 * Shows a grid of gift-card merchants passed in through the launching intent, along with the
 * toolbar controls for notifications, favourites, logout and voice input. onCreate reads the
 * session values first (the decrypted user name and the customer flag), because bindViews and
 * setupVoiceButton branch on them. showCategoryGrid then lays the merchants out in a six-column
 * grid that holds three items per row. The voice button asks for microphone permission through
 * Dexter and launches the system speech recognizer; onActivityResult restores the button's idle
 * drawable when that request returns. No request is sent from this screen, so both ApiCallback
 * methods are empty.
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
import java.util.List;

import app.api.ApiCallback;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.model.Merchant;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.MerchantStoreAdapter;

public class GiftCardMerchantActivity extends VoiceHomeActivity implements ApiCallback {

    private Toolbar toolbar;
    /**
     * Preference store for session values; the per-user notification key read in bindViews is
     * built from loggedUser.
     */
    private PreferenceStore sessionManager;
    /**
     * Decrypted in onCreate; stays null if decryption throws, and string concatenation then makes
     * the notification key "null_NotificationPending".
     */
    private String loggedUser;
    private RecyclerView categoryGrid;
    private ArrayList<Merchant> categories;
    private MerchantStoreAdapter categoryAdapter;

    /**
     * Taken from the "Merchants" extra. It is null when the activity starts without extras, and
     * showCategoryGrid pads it in place.
     */
    private ArrayList<Merchant> merchants;
    /**
     * Read from preferences before setupViews runs; when false, the favourite and voice buttons
     * are hidden.
     */
    private boolean isCustomer;
    private ImageButton logOutButton, voiceButton;
    private ImageButton favoriteButton;
    private RelativeLayout notificationLayout;
    private ImageView notificationButton;
    private TextView hotlistBadge;


    /**
     * Looks up the toolbar controls and wires their click handlers, with taps delivered through
     * onSafeClick of DebouncedClickListener. It must run after onCreate has set sessionManager,
     * loggedUser and isCustomer.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        hotlistBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = findViewById(R.id.layoutNotification);

        // Only the favourite button depends on the customer flag; both branches show the hotlist
        // badge exactly when the per-user pending-notification preference is true.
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
                Intent notificationIntent = new Intent(GiftCardMerchantActivity.this, NotificationActivity.class);
                startActivity(notificationIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }

        });

        // Logout hands the whole session teardown to SessionManager.redirectToLogin.
        logOutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(GiftCardMerchantActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent fvIntent = new Intent(GiftCardMerchantActivity.this, FavoriteActivity.class);
                startActivity(fvIntent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    /**
     * bindViews runs first, then the grid lookup, so categoryGrid is set before showCategoryGrid
     * uses it. The grid is filled only when the intent carried a non-empty merchant list.
     */
    private void setupViews() {

        bindViews();
        categories = new ArrayList<>();
        categoryGrid = (RecyclerView) findViewById(R.id.giftCardCategoryGrid);
        setupVoiceButton();

        if (merchants != null && merchants.size() != 0)
            showCategoryGrid(merchants);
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
     * Lays merchants out in a six-column grid where a normal item spans two columns, giving three
     * per row. When the count leaves remainder 2, a placeholder merchant with id -1 is inserted
     * two places before the end of the caller's list, which changes that list in place. For 5
     * merchants the placeholder lands at index 3 and the list grows to 6.
     */
    public void showCategoryGrid(ArrayList<Merchant> merchants) {
        // Taken before the insert, so the span rules below are computed from the original count (5
        // in the example above, not 6).
        int itemCount = merchants.size();
        if (merchants.size() % 3 == 2) {
            Merchant m = new Merchant(-1, "hidden");
            merchants.add(merchants.size() - 2, m);
        }

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 6);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Remainder 1: the last item fills a whole row. With 4 merchants, positions 0 to 2
                // take 2 columns each (one full row) and position 3 takes all 6.
                if (itemCount % 3 == 1) {
                    // Returns 6 for last item
                    if (position == itemCount - 1) {
                        return 6;
                    } else {
                        // 2/6 span
                        return 2;
                    }
                } else if (itemCount % 3 == 2) {
                    // Remainder 2, traced with 5 merchants: position 3 (itemCount - 2) returns 1
                    // and every other position returns 2.
                    if (position == itemCount - 2) {
                        // 1/6 span
                        return 1;
                    } else if (position == itemCount - 2) {
                        // 3/6 span
                        return 3;
                    } else {
                        // 2/6 span
                        return 2;
                    }
                }
                // 2/6 span
                return 2;

            }
        });

        // The layout manager is attached before the adapter, and the adapter receives the padded
        // list, so the placeholder is one of its items.
        categoryGrid.setLayoutManager(mLayoutManager);
        categoryAdapter = new MerchantStoreAdapter(GiftCardMerchantActivity.this, merchants);
        categoryGrid.setAdapter(categoryAdapter);
    }

    /**
     * The voice button is hidden for non-customers, but its listener is attached either way.
     */
    private void setupVoiceButton(){

         voiceButton = (ImageButton) findViewById(R.id.btnVoice);

         if(!isCustomer)
             voiceButton.setVisibility(View.GONE);

         voiceButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Dexter checks RECORD_AUDIO and requests it if needed; the outcome arrives in
                // onPermissionsChecked.
                Dexter.withActivity(GiftCardMerchantActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO)
                        .withListener(new MultiplePermissionsListener() {
                            // Continuing the token lets the system permission prompt appear
                            // without a custom rationale screen.
                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                // Forward
                                token.continuePermissionRequest();
                            }

                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {

                                // Speech recognition starts only when the permission is granted
                                // and the ISVOICE preference is true; otherwise a dialog with the
                                // google_app_enable message is shown instead.
                                if (report.areAllPermissionsGranted()) {
                                    if(sessionManager.getBooleanOrFalse("ISVOICE")) {
                                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                        // Request code 1234 is matched in onActivityResult. The
                                        // "on" drawable marks listening until that result returns,
                                        // and the recognizer is asked for up to 5 free-form
                                        // candidates.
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
                                // Checked separately from the grant branch, so a permanent denial
                                // opens the app's permission dialog.
                                if (report.isAnyPermissionPermanentlyDenied()) {
                                    // the permission was denied permanently
                                    AppUtils.showPermissionDialog(GiftCardMerchantActivity.this);
                                }
                            }
                        }).check();
            }
        });

    }

    /**
     * This screen sends no API request, so neither callback has work to do.
     */
    @Override
    public void onResponse(String result, int statusCode) {

    }

    @Override
    public void onResponse(String title, int min, int max) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Resets the voice button to its idle drawable for the speech request whatever the
        // resultCode. super still receives every result, including 1234.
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
        setContentView(R.layout.activity_gift_card_merchant);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        sessionManager = new PreferenceStore(this);

        // The user name is stored encrypted under the logged_user resource string as key. A
        // decryption failure is swallowed and leaves loggedUser null.
        try {
            loggedUser = new String(LegacyAesCipher.decrypt(sessionManager.getStringOrEmpty(getResources().getString(R.string.logged_user))));

        } catch (Exception e) {

        }

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, merchants stays null and setupViews skips the grid.
        if (bundle != null) {
            merchants = bundle.getParcelableArrayList("Merchants");
        }

        isCustomer = sessionManager.getBooleanOrTrue("IS_CUSTOMER");

        // The toolbar must be installed as the support action bar before getSupportActionBar()
        // configures the back arrow.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Runs last, once every field that bindViews and setupVoiceButton read has been set.
        setupViews();
    }

    /**
     * Clears the shared static timeout flags each time the screen returns to the foreground.
     * GiftCardReceivedActivity.onResponse reads SessionTimer.sessionExpired to decide whether to
     * stay silent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }

}

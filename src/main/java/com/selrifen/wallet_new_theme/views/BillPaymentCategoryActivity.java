/*
 * Shows the active utility provider categories in a grid, loaded from the server when the screen
 * opens, with toolbar buttons for logout, favorites, notifications and voice input. onCreate reads
 * the session store for the user id and customer flag, binds the views and then starts the
 * category request; ApiRequestTask reports back through the three-argument onResponse, which
 * parses request code 200 into MerchantCategory items for showCategories and reads request code
 * 100 as a logout result. The voice button asks for the record-audio permission and starts speech
 * recognition with request code 1234, which onActivityResult uses to reset the button image. The
 * static flags SessionTimer.sessionExpired and VoiceHomeActivity.timeoutHandled are shared with
 * other screens and cleared in onResume.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.BillCategoryAdapter;
import app.wallet.ui.DebouncedClickListener;

import app.model.MerchantCategory;

import app.api.ApiCallback;
import app.api.ApiRequestTask;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class BillPaymentCategoryActivity
        extends VoiceHomeActivity
        implements ApiCallback {
    /**
     * Read from the IS_CUSTOMER preference, which defaults to true; non-customers get no favorite
     * button and no voice button.
     */
    private boolean isCustomer;
    /**
     * Set from the ISFROMBALANCE extra; it decides what back does and which up icon the toolbar
     * shows.
     */
    private boolean isFromBalance = false;
    /**
     * Decrypted from the stored logged-user value; it stays null if decryption throws, and it
     * forms the prefix of the "_NotificationPending" preference key.
     */
    private String userId;
    private ArrayList<MerchantCategory> categories;
    private RecyclerView categoryGrid;
    private ImageButton btnLogOut;
    private ImageButton btnVoice;
    private ImageButton btnFavorite;
    private RelativeLayout layoutNotification;
    private TextView hotlistHot;
    private ImageView notificationIcon;
    private Toolbar toolbar;
    private TextView titleText;
    private PreferenceStore session;

    private void bindViews() {
        this.btnLogOut = ((ImageButton) findViewById(R.id.btnLogOut));
        this.btnFavorite = ((ImageButton) findViewById(R.id.btnFavorite));
        this.notificationIcon = ((ImageView) findViewById(R.id.btnNotification));
        this.hotlistHot = ((TextView) findViewById(R.id.hotlist_hot));
        this.layoutNotification = ((RelativeLayout) findViewById(R.id.layoutNotification));
        // The badge follows the userId + "_NotificationPending" flag in both branches; only the
        // favorite button's visibility depends on isCustomer.
        if (this.isCustomer) {
            this.btnFavorite.setVisibility(View.VISIBLE);
            if (!this.session.getBooleanOrFalse(this.userId + "_NotificationPending")) {
                this.hotlistHot.setVisibility(View.GONE);
            } else {
                this.hotlistHot.setVisibility(View.VISIBLE);
            }
        } else {
            this.btnFavorite.setVisibility(View.GONE);
            if (!this.session.getBooleanOrFalse(this.userId + "_NotificationPending")) {
                this.hotlistHot.setVisibility(View.GONE);
            } else {
                this.hotlistHot.setVisibility(View.VISIBLE);
            }
        }
        this.notificationIcon.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                Intent intent = new Intent(BillPaymentCategoryActivity.this, NotificationActivity.class);
                BillPaymentCategoryActivity.this.startActivity(intent);
                BillPaymentCategoryActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        this.btnLogOut.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                SessionManager.redirectToLogin(BillPaymentCategoryActivity.this);
            }
        });
        this.btnFavorite.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                Intent intent = new Intent(BillPaymentCategoryActivity.this, FavoriteActivity.class);
                BillPaymentCategoryActivity.this.startActivity(intent);
                BillPaymentCategoryActivity.this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    private void fetchCategories() {
        // An empty list, passed as the task's only argument.
        ArrayList requestParams = new ArrayList(2);
        AsyncTask task;
        try {
            // Request code 200 is what onResponse checks to know it is reading the category list.
            task = new ApiRequestTask("api/merchant/GetAllUtilityProviderCategories" + "", this, 200, "GET", false, false, false);
        } catch (Exception exception) {
            exception.printStackTrace();
            task = null;
        }
        task.execute(new List[]{ requestParams });
    }

    /**
     * bindViews reads session, userId and isCustomer, so onCreate must set those before this runs;
     * categories is created here so onResponse can clear and fill it.
     */
    private void setupUi() {
        bindViews();
        this.categoryGrid = ((RecyclerView) findViewById(R.id.utilityCategoryGrid));
        this.categories = new ArrayList();
        this.titleText = ((TextView) findViewById(R.id.textView));
        setupVoiceButton();
    }

    private void setupVoiceButton() {
        this.btnVoice = ((ImageButton) findViewById(R.id.btnVoice));
        // The button is only hidden for non-customers; its click listener is still attached below.
        if (!this.isCustomer) {
            this.btnVoice.setVisibility(View.GONE);
        }
        this.btnVoice.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                Dexter.withActivity(BillPaymentCategoryActivity.this).withPermissions(new String[]{"android.permission.RECORD_AUDIO"}).withListener(new MultiplePermissionsListener() {
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Continues the request at once, with no rationale shown to the user.
                        token.continuePermissionRequest();
                    }

                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            // With the permission granted, recognition starts only when the
                            // ISVOICE preference is true; otherwise a dialog shows the
                            // google_app_enable message.
                            if (BillPaymentCategoryActivity.this.session.getBooleanOrFalse("ISVOICE")) {
                                Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
                                intent.putExtra("android.speech.extra.LANGUAGE_MODEL", "free_form");
                                // Asks for at most 5 results; request code 1234 is matched in
                                // onActivityResult to switch the button back from the "on" image.
                                intent.putExtra("android.speech.extra.MAX_RESULTS", 5);
                                BillPaymentCategoryActivity.this.startActivityForResult(intent, 1234);
                                BillPaymentCategoryActivity.this.btnVoice.setBackgroundResource(R.drawable.btn_voice_on);
                            } else {
                                final WalletError resultInformer = new WalletError();
                                resultInformer.setTitle(BillPaymentCategoryActivity.this.getResources().getString(R.string.app_name));
                                resultInformer.setOkListener(new DebouncedClickListener() {
                                    public void onSafeClick(View dialogView) {
                                        resultInformer.dismiss();
                                    }
                                });
                                resultInformer.setMessage(BillPaymentCategoryActivity.this.getResources().getString(R.string.google_app_enable));
                                resultInformer.show(BillPaymentCategoryActivity.this.getFragmentManager(), "verify_error");
                            }
                        }
                        // Checked apart from the grant branch, so a permanently denied permission
                        // always leads to the app's permission dialog.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(BillPaymentCategoryActivity.this);
                        }
                    }
                }).check();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * The category request reports through the three-argument onResponse below; this overload does
     * nothing.
     */
    @Override
    public void onResponse(String result, int requestCode) {}

    /**
     * Lays the categories out three to a row on a 6-span grid, each item 2 spans wide, and changes
     * the last row when the count is not a multiple of 3. originalSize is taken before any
     * insertion, so the span lookup works on the size the server sent. The list passed in, here
     * this.categories, is changed in place and handed to the adapter with the placeholder
     * included.
     */
    public void showCategories(ArrayList<MerchantCategory> list) {
        final int originalSize = list.size();
        // When the count leaves 2 over, a placeholder with id -1 goes in before the second-to-last
        // item: for 5 items it lands at index 3, the lookup gives index 3 span 1 and indexes 4 and
        // 5 span 2 each, so the last row holds a 1-span gap and then two items.
        if (list.size() % 3 == 2) {
            list.add(list.size() - 2, new MerchantCategory(-1, "hidden"));
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // When the count leaves 1 over, the last item takes all 6 spans: with 7 items, six
                // fill two rows and the seventh fills a row alone.
                if (originalSize % 3 == 1) {
                    if (position == originalSize - 1) {
                        return 6;
                    }
                    return 2;
                } else if (originalSize % 3 == 2) {
                        if (position == originalSize - 2) {
                            return 1;
                        }
                        if (position == originalSize - 2) {
                            return 3;
                        }
                    }

                return 2;
            }
        });
        this.categoryGrid.setLayoutManager(gridLayoutManager);
        BillCategoryAdapter billCategoryAdapter = new BillCategoryAdapter(this, list);
        this.categoryGrid.setAdapter(billCategoryAdapter);
    }

    @Override
    public void onResponse(String response, int requestCode, int statusCode) {
        // errorDialog closes and opens LoginActivity with ISTIMEOUT false, while resultInformer
        // only closes; which dialog appears depends on the status and request codes below.
        final WalletError errorDialog = new WalletError();
        errorDialog.setTitle(BillPaymentCategoryActivity.this.getResources().getString(R.string.app_name));
        errorDialog.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                errorDialog.dismiss();
                Intent intent = new Intent(BillPaymentCategoryActivity.this, LoginActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("ISTIMEOUT", false);
                intent.putExtras(bundle);
                BillPaymentCategoryActivity.this.startActivity(intent);
            }
        });
        final WalletError resultInformer = new WalletError();
        resultInformer.setTitle(BillPaymentCategoryActivity.this.getResources().getString(R.string.app_name));
        resultInformer.setOkListener(new DebouncedClickListener() {
            public void onSafeClick(View view) {
                resultInformer.dismiss();
            }
        });
        // Status 401, 408 and 500 skip parsing and reach the session dialog at the end, unless
        // SessionTimer.sessionExpired is already set, in which case nothing is shown; every other
        // status is parsed.
        if (statusCode != 401 && statusCode != 408) {
            if (statusCode != 500) {
                try {
                    // The list is emptied before it is filled, so a repeated response does not add
                    // duplicate categories.
                    this.categories.clear();
                    if (requestCode == 200) {
                        JSONObject responseObject = new JSONObject(response);
                        // Success is a string match of the body's "statusCode" against
                        // ApiRequestTask.enabledValue; any other value shows the server's message.
                        if (responseObject.getString("statusCode").equals(ApiRequestTask.enabledValue)) {
                            JSONArray data = responseObject.getJSONArray("data");
                            for (int index = 0; index < data.length(); index++) {
                                JSONObject item = data.getJSONObject(index);
                                MerchantCategory category = new MerchantCategory();
                                category.setId(item.getInt("id"));
                                category.setName(item.getString("utilityProviderCategoryName"));
                                category.setActive(item.getBoolean("isActive"));
                                category.setCategoryLogo(item.getString("categoryLogo"));
                                // Every entry is parsed, but only the ones whose isActive is true
                                // are added to the grid list.
                                if (item.getBoolean("isActive")) {
                                    this.categories.add(category);
                                }
                            }
                            showCategories(this.categories);
                            return;
                        }
                        String message = responseObject.getString("message");
                        // An empty message, or the literal text "null", is replaced by the generic
                        // communication error text.
                        if (message != null && !message.equals("") && !message.equals("null")) {
                            resultInformer.setMessage(message);
                        } else {
                            resultInformer.setMessage(this.getResources().getString(R.string.communication_error_message));
                        }
                        resultInformer.show(getFragmentManager(), "verify_error");
                    } else {
                        // Only request codes 200 and 100 are handled; any other code returns
                        // without showing anything.
                        if (requestCode != 100) {
                            return;
                        }
                        // Line breaks are removed before the check, so a body of "1\n" counts as
                        // "1"; that result opens errorDialog, which leads to login, and clears
                        // ApiRequestTask.forceCallback.
                        String trimmed = response.replace("\n", "").replace("\r", "");
                        if (trimmed.equalsIgnoreCase("1")) {
                            errorDialog.setMessage(response);
                            errorDialog.show(getFragmentManager(), "verify_error");
                            ApiRequestTask.forceCallback = false;
                            return;
                        }
                        resultInformer.setMessage("Logout failed.");
                        resultInformer.show(getFragmentManager(), "verify_error");
                    }
                } catch (Exception exception) {
                    // Any failure while parsing, such as bad JSON or a missing field, shows the
                    // network error message unless the session has already expired.
                    if (!SessionTimer.sessionExpired) {
                        resultInformer.setMessage(getResources().getString(R.string.network_error_message));
                        resultInformer.show(getFragmentManager(), "verify_error");
                    }
                }
                return;
            }
            if (SessionTimer.sessionExpired) {
                return;
            }
        } else if (SessionTimer.sessionExpired) {
            return;
        }
        // Session errors lead back to the login screen
        errorDialog.setMessage(response);
        errorDialog.show(getFragmentManager(), "verify_error");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Speech recognition was started with 1234, so its result, of any kind, puts back the
        // normal button image.
        if (requestCode == 1234) {
            this.btnVoice.setBackgroundResource(R.drawable.btn_voice);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        // When opened from the balance screen, back just finishes; otherwise it starts
        // HomeActivity without finishing this one, and both paths use the same slide-out
        // animation.
        if (this.isFromBalance) {
            finish();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment_category);
        this.toolbar = ((Toolbar) findViewById(R.id.toolbar_home));
        this.session = new PreferenceStore(this);
        try {
            this.userId = new String(LegacyAesCipher.decrypt(this.session.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception ignored) {
        }
        Bundle extras = getIntent().getExtras();
        // With no extras at all, isFromBalance keeps its default of false.
        if (extras != null) {
            if (getIntent().hasExtra("ISFROMBALANCE")) {
                this.isFromBalance = extras.getBoolean("ISFROMBALANCE", false);
            } else {
                this.isFromBalance = false;
            }
        }
        this.isCustomer = this.session.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        // The back icon replaces the home icon when back will finish this screen rather than open
        // HomeActivity.
        if (this.isFromBalance) {
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The views are bound only after session, userId and isCustomer are set, and the fetch
        // comes last so the grid and the list exist when the response arrives.
        setupUi();
        fetchCategories();
    }

    protected void onResume() {
        super.onResume();
        // Both shared static flags are cleared on every resume, so session and timeout handling
        // starts fresh each time this screen comes back.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}

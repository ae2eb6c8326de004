/*
 * Fetches the merchant categories that offer gift cards and shows them in a grid, with toolbar
 * shortcuts to notifications, favorites, received gift cards, logout and voice search. onCreate
 * reads preferences and the decrypted user, builds the views, then sends a GET whose reply reaches
 * onResponse under id 200. That handler parses categories and their merchants into the categories
 * field, pairs each with an icon by position, and hands the list to showCategories for a six-span
 * grid. The voice button asks for microphone permission and starts speech recognition with request
 * code 1234.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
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

import app.api.ApiCallback;
import app.api.ApiRequestTask;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.model.Merchant;
import app.model.MerchantCategory;
import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.MerchantCategoryAdapter;

public class GiftCardMechantCategoryActivity extends VoiceHomeActivity implements ApiCallback{

    private PreferenceStore prefs;
    private String loggedUser;
    private RecyclerView gridView;
    private Button myGiftCardButton;
    private Toolbar toolbar;
    private ImageButton voiceButton;
    private ImageButton logoutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private RelativeLayout notificationLayout;
    private TextView notificationBadge;
    /**
     * When false, the favorite and voice buttons are hidden.
     */
    private boolean isCustomer;

    /**
     * Filled in response order by onResponse and displayed by the adapter. Nothing here clears it,
     * so each id-200 response appends to the entries already present.
     */
    ArrayList<MerchantCategory> categories = new ArrayList<>();

    /**
     * Matched to categories by response position, so the server order must follow this array and
     * send at most six categories. A seventh makes indexing throw into the catch in
     * onResponse.
     */
    private int[] categoryIcons = {
            R.drawable.merchant_dining,
            R.drawable.merchant_shopping,
            R.drawable.merchant_lifestyles,
            R.drawable.merchant_travel_and_leisure,
            R.drawable.merchant_helth,
            R.drawable.merchant_other
    };

    /**
     * Needs prefs and isCustomer set first, which onCreate does before initLayout. The badge shows
     * whenever the per-user pending-notification flag is set, for customers and others alike;
     * customer status only decides the favorite button.
     */
    private void bindViews() {
        logoutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton) findViewById(R.id.btnFavorite);
        notificationButton = (ImageView) findViewById(R.id.btnNotification);
        notificationBadge = (TextView) findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if(!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);

            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if(!prefs.getBooleanOrFalse(loggedUser + "_NotificationPending")) {
                notificationBadge.setVisibility(View.GONE);

            } else {
                notificationBadge.setVisibility(View.VISIBLE);
            }
        }
        notificationButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(GiftCardMechantCategoryActivity.this, NotificationActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logoutButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                SessionManager.redirectToLogin(GiftCardMechantCategoryActivity.this);
            }
        });
        favoriteButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(GiftCardMechantCategoryActivity.this, FavoriteActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
    }

    private void initLayout() {
        bindViews();
        gridView = (RecyclerView) findViewById(R.id.merchant_grid);
        myGiftCardButton = (Button) findViewById(R.id.btnMyGiftCard);
        myGiftCardButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                Intent i = new Intent(GiftCardMechantCategoryActivity.this, GiftCardReceivedActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });
        setupVoiceButton();
    }

    private void loadCategories() {
        List<String> queries = new ArrayList<>(2);
        ApiRequestTask task = null;
        try {
            // Request code 200 selects the category parsing branch in onResponse. The query
            // list is empty, so the GET carries no parameters.
            task = new ApiRequestTask("api/merchant/MerchantsWithGiftCardsByCategory" + "", this, 200, "GET", false, false, false);
        } catch (Exception e) { }
        // The result arrives later through the three-argument onResponse with id 200.
        task.execute(queries);
    }

    /**
     * The button is hidden for non-customers but still gets its listener. On each click Dexter
     * checks RECORD_AUDIO, and a rationale request simply continues the system prompt.
     */
    private void setupVoiceButton() {
        voiceButton = (ImageButton) findViewById(R.id.btnVoice);
        if(!isCustomer){
            voiceButton.setVisibility(View.GONE);
        }
        voiceButton.setOnClickListener(new DebouncedClickListener() {
            public void onSafeClick(View v) {
                Dexter.withActivity(GiftCardMechantCategoryActivity.this)
                        .withPermissions(
                                Manifest.permission.RECORD_AUDIO
                        ).withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        token.continuePermissionRequest();
                    }
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // A granted permission alone is not enough: the ISVOICE preference must
                        // also be true. Otherwise a dialog shows the app-enable message instead of
                        // starting recognition.
                        if (report.areAllPermissionsGranted()) {
                            if(prefs.getBooleanOrFalse("ISVOICE"))
                            {
                                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                                // Specify free form of input
                                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                                // Specify number of results to retrieve
                                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                                // Request code 1234 is matched in onActivityResult, which swaps
                                // the button back from the on image set on the next line.
                                startActivityForResult(intent, 1234);
                                voiceButton.setBackgroundResource(R.drawable.btn_voice_on);
                            }
                            else
                            {
                                final WalletError alertDialog=new WalletError();
                                alertDialog.setTitle(getResources().getString(R.string.app_name));
                                alertDialog.setOkListener(new DebouncedClickListener() {
                                    @Override
                                    public void onSafeClick(View view) {
                                        alertDialog.dismiss();
                                    }
                                });
                                alertDialog.setMessage(getResources().getString(R.string.google_app_enable));
                                alertDialog.show(getFragmentManager(), "verify_error");
                            }
                        }
                        // Checked separately from the grant branch, so a permanent denial opens
                        // the app's permission dialog whether or not anything else was granted.
                        if (report.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(GiftCardMechantCategoryActivity.this);
                        }
                    }
                }).check();
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar home arrow through onBackPressed, so it also opens HomeActivity.
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String url, int requestCode) {

    }

    /**
     * Pads the list and lays it out on a 6-span grid, where a span of 2 puts three tiles in a row.
     * count is captured before the placeholder is inserted, and the span lookup keeps using that
     * original count.
     */
    public void showCategories(ArrayList<MerchantCategory> categories) {
        int count = categories.size();
        // With a remainder of 2, a placeholder with id -1 is inserted two places from the end. For
        // 5 categories it goes in at index 3, giving 6 items.
        if (categories.size() % 3 == 2) {
            MerchantCategory category = new MerchantCategory(-1, "hidden");
            categories.add((categories.size() - 2), category);
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // A remainder of 1 makes the last tile fill a whole row. With 4 categories,
                // positions 0 to 2 take 2 spans each and position 3 takes all 6.
                if (count % 3 == 1) {
                    if (position == count-1) {
                        return 6;
                    } else {
                        return 2;
                    }
                } else if (count % 3 == 2) {
                    if (position == count - 2) {
                        return 1;
                    } else if (position == count - 2) {
                        return 3;
                    } else {
                        return 2;
                    }
                } else {
                    // A multiple of three needs no special sizing: every tile takes 2 of the 6
                    // spans.
                    return 2;
                }
            }
        });
        gridView.setLayoutManager(gridLayoutManager);
        // Built from the field, not the parameter; the two are the same list when called from
        // onResponse.
        MerchantCategoryAdapter merchantCategoryAdapter = new MerchantCategoryAdapter(this, this.categories);
        gridView.setAdapter(merchantCategoryAdapter);

    }
    @Override
    public void onResponse(String result, int id, int status_code) {
        // Two dialogs are built before branching. The first sends the user to LoginActivity with
        // ISTIMEOUT false on OK; the second only dismisses.
        final WalletError alertDialog=new WalletError();
        alertDialog.setTitle(this.getResources().getString(R.string.app_name));
        alertDialog.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                alertDialog.dismiss();
                Intent i = new Intent(GiftCardMechantCategoryActivity.this, LoginActivity.class);
                Bundle b=new Bundle();
                b.putBoolean("ISTIMEOUT", false);
                i.putExtras(b);
                startActivity(i);
            }
        });
        final WalletError alertDialogError=new WalletError();
        alertDialogError.setTitle(this.getResources().getString(R.string.app_name));
        alertDialogError.setOkListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                alertDialogError.dismiss();
            }
        });
        // While SessionTimer.sessionExpired is set, 401, 408 and 500 responses are dropped without
        // a dialog. Otherwise the raw server text is shown, and OK leads to LoginActivity.
        if( status_code == 401 || status_code  == 408 ){
            if(SessionTimer.sessionExpired) {
                return;
            }
            alertDialog.setMessage(result);
            alertDialog.show(getFragmentManager(), "verify_error");
            return;
        }
        if( status_code == 500 ){
            if(SessionTimer.sessionExpired) {
                return;
            }
            alertDialog.setMessage(result);
            alertDialog.show(getFragmentManager(), "verify_error");
            return;
        }

        try
        {
            switch (id) {
                case 200:
                    JSONObject allMerchantsByCategory = new JSONObject(result);
                    if (allMerchantsByCategory.getString("statusCode").equals(ApiRequestTask.enabledValue)) {

                        JSONArray data = allMerchantsByCategory.getJSONArray("data");
                        // Categories keep server order, and that order also picks each icon from
                        // categoryIcons by the same index.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject merchantCategory = data.getJSONObject(i);
                            MerchantCategory category = new MerchantCategory();
                            // The ID is cast straight to Integer, so a value the JSON parser
                            // returns as another type, such as a string or a Long, throws
                            // ClassCastException into the catch.
                            category.setId((Integer) merchantCategory.get("merchantCategoryID"));
                            category.setName(merchantCategory.get("merchantCategoryName").toString());
                            JSONArray merchants = merchantCategory.getJSONArray("merchants");
                            ArrayList<Merchant> merchantArrayList = new ArrayList<>();
                            for (int j = 0; j < merchants.length(); j++) {
                                // Each merchant needs merchantID, businessEntityName, filePath and
                                // fileName. getString throws on any missing key, which stops
                                // parsing before showCategories is reached and shows the network
                                // error.
                                JSONObject m = (JSONObject) merchants.get(j);
                                Merchant merchant = new Merchant();
                                merchant.setId(m.getString("merchantID"));
                                merchant.setBusinessEntityName(m.getString("businessEntityName"));
                                merchant.setImageUrl(m.getString("filePath"));
                                merchant.setFileName(m.getString("fileName"));
                                merchantArrayList.add(merchant);
                            }
                            category.setMerchants(merchantArrayList);
                            category.setIconResource(categoryIcons[i]);
                            this.categories.add(category);
                        }
                        // Passes the field itself, so the placeholder inserted by showCategories
                        // lands in the same list the adapter displays.
                        showCategories(categories);
                    } else {
                        String err_message = allMerchantsByCategory.getString("message");
                        // A server message that is empty or the literal text null is replaced by
                        // the generic communication error.
                        if (err_message == null || err_message.equals("") || err_message.equals("null"))
                            err_message = getResources().getString(R.string.communication_error_message);
                        alertDialogError.setMessage(err_message);
                        alertDialogError.show(getFragmentManager(), "verify_error");
                    }
                    break;
                case 100:
                    // Id 100 expects a bare 1 once CR and LF are stripped. The dialog then shows
                    // that raw text, OK leads to LoginActivity, and ApiRequestTask.forceCallback
                    // is cleared. Any other body shows Logout failed.
                    if(result.toString().replace("\n","").replace("\r","").toString().equalsIgnoreCase("1"))
                    {
                        alertDialog.setMessage(result);
                        alertDialog.show(getFragmentManager(), "verify_error");
                        ApiRequestTask.forceCallback=false;
                    }
                    else
                    {
                        String message="Logout failed.";
                        alertDialogError.setMessage(message);
                        alertDialogError.show(getFragmentManager(), "verify_error");

                    }
                    break;
            }


        }
        catch (Exception e) {
            // Parse and cast failures show the network error only while the session is not marked
            // expired.
            String message= getResources().getString(R.string.network_error_message);
            if (!SessionTimer.sessionExpired) {
                alertDialogError.setMessage(message);
                alertDialogError.show(getFragmentManager(), "verify_error");
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Restores the idle voice image for request 1234 whatever the result code, including a
        // cancelled recognition.
        if(requestCode==1234)
            voiceButton.setBackgroundResource(R.drawable.btn_voice);
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_card_mechant);
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        prefs = new PreferenceStore(this);
        try {
            // A failed decrypt is swallowed and leaves loggedUser null.
            loggedUser = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) { }

        isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow uses the home icon, and onSupportNavigateUp handles it.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // prefs, loggedUser and isCustomer must already be set here, because bindViews and
        // setupVoiceButton read them.
        initLayout();
        // Runs on every creation of the activity, so a recreated screen fetches the categories
        // again.
        loadCategories();
    }
    @Override
    public void onBackPressed() {
        // Does not call super, so back does not finish this activity; it starts HomeActivity with
        // a left-to-right transition instead.
        Intent i = new Intent(GiftCardMechantCategoryActivity.this, HomeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the session-expired flag and the inherited timeoutHandled flag each time the
        // screen returns to the foreground, so onResponse shows its error dialogs again.
        SessionTimer.sessionExpired = false;
        timeoutHandled = false;
    }
}

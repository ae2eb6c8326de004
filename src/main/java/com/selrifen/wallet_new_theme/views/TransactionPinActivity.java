/*
 * Shows the transaction PIN screen with a toolbar whose notification, favorites and log-out
 * controls lead to other screens. onCreate inflates the layout, reads the logged user and the
 * customer flag from preferences, installs the toolbar and then wires the views. This order means
 * the user name and flag are set before bindViews reads them. The pending-notification badge is
 * keyed by the logged user name. Back and up navigation both start the home screen, and onResume
 * clears the shared session-timeout flags.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selrifen.wallet_new_theme.R;

import app.api.ApiCallback;
import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class TransactionPinActivity extends VoiceHomeActivity implements ApiCallback {

    private PreferenceStore storage;
    
    private Toolbar toolbar;
    private String loggedUser;
    private boolean isCustomer;

    private ImageButton logOutButton;
    private ImageButton favoriteButton;
    private ImageView notificationButton;
    private TextView hotlistBadge;
    private RelativeLayout notificationLayout;

    private Button sendButton;
    /**
     * Looks up the toolbar controls and attaches their listeners; it depends on storage,
     * loggedUser and isCustomer already being set by onCreate.
     */
    private void bindViews() {
        logOutButton = (ImageButton) findViewById(R.id.btnLogOut);
        favoriteButton = (ImageButton)findViewById(R.id.btnFavorite);
        notificationButton = (ImageView)findViewById(R.id.btnNotification);
        hotlistBadge = (TextView)findViewById(R.id.hotlist_hot);
        notificationLayout = (RelativeLayout) findViewById(R.id.layoutNotification);

        // Only customers see the favorites button. For every user, the badge shows only when the
        // preference named by the user name plus "_NotificationPending" is true, and a missing key
        // counts as false.
        if (isCustomer) {
            favoriteButton.setVisibility(View.VISIBLE);
            if (!storage.getBooleanOrFalse(loggedUser+"_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        } else {
            favoriteButton.setVisibility(View.GONE);
            if (!storage.getBooleanOrFalse(loggedUser+"_NotificationPending")) {
                hotlistBadge.setVisibility(View.GONE);
            } else {
                hotlistBadge.setVisibility(View.VISIBLE);
            }
        }
        // The notification and favorites screens slide in from the right, the mirror of the
        // animation used by onBackPressed.
        notificationButton.setOnClickListener( new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransactionPinActivity.this, NotificationActivity.class) ;
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

        logOutButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                SessionManager.redirectToLogin(TransactionPinActivity.this);
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TransactionPinActivity.this, FavoriteActivity.class) ;
                startActivity(intent);
                overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
            }
        });

    }

    private void setupAllViews() {
        bindViews();
        sendButton = (Button) findViewById(R.id.btnSend);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow, drawn as a home icon, goes through onBackPressed so both paths
        // lead to the home screen; returning true marks the event as handled.
        onBackPressed();
        return true;
    }
    @Override
    public void onResponse(String requestUuid, int requestType) {

    }    
    @Override
    public void onResponse(String request, int requestType, int responseCode) {

    }


    @Override
    public void onBackPressed() {
        // A new home activity is started on each back press, entering from the left to reverse the
        // forward transitions.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_pin);

        toolbar = (Toolbar) findViewById(R.id.toolbar_home);

        storage = new PreferenceStore(this);
        try {
            // The stored user name is decrypted with LegacyAesCipher; any exception is ignored,
            // leaving loggedUser unchanged.
            loggedUser = new String(LegacyAesCipher.decrypt(storage.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        // A missing IS_CUSTOMER key defaults to true, so the customer layout is the default.
        isCustomer = storage.getBooleanOrTrue("IS_CUSTOMER");

        // The toolbar must become the action bar first so that the following calls configure it.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Views are wired last, after loggedUser and isCustomer are known.
        setupAllViews();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are static, so resetting them here affects every screen that reads them.
        SessionTimer.sessionExpired = false;
        VoiceHomeActivity.timeoutHandled = false;
    }
}

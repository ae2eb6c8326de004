/*
 * Info screen whose only control is a back arrow; the arrow and the system back both finish it
 * with a slide-back animation.
 */
package com.selrifen.wallet_new_theme.views;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.selrifen.wallet_new_theme.R;

import app.config.SnowHomeActivity;
import app.wallet.ui.DebouncedClickListener;

/**
 * Opened from the login screen: tells a new customer what the wallet can be used for.
 */
public class WhatWalletDoActivity extends SnowHomeActivity {

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_wallet_do);

        backButton = (ImageView) findViewById(R.id.btnBack);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        // Called after finish, so the closing slide replaces the default exit animation.
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }
}

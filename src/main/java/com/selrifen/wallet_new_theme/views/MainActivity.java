/*
 * Shows the activity_main layout and does nothing else; it has no fields, listeners or saved
 * state.
 */
package com.selrifen.wallet_new_theme.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
    }
}

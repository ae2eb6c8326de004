/*
 * Shows a full-screen, title-less instruction screen that closes when its transparent layout is
 * tapped. It also clears the ISFIRSTTIMEINSTRUCTION preference as soon as it is created.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;

import app.wallet.ui.DebouncedClickListener;

import app.util.PreferenceStore;

public class SpeechInstruction extends AppCompatActivity {

    private PreferenceStore prefs;
    private RelativeLayout transparentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, so the window setup comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_speech_instruction);

        // Orientation is left unspecified only on API 26; every other version is locked to
        // portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        transparentLayout = (RelativeLayout) findViewById(R.id.layoutTransparent);

        transparentLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        prefs = new PreferenceStore(SpeechInstruction.this);
        // Written during creation, before and regardless of any tap that closes the screen.
        prefs.putBoolean("ISFIRSTTIMEINSTRUCTION", false);
    }
}

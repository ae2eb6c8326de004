/*
 * Lets the user set the server base address. The text field starts with the saved "URL"
 * preference, and OK writes the typed text back to that preference and into the static
 * ApiRequestTask.baseUrl before closing, so later requests in this process use it at once.
 */
package com.selrifen.wallet_new_theme.views;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;

import app.api.ApiRequestTask;
import app.util.PreferenceStore;
import app.wallet.ui.DebouncedClickListener;

public class URLChangeActivity extends AppCompatActivity {

    private EditText urlEditText;
    private PreferenceStore prefStore ;
    private Button okButton ;
    private ImageView topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_urlchange);

        topBar = (ImageView)findViewById(R.id.merchant_back);

        // The back image closes the screen without saving anything.
        topBar.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        okButton = (Button) findViewById(R.id.btnOK);
        prefStore = new PreferenceStore(this);
        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override

            public void onSafeClick(View v) {
                // The listener reads urlEditText at click time, so assigning it further down in
                // onCreate works; the text is stored exactly as typed, even when empty.
                prefStore.putUserString("URL",urlEditText.getText().toString());
                ApiRequestTask.baseUrl = urlEditText.getText().toString();
                finish();
            }
        });

        urlEditText = (EditText) findViewById(R.id.txtURL);
        urlEditText.setText(prefStore.getString("URL"));
    }


}

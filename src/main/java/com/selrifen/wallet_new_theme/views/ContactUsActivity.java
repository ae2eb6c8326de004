/*
 * Shows a bundled contact page in a WebView and hands phone and email links to other apps. The
 * page loads only after the CALL_PHONE permission is granted, and a permanent denial brings up the
 * settings prompt from AppUtils. ProgressWebViewClient shows the progress bar from the moment it
 * is created, hides it when a page finishes, and routes each link by its scheme; until the page
 * loads, the bar stays visible.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;

import java.util.List;

import app.util.AppUtils;
import app.wallet.ui.DebouncedClickListener;

public class ContactUsActivity extends AppCompatActivity {
    private WebView webView;
    private ImageView backButton;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        backButton = (ImageView) findViewById(R.id.merchant_back);
        backButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.contactWebView);

        progressBar = findViewById(R.id.pb);

        webView.setWebViewClient(new ContactUsActivity.ProgressWebViewClient(progressBar));
        // JavaScript is on for the asset page, and zoom works by pinch with the on-screen zoom
        // buttons hidden.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient());
        Dexter.withActivity(this)
                .withPermissions(Manifest.permission.CALL_PHONE)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                        // The asset is loaded only on grant, so a denial leaves the view empty.
                        if (multiplePermissionsReport.areAllPermissionsGranted()) {
                            webView.loadUrl("file:///android_asset/contact.html");
                        }

                        if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                            AppUtils.showPermissionDialog(ContactUsActivity.this);

                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                        // Goes straight on to the system prompt with no rationale shown.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();
    }

    /**
     * As an inner class it starts intents through the enclosing activity.
     */
    public class ProgressWebViewClient extends WebViewClient {
        private ProgressBar progressBar;

        public ProgressWebViewClient(ProgressBar progressBar) {
            this.progressBar = progressBar;
            // The bar becomes visible as soon as the client is built, before any load starts.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Web links load inside this same view.
            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url);
                return false;
            }

            // Otherwise allow the OS to handle telephone or email
            if (url.startsWith("tel:")) {
                // ACTION_DIAL opens the dialer with the number filled in rather than placing the
                // call; the page is then reloaded.
                Intent call = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(call);
                view.reload();
                return true;
            }
            if (url.startsWith("mailto:")) {
                Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(email);
                return true;
            }
            // Any other scheme is left to the WebView.
            return false;
        }
    }
}

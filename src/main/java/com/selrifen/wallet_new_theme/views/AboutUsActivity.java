/*
 * Shows a description page bundled in the app's assets inside a WebView under a toolbar, with
 * JavaScript and file-URL access turned off. The toolbar's up arrow and the back key both close
 * the screen with a slide-to-the-right transition.
 */
package com.selrifen.wallet_new_theme.views;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import app.config.SnowHomeActivity;

import com.selrifen.wallet_new_theme.R;

public class AboutUsActivity extends SnowHomeActivity {

	private WebView contactWebView;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);      
		
		setContentView(R.layout.activity_about_us);
		
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_aboutus);
		  toolbar.setNavigationIcon(R.drawable.ic_back);
		  setSupportActionBar(toolbar);
		  
		  contactWebView = (WebView) findViewById(R.id.contactWebView);
		  contactWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		  contactWebView.getSettings().setAllowFileAccess(false);
		  contactWebView.getSettings().setJavaScriptEnabled(false);
		  contactWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		  contactWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		  contactWebView.loadUrl("file:///android_asset/description_page.html");
	}
	
	@Override
	public boolean onSupportNavigateUp(){
		onBackPressed();
		return true;
	}	
	
	/**
	 * The up arrow is routed here by onSupportNavigateUp. The transition override comes right
	 * after finish so the slide animation replaces the default exit.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.pull_in_left,
				R.anim.push_out_right);
	}
}

/*
 * WebView whose settings are changed once, in its XML-inflation constructor, so every instance
 * inflated from a layout can run script-driven players.
 */
package com.selrifen.wallet_new_theme.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView for embedded video players: JavaScript is on, so the player runs, and playback may
 * start without a tap, so an autoplay embed plays as soon as it loads. Going fullscreen is left to
 * the WebChromeClient set on it.
 */
public class VideoEnabledWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Without this, media waits for a user gesture before it starts.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }
}

/*
 * Swaps a WebView page's full-screen video in and out of the activity layout. WebView calls
 * onShowCustomView with the player's view and a callback. The view and the callback are kept until
 * onHideCustomView, which detaches the view, restores the normal layout and must report back
 * through that callback. isVideoFullscreen ties the two calls together. Any FullscreenListener
 * that has been set hears of each change only after the layouts have switched.
 */
package app.wallet.ui;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Chrome client that lets a web page's video go full screen: the video's view is moved into
 * videoLayout while nonVideoLayout is hidden, and put back when the page leaves full screen. The
 * loading view is shown while the video buffers. webView is the view whose page plays the video.
 */
public class VideoChromeClient extends WebChromeClient {
    private View nonVideoLayout;
    private ViewGroup videoLayout;
    private View loadingView;
    /**
     * True only between onShowCustomView and the matching onHideCustomView; videoView and
     * videoViewCallback are non-null over the same span.
     */
    private boolean isVideoFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private FullscreenListener fullscreenListener;

    public VideoChromeClient(View nonVideoLayout, ViewGroup videoLayout, View loadingView, WebView webView) {
        this.nonVideoLayout = nonVideoLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
    }

    public void setFullscreenListener(FullscreenListener fullscreenListener) {
        this.fullscreenListener = fullscreenListener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        isVideoFullscreen = true;
        videoView = view;
        videoViewCallback = callback;
        // INVISIBLE rather than GONE, so the normal layout keeps its size and position while the
        // video covers the screen.
        nonVideoLayout.setVisibility(View.INVISIBLE);
        // MATCH_PARENT in both directions so the player fills videoLayout.
        videoLayout.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onFullscreenChanged(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide that comes with no show before it does nothing, so the null callback below is
        // never called.
        if (isVideoFullscreen) {
            isVideoFullscreen = false;
            videoLayout.setVisibility(View.GONE);
            videoLayout.removeView(videoView);
            nonVideoLayout.setVisibility(View.VISIBLE);
            // Tells the WebView that its custom view is gone, so the page leaves its full-screen
            // state; the references are cleared only after this call.
            videoViewCallback.onCustomViewHidden();
            videoView = null;
            videoViewCallback = null;
            if (fullscreenListener != null) {
                fullscreenListener.onFullscreenChanged(false);
            }
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Each time the player asks for a buffering view, the supplied loadingView is made visible
        // and returned.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /**
     * Told each time the video enters (true) or leaves (false) full screen.
     */
    public interface FullscreenListener {
        void onFullscreenChanged(boolean fullscreen);
    }
}

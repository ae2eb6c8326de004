/*
 * Plays one how-to video inside a WebView. The video comes from a DrawerChildItem held in the
 * fragment's arguments: onCreate reads it back, and onCreateView binds the views and calls
 * loadVideo. loadVideo sets the title, builds an iframe page from the item's video id and loads
 * it. VideoWebViewClient shows the progress bar while a page loads. The VideoChromeClient built in
 * loadVideo is given both layouts, a loading view and the WebView, and its fullscreen listener
 * switches the host window's flags, orientation, action bar and system bars. The host activity is
 * cast to both HomeActivity and AppCompatActivity, so it must be both.
 */
package com.selrifen.wallet_new_theme.views;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.controller.BaseFragment;
import com.selrifen.wallet_new_theme.custom.VideoEnabledWebView;

import app.wallet.ui.VideoChromeClient;

import app.model.DrawerChildItem;

import app.util.PreferenceStore;

public class HowToVideosFragment extends BaseFragment {

    private ImageButton voiceButton;

    private String type = "0";

    /**
     * Created in loadVideo, where it becomes the WebView's chrome client and the source of
     * fullscreen callbacks.
     */
    private VideoChromeClient chromeClient;

    /**
     * videoLayout and nonVideoLayout are only handed to VideoChromeClient; this class does not
     * change them itself.
     */
    private ViewGroup videoLayout;

    private View nonVideoLayout;

    private TextView titleText;

    private ProgressBar progressBar;

    private VideoEnabledWebView webView;

    /**
     * Set from drawerItem in loadVideo and read by getEmbedHtml, so it must be set before the page
     * is built.
     */
    private String videoId;

    private PreferenceStore preferenceStore;

    private boolean isCustomer = false;

    /**
     * Taken from the arguments in onCreate; loadVideo dereferences it without a null check.
     */
    private DrawerChildItem drawerItem;

    private boolean fromDrawer;

    /**
     * Drives progressBar from page-load events and keeps every navigation inside this WebView.
     */
    private class VideoWebViewClient extends WebViewClient {
        private VideoWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView webView, String str) {
            HowToVideosFragment.this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
            // bringToFront raises the bar above its sibling views while the page loads.
            HowToVideosFragment.this.progressBar.setVisibility(View.VISIBLE);
            HowToVideosFragment.this.progressBar.bringToFront();
        }

        /**
         * Loading the URL here and returning true makes the WebView handle every link itself
         * rather than hand it to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String str) {
            webView.loadUrl(str);
            return true;
        }
    }

    /**
     * Used when the system recreates the fragment; onCreate then takes the video from the arguments.
     */
    public HowToVideosFragment() {
    }

    /**
     * drawerItem must be non-null; loadVideo reads its title and video id without checking. It is
     * also kept in the arguments, so a recreated fragment plays the same video.
     */
    public HowToVideosFragment(boolean fromDrawer, DrawerChildItem drawerChildItem) {
        this.fromDrawer = fromDrawer;
        this.drawerItem = drawerChildItem;
        Bundle arguments = new Bundle();
        arguments.putSerializable("drawerItem", drawerChildItem);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is always refilled from the arguments, so a fragment built with the
        // two-argument constructor and one recreated by the system end up with the same item. The
        // arguments must hold "drawerItem", or loadVideo fails.
        this.drawerItem = (DrawerChildItem) getArguments().getSerializable("drawerItem");
    }

    public String getEmbedHtml() {
        return "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 96%;padding:0px; margin:0px\" id=\"ytplayer\" type=\"text/html\" src=\"http://www.youtube.com/embed/" + this.videoId + "?&theme=dark&autohide=2&modestbranding=1&showinfo=0&autoplay=1&fs=0\" frameborder=\"0\" allowfullscreen autobuffer controls onclick=\"this.play()\">\n</iframe>\n";
    }

    /**
     * Needs the views bound in onCreateView and drawerItem set in onCreate. Both clients are set
     * before loadData, so the first load already reports to the progress bar and the chrome
     * client.
     */
    public void loadVideo() {
        this.preferenceStore = new PreferenceStore(getActivity());
        this.isCustomer = this.preferenceStore.getBooleanOrTrue("IS_CUSTOMER");
        this.titleText.setText(this.drawerItem.getTitle());
        this.videoId = this.drawerItem.getVideoId();
        // Inflated with no parent; it is handed to VideoChromeClient as its third argument.
        View inflate = getLayoutInflater().inflate(R.layout.view_loading_video, (ViewGroup) null);
        // onProgressChanged is overridden with an empty body; the progress bar is shown and hidden
        // by VideoWebViewClient's page callbacks.
        VideoChromeClient videoChromeClient = new VideoChromeClient(this.nonVideoLayout, this.videoLayout, inflate, this.webView) {
            @Override
            public void onProgressChanged(WebView webView, int i) {
            }
        };
        this.chromeClient = videoChromeClient;
        videoChromeClient.setFullscreenListener(new VideoChromeClient.FullscreenListener() {
            @Override
            public void onFullscreenChanged(boolean fullscreen) {
                WindowManager.LayoutParams attributes;
                // Entering fullscreen adds the fullscreen and keep-screen-on flags, hides the
                // action bar and dims the bars; the path below reverses each step. Each step calls
                // getActivity() again, so the fragment must still be attached when fullscreen
                // changes.
                if (fullscreen) {
                    attributes = HowToVideosFragment.this.getActivity().getWindow().getAttributes();
                    attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    attributes.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    HowToVideosFragment.this.getActivity().getWindow().setAttributes(attributes);
                    // On API 26 the orientation is left unspecified; every other version forces
                    // landscape.
                    if (Build.VERSION.SDK_INT == 26) {
                        HowToVideosFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    } else {
                        HowToVideosFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    ((AppCompatActivity) HowToVideosFragment.this.getActivity()).getSupportActionBar().hide();
                    // Low profile dims the system bars while the video is fullscreen.
                    HowToVideosFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    return;
                }
                attributes = HowToVideosFragment.this.getActivity().getWindow().getAttributes();
                // These clear exactly the two flags set on entry.
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                HowToVideosFragment.this.getActivity().getWindow().setAttributes(attributes);
                if (Build.VERSION.SDK_INT == 26) {
                    HowToVideosFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                } else {
                    // Leaving fullscreen forces portrait, except on API 26.
                    HowToVideosFragment.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                ((AppCompatActivity) HowToVideosFragment.this.getActivity()).getSupportActionBar().show();
                // SYSTEM_UI_FLAG_VISIBLE drops the low-profile flag set on entry.
                HowToVideosFragment.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        });
        this.webView.setWebChromeClient(this.chromeClient);
        this.webView.setWebViewClient(new VideoWebViewClient());
        // loadData takes the HTML itself, not a URL; the iframe inside it then fetches the player.
        this.webView.loadData(getEmbedHtml(), "text/html", "utf-8");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_how_to_videos, viewGroup, false);
        this.voiceButton = (ImageButton) inflate.findViewById(R.id.btnVoice);
        this.webView = (VideoEnabledWebView) inflate.findViewById(R.id.mWebView);
        this.titleText = (TextView) inflate.findViewById(R.id.textTitle);
        this.progressBar = (ProgressBar) inflate.findViewById(R.id.progressBar1);
        this.nonVideoLayout = (View) inflate.findViewById(R.id.nonVideoLayout);
        this.videoLayout = (ViewGroup) inflate.findViewById(R.id.videoLayout);
        ((HomeActivity) getActivity()).showInVideosButton();
        // Runs on each onCreateView, so a rebuilt view gets a new chrome client and reloads the
        // video.
        loadVideo();
        return inflate;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}

/*
 * Full-screen activity that plays the bundled app video. Pressing close or Back finishes it if
 * ApiRequestTask.forceCallback is set. Otherwise it opens LoginActivity with ISTIMEOUT false. When
 * the video ends, the same choice is made, but based on whether AppUtils.suffix is non-empty.
 */
package com.selrifen.wallet_new_theme.custom;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.VideoView;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.views.LoginActivity;

import app.api.ApiRequestTask;
import app.util.AppUtils;
import app.wallet.ui.DebouncedClickListener;

public class DialogNotification extends Activity {
	
	private ImageButton closeButton;
	private VideoView videoView;
    @Override
    public void onBackPressed() 
    {
    	// The superclass is not called, so this activity is not finished here when LoginActivity
    	// is started instead.
    	if(ApiRequestTask.forceCallback)
    		finish();
    	else{
	    	Intent intent = new Intent(DialogNotification.this,LoginActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putBoolean("ISTIMEOUT",false );
			intent.putExtras(mBundle);
			startActivity(intent);
    	}
    }
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why the title and
		// fullscreen settings come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Only API level 26 leaves the orientation unspecified; every other version is locked to
		// portrait.
		if (Build.VERSION.SDK_INT == 26) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Set the view for the Dialog
		setContentView(R.layout.activity_dialog_notification);
		
		closeButton = (ImageButton) findViewById(R.id.btnClose);
		videoView = (VideoView) findViewById(R.id.videoBD);

		closeButton.setOnClickListener(new DebouncedClickListener() {

			@Override
			public void onSafeClick(View v) {
				// Playback is stopped before leaving so the video does not keep running.
				videoView.stopPlayback();
				if(ApiRequestTask.forceCallback)
					finish();
				else {
					Intent intent = new Intent(DialogNotification.this, LoginActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("ISTIMEOUT", false);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			}
		});
		// android.resource URI that points at the raw video resource in this package.
		String path = "android.resource://" + getPackageName() + "/" + R.raw.app_video;
		Uri u = Uri.parse(path);
		videoView.setVideoURI(u);
		MediaController mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		videoView.start();


		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Unlike the close and Back paths, the end-of-video choice tests AppUtils.suffix
				// rather than forceCallback.
				if(!AppUtils.suffix.equals(""))
					finish();
				else {
					Intent intent = new Intent(DialogNotification.this, LoginActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putBoolean("ISTIMEOUT", false);
					intent.putExtras(mBundle);
					startActivity(intent);
				}
			}
		});
    }
}

/*
 * Shows the settings screen as a grid of six options handed to SettingsGridAdapter, plus toolbar
 * buttons for notifications, logout, favorites and voice input. onCreate reads the logged-in user
 * id and the customer flag from PreferenceStore, then calls setupContent, which needs both values
 * to decide what to show. The voice button asks for RECORD_AUDIO through Dexter and starts speech
 * recognition with request code 1234, switching its background on. onActivityResult switches it
 * back when that code returns. Back and the toolbar up arrow both lead to HomeActivity.
 */
package com.selrifen.wallet_new_theme.views;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.custom.WalletError;

import java.util.ArrayList;
import java.util.List;

import app.config.SessionManager;
import app.config.SessionTimer;
import app.config.VoiceHomeActivity;

import app.wallet.ui.DebouncedClickListener;
import app.wallet.ui.SettingsGridAdapter;

import app.model.TransferOption;

import app.util.AppUtils;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class SettingsActivity extends VoiceHomeActivity {

	private Toolbar toolbar;
	private RecyclerView merchantGrid;
	private PreferenceStore prefs;
	/**
	 * Decrypted id of the logged-in user, used as the prefix of per-user preference keys; it stays
	 * null if decryption throws in onCreate, and the keys then start with "null".
	 */
	private String userId;
	private ImageButton btnLogout;
	private ImageButton btnFavorite, voiceBtn;
	private ImageView notificationBtn;
	private RelativeLayout layoutNotification;
	private TextView hotlistHot;
	/**
	 * Read in onCreate from the IS_CUSTOMER preference with getBooleanOrTrue; it controls whether
	 * the favorite and voice buttons are shown.
	 */
	private boolean isCustomer;

	/**
	 * Clears the shared session-expiry and timeout flags each time this screen comes back to the
	 * foreground.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		SessionTimer.sessionExpired = false;
		SettingsActivity.timeoutHandled = false;
	}

	/**
	 * Shows the favorite button only for customers. In both branches the badge is shown when the
	 * user's _NotificationPending flag is true. Every click handler goes through
	 * DebouncedClickListener.onSafeClick.
	 */
	private void bindViews() {
		btnLogout = (ImageButton) findViewById(R.id.btnLogOut);
		btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
		notificationBtn = (ImageView) findViewById(R.id.btnNotification);
		hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
		layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);
		if (isCustomer) {
			btnFavorite.setVisibility(View.VISIBLE);
			if (prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
				hotlistHot.setVisibility(View.VISIBLE);
			} else {
				hotlistHot.setVisibility(View.GONE);
			}
		} else {
			btnFavorite.setVisibility(View.GONE);
			if (prefs.getBooleanOrFalse(userId + "_NotificationPending")) {
				hotlistHot.setVisibility(View.VISIBLE);
			} else {
				hotlistHot.setVisibility(View.GONE);
			}
		}
		notificationBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, NotificationActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
		});
		btnLogout.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// The whole logout flow is handed to SessionManager.
				SessionManager.redirectToLogin(SettingsActivity.this);

			}
		});
		btnFavorite.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, FavoriteActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}
		});
	}

	/**
	 * Must run after onCreate has set prefs, userId and isCustomer, because bindViews and
	 * setupVoiceButton read them. Option ids run from 1 to 6.
	 */
	private void setupContent() {
		bindViews();
		merchantGrid = (RecyclerView) findViewById(R.id.merchant_grid);
		setupVoiceButton();
		ArrayList<TransferOption> option = new ArrayList<>();
		option.add(new TransferOption(1, getResources().getString(R.string.profile)));
		option.add(new TransferOption(2, getResources().getString(R.string.change_password)));
		option.add(new TransferOption(3, getResources().getString(R.string.notification_sound)));
		option.add(new TransferOption(4, getResources().getString(R.string.auto_logout)));
		option.add(new TransferOption(5, getResources().getString(R.string.special_effect)));
		option.add(new TransferOption(6, getResources().getString(R.string.voice_command)));
		setupGrid(option);
	}

	/**
	 * The button is hidden for non-customers, but the listener is attached either way.
	 */
	private void setupVoiceButton() {
		voiceBtn = (ImageButton) findViewById(R.id.btnVoice);
		if (!isCustomer) {
			voiceBtn.setVisibility(View.GONE);
		}
		voiceBtn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// When a rationale is due, the request just continues without any explanation to
				// the user.
				Dexter.withActivity(SettingsActivity.this).withPermissions(Manifest.permission.RECORD_AUDIO)
						.withListener(new MultiplePermissionsListener() {
							@Override public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
								token.continuePermissionRequest();
							}

							@Override
							public void onPermissionsChecked(MultiplePermissionsReport report) {
								if (report.areAllPermissionsGranted()) {
									// Speech input starts only when the ISVOICE preference is
									// true; otherwise a WalletError dialog with the
									// google_app_enable message is shown and closed by its OK
									// button.
									if (prefs.getBooleanOrFalse("ISVOICE")) {
										Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
										i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
										i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);

										// Request code 1234 is matched in onActivityResult, which
										// resets the "on" background set on the next line.
										startActivityForResult(i, 1234);
										voiceBtn.setBackgroundResource(R.drawable.btn_voice_on);
									} else {
										final WalletError pd = new WalletError();
										pd.setTitle(getResources().getString(R.string.app_name));
										pd.setOkListener(new DebouncedClickListener() {
											@Override public void onSafeClick(View view) {
												pd.dismiss();
											}
										});
										pd.setMessage(getResources().getString(R.string.google_app_enable));
										pd.show(getFragmentManager(), "verify_error");
									}

								}
								// Checked apart from the grant branch, so a permanent denial
								// always opens the app's permission dialog.
								if (report.isAnyPermissionPermanentlyDenied()) {
									AppUtils.showPermissionDialog(SettingsActivity.this);
								}
							}
						})
						.check();

			}
		});
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Lays out the options on a six-span grid in which each cell normally takes two spans, giving
	 * three per row. size is taken before any padding, so the span lookup works from the original
	 * count. With the six options from setupContent, 6 % 3 == 0, so every position gets span 2 and
	 * the grid has two rows of three.
	 */
	public void setupGrid(final ArrayList<TransferOption> option) {
		final int size = option.size();
		// Example with 5 options: 5 % 3 == 2, so a placeholder with id -1 is inserted at index 3,
		// and the lookup below gives position 3 a span of 1. With 4 options, 4 % 3 == 1, so
		// position 3 spans all 6 columns.
		if ((option.size() % 3) == 2) {
			TransferOption newOption = new TransferOption(-1, "hidden");
			option.add(option.size() - 2, newOption);
		}
		GridLayoutManager mLayoutManager = new GridLayoutManager(SettingsActivity.this, 6);
		mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				if (size % 3 == 1) {
					if (position == (size - 1)) {
						return 6;
					}
				} else if (size % 3 == 2) {
					if (position == (size - 2)) {
						return 1;
					}
					else if (position == (size - 2)) {
						return 3;
					}
				}
				return 2;
			}
		});
		merchantGrid.setLayoutManager(mLayoutManager);
		SettingsGridAdapter gridAdapter = new SettingsGridAdapter(SettingsActivity.this, option);
		merchantGrid.setAdapter(gridAdapter);

	}

	/**
	 * Resets the voice button to its idle background whatever the result code; other request codes
	 * go straight to the superclass.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1234) {
			voiceBtn.setBackgroundResource(R.drawable.btn_voice);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does not call super; instead of the default back behaviour it starts HomeActivity with a
	 * slide-back animation.
	 */
	@Override
	public void onBackPressed() {
		startActivity(new Intent(SettingsActivity.this, HomeActivity.class));
		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);
		toolbar = (Toolbar) findViewById(R.id.toolbar_home);
		prefs = new PreferenceStore(this);
		// If decrypting the stored logged-user value throws, the exception is swallowed and userId
		// stays null.
		try {
			userId = new String(LegacyAesCipher.decrypt(prefs.getStringOrEmpty(getResources().getString(R.string.logged_user))));
		} catch (Exception ex) {
		}
		isCustomer = prefs.getBooleanOrTrue("IS_CUSTOMER");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setupContent();
	}
}

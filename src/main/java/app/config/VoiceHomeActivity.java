/*
 * Base home activity that combines voice navigation, a notification badge and session-timeout
 * handling. onCreate starts a watcher thread that checks SessionTimer every two seconds and sends
 * the user to login once the session has expired. onResume reloads the user, toggles the snow view
 * and binds views, which also starts a one-second polling timer that onPause cancels. Recognized
 * phrases arrive in onActivityResult, and routeVoiceCommand maps them to screens. Each user
 * interaction calls resetSession on the application.
 */
package app.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selrifen.wallet_new_theme.R;
import com.selrifen.wallet_new_theme.controller.ControlApplication;
import com.selrifen.wallet_new_theme.custom.SnowFallView;
import com.selrifen.wallet_new_theme.views.BalanceActivity;
import com.selrifen.wallet_new_theme.views.BillPaymentCategoryActivity;
import com.selrifen.wallet_new_theme.views.HomeActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import app.api.ApiRequestTask;
import app.speech.VoiceRecognitionListener;
import app.util.LegacyAesCipher;
import app.util.PreferenceStore;

public class VoiceHomeActivity extends AppCompatActivity {
    public static boolean timeoutHandled = false;
    private static Timer timer;
    private ImageButton btnFavorite;
    private ImageButton btnLogOut;
    private ImageView btn_notification;
    private TextView hotlistHot;
    private boolean isCustomer;
    private RelativeLayout layoutNotification;
    private String loggedUserName;
    private AlertDialog.Builder popDialog;
    private PreferenceStore preferences;
    public View snowView;
    public SpeechRecognizer speechRecognizer;

    /**
     * The recognizer is created only once per instance, so later onResume calls reuse it. ISVOICE
     * is stored as true only when recognition is available and the named package is installed and
     * enabled.
     */
    private void initSpeechRecognizer() {
        this.preferences = new PreferenceStore(this);
        if (this.speechRecognizer == null) {
            this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
            boolean isSpeech = SpeechRecognizer.isRecognitionAvailable(getApplicationContext());
            if (!isSpeech || !isAppEnabled(getApplicationContext(), "com.google.android.googlequicksearchbox")) {
                this.preferences.putBoolean("ISVOICE", false);
            } else {
                this.preferences.putBoolean("ISVOICE", true);
            }
            this.speechRecognizer.setRecognitionListener(new VoiceRecognitionListener(this));
        }
    }

    /**
     * Returns the package's enabled flag, or false when the package is not installed.
     */
    public static boolean isAppEnabled(Context context, String packageName) {
        try {
            return context.getApplicationContext().getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The lookups need the content view to be set already. Because this also starts polling, every
     * resume creates a new timer.
     */
    private void bindViews() {
        this.btnLogOut = (ImageButton) findViewById(R.id.btnLogOut);
        this.btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
        this.btn_notification = (ImageView) findViewById(R.id.btnNotification);
        this.hotlistHot = (TextView) findViewById(R.id.hotlist_hot);
        this.layoutNotification = (RelativeLayout) findViewById(R.id.layoutNotification);
        startNotificationPolling();
    }

    /**
     * Acts only after SessionTimer has set sessionExpired. Setting timeoutHandled stops the
     * watcher thread from calling this again, and isTimeout marks the logout as a timeout for the
     * login screen.
     */
    public void handleSessionTimeout() {
        if (SessionTimer.sessionExpired) {
            timeoutHandled = true;
            SessionManager.isTimeout = true;
            SessionManager.redirectToLogin(this);
        }
    }

    /**
     * Checks the recognition results in order, acts on the first one that matches a listed word,
     * then returns, so later results are ignored. The TYPE extra tells HomeActivity which screen
     * to open: "send" gives "5002", top-up words give "1001", return words give "5001" and "home"
     * gives "0". If nothing matches, nothing happens.
     */
    public void routeVoiceCommand(ArrayList<String> commands) {
        String[] commandArray = new String[commands.size()];
        for (int i = 0; i < commands.size(); i++) {
            String command = commands.get(i).toString();
            if (command.equals("balance")) {
                startActivity(new Intent(this, BalanceActivity.class));
                return;
            } else if (command.equals("send")) {
                Intent sendIntent = new Intent(this, HomeActivity.class);
                sendIntent.putExtra("TYPE", "5002");
                startActivity(sendIntent);
                return;
            } else if (command.equals("pay") || command.equals("hey") || command.equals("bay") || command.equals("bit") || command.equals("hay") || command.toLowerCase().contains("pay".toLowerCase())) {
                startActivity(new Intent(this, BillPaymentCategoryActivity.class));
                return;
            } else if (command.equals("top") || command.equals("topup") || (command.equals("hop") | command.equals("top up")) || command.equals("topupped")) {
                Intent topUpIntent = new Intent(this, HomeActivity.class);
                topUpIntent.putExtra("TYPE", "1001");
                startActivity(topUpIntent);
                return;
            } else if (command.equals("return") || command.equals("twitter") || command.equals("return to") || command.equals("written") || (command.equals("return to bank") | command.equals("returned")) || command.equals("ret")) {
                Intent returnIntent = new Intent(this, HomeActivity.class);
                returnIntent.putExtra("TYPE", "5001");
                startActivity(returnIntent);
                return;
            } else if (command.equals("home")) {
                Intent homeIntent = new Intent(this, HomeActivity.class);
                homeIntent.putExtra("TYPE", "0");
                startActivity(homeIntent);
                return;
            }
        }
    }

    public ControlApplication getControlApplication() {
        return (ControlApplication) getApplication();
    }

    /**
     * Every tick runs on the UI thread. The badge is shown while the user's _NotificationPending
     * flag is set and hidden otherwise. ApiRequestTask.isOffline works as a latch here: the first
     * tick that sees a pending notification sets it to true and raises the alert, and later ticks
     * skip the alert while it stays true.
     */
    public void startNotificationPolling() {
        // The timer field is static and shared by all instances. Each call replaces it with a new
        // timer that fires at once and then every 1000 ms.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                VoiceHomeActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (VoiceHomeActivity.this.hotlistHot != null) {
                            if (VoiceHomeActivity.this.preferences.getBooleanOrFalse(VoiceHomeActivity.this.loggedUserName + "_NotificationPending")) {
                                VoiceHomeActivity.this.hotlistHot.setVisibility(View.VISIBLE);
                                int condition1 = VoiceHomeActivity.this.preferences.getIntOrDefault(VoiceHomeActivity.this.loggedUserName + "_NOTIF_CONDITION1", 1);
                                int condition2 = VoiceHomeActivity.this.preferences.getIntOrDefault(VoiceHomeActivity.this.loggedUserName + "_NOTIF_CONDITION2", 1);
                                if (!ApiRequestTask.isOffline) {
                                    ApiRequestTask.isOffline = true;
                                    // When condition2 is 1, the phone vibrates for 500 ms and
                                    // plays the default notification sound. Otherwise, when
                                    // condition1 is 1, it only vibrates. Both settings default to
                                    // 1.
                                    if (condition2 == 1) {
                                        ((Vibrator) VoiceHomeActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                        try {
                                            // Playback failures are ignored.
                                            RingtoneManager.getRingtone(VoiceHomeActivity.this.getApplicationContext(), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play();
                                        } catch (Exception e) {
                                        }
                                    } else if (condition1 == 1) {
                                        ((Vibrator) VoiceHomeActivity.this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(500);
                                    }
                                }
                            } else {
                                VoiceHomeActivity.this.hotlistHot.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles only results for request code 1234 that come back with RESULT_OK, which is -1.
        if (requestCode == 1234 && resultCode == -1) {
            ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            float[] confidenceScores = intent.getFloatArrayExtra("android.speech.extra.CONFIDENCE_SCORES");
            // Results are routed only when the recognizer also returned confidence scores; the
            // scores are assumed to line up index by index with the results.
            if (confidenceScores != null) {
                String[] scoredResults = new String[results.size()];
                for (int i = 0; i < results.size(); i++) {
                    scoredResults[i] = results.get(i).toString() + "\nScore: " + Float.toString(confidenceScores[i]);
                }
                routeVoiceCommand(results);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.popDialog = new AlertDialog.Builder(this);
        this.popDialog.setCancelable(false);
        // Watcher thread that sleeps two seconds per pass and then calls handleSessionTimeout. It
        // exits once a timeout has been handled, when ApiRequestTask.forceCallback is false, or
        // when interrupted. The redirect therefore starts from this background thread, not the UI
        // thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        Thread.sleep(2000);
                        if (VoiceHomeActivity.timeoutHandled) {
                            return;
                        }
                        if (!ApiRequestTask.forceCallback) {
                            return;
                        }
                        VoiceHomeActivity.this.handleSessionTimeout();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        }.start();
        initSpeechRecognizer();
        // FLAG_SECURE blocks screenshots and display on non-secure screens.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onDestroy() {
        // Stops the recognizer, cancels it and then destroys it, before the superclass tears down
        // the activity.
        SpeechRecognizer recognizer = this.speechRecognizer;
        if (recognizer != null) {
            recognizer.stopListening();
            this.speechRecognizer.cancel();
            this.speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Relies on startNotificationPolling having already created the static timer, which
        // bindViews does in onResume.
        timer.cancel();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.preferences = new PreferenceStore(this);
        try {
            this.loggedUserName = new String(LegacyAesCipher.decrypt(this.preferences.getStringOrEmpty(getResources().getString(R.string.logged_user))));
        } catch (Exception e) {
        }
        // The user-specific lookup defaults to 1, and IS_CUSTOMER defaults to true.
        int specialEffect = this.preferences.getIntOrOne(this.loggedUserName + "_SPECIAL_EFFECT");
        this.isCustomer = this.preferences.getBooleanOrTrue("IS_CUSTOMER");
        int month = Calendar.getInstance().get(Calendar.MONTH);
        this.snowView = (SnowFallView) findViewById(R.id.snow);
        // Visible only in December (month 11) with the effect setting at 1; otherwise an existing
        // view is hidden.
        if (month == 11 && this.snowView != null && specialEffect == 1) {
            this.snowView.setVisibility(View.VISIBLE);
        } else if (this.snowView != null) {
            this.snowView.setVisibility(View.INVISIBLE);
        }
        // Speech setup runs again here, but the null check in initSpeechRecognizer keeps an
        // existing recognizer. Binding views then restarts polling after onPause.
        initSpeechRecognizer();
        bindViews();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Every touch or key event delivered to this activity calls resetSession on the
        // application.
        getControlApplication().resetSession();
    }
}

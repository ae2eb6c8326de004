/*
 * Runs the app's start-up gate, then opens a login screen. Each resume registers a connectivity
 * receiver. Once the network is available, it starts a one-time public-IP lookup and stores a Play
 * Services status in ApiRequestTask.errorResponse. It then runs device and signing checks. Any
 * failed check shows a non-cancelable dialog whose OK button only goes to the home screen. If
 * every check passes, the stored logged_user value picks LoginSwitchActivity or LoginActivity and
 * the splash finishes. onCreate must run first: it builds the shared dialog builder and
 * preferences, applies the saved language and publishes the device model.
 */
package com.selrifen.wallet_new_theme.views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.selrifen.wallet_new_theme.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.ApiRequestTask;
import app.util.RootDetector;
import app.util.LegacyAesCipher;
import app.util.NetworkUtils;
import app.util.PreferenceStore;

public class SplashActivity extends AppCompatActivity {
    /**
     * Created in onCreate and created again by proceedToNextScreen just before logged_user is
     * read.
     */
    private PreferenceStore prefs;
    /**
     * Keeps its last value when a later decrypt throws; it is null only until a decrypt first
     * succeeds.
     */
    private String loggedUser;
    /**
     * One builder is shared by every dialog in this activity. Each use sets the title, message and
     * button again before create(), so no dialog keeps text from an earlier one.
     */
    private AlertDialog.Builder alertBuilder;
    private Locale locale;
    private FirebaseAnalytics analytics;
    /**
     * Registered in onResume and unregistered in onPause, so it only gets broadcasts while the
     * activity is in the foreground.
     */
    ConnectivityReceiver receiver;
    // Looks up the device's public IP address
    Thread ipThread = new Thread(new Runnable() {
        @Override
        public void run() {
            // Any failure is only printed and leaves ApiRequestTask.publicIp unchanged. The thread
            // body runs once, because the receiver starts it only from state NEW.
            try {
                URL whatismyip = new URL("https://api.ipify.org");

                HttpURLConnection connection = (HttpURLConnection) whatismyip
                        .openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");

                // The \A delimiter matches only at the start of input, so next() returns the whole
                // response body as one token.
                try( java.util.Scanner s = new java.util.Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")){
                    ApiRequestTask.publicIp = s.next();

                }
                connection.disconnect();
            } catch (Exception ex) {
                try {
                    ex.printStackTrace();
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    });
    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Example: 0x3C gives v=60,
     * 60>>>4=3 and 60&0x0F=12, which makes "3C". Masking with 0xFF stops sign extension, so byte
     * -1 becomes 255 and gives "FF" instead of a negative array index.
     */
    public static String toHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6',
                '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    /**
     * Shows the error_rooted dialog when the manifest debuggable flag is set. It returns nothing,
     * so proceedToNextScreen goes on to its own checks after calling it.
     */
    private void checkAppDebuggable(){
        PackageManager pm = this.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(this.getPackageName(),0);
            if((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                alertBuilder.setTitle(getResources().getString(R.string.app_name));
                alertBuilder.setMessage(getResources().getString(R.string.error_rooted));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds a JSON envelope and stores it in the static ApiRequestTask.errorResponse. If status
     * equals disabledValue, message is stored as plain text with empty data. Otherwise message
     * must be JSON object text; it is stored as data with the message "Success".
     */
    private void buildResponse(String status,String message){
        JSONObject jsonObject = new JSONObject();
        // Fallback envelope. It stays in place if any put or the parse of message throws
        // JSONException.
        String jsonText = "{\"statusCode\":\"0\",\"message\":\"Error\",\"data\":\"\"}";
        try
        {
            jsonObject.put("statusCode",status);
            if(status.equals(ApiRequestTask.disabledValue)){
                jsonObject.put("message",message);
                jsonObject.put("data", "");
            }else{
                JSONObject data = new JSONObject(message);
                jsonObject.putOpt("data",data);
                jsonObject.put("message","Success");
            }

            jsonText = jsonObject.toString();

        }
        catch (JSONException e)
        {

        }
        ApiRequestTask.errorResponse = jsonText;
    }
    public static boolean isDebuggerAttached() {
        return android.os.Debug.isDebuggerConnected();
    }
    /**
     * Returns 64 uppercase hex characters, the same form as the literals in
     * hasSha256SignatureMatch.
     */
    public static String sha256Hex(byte[] input) {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
        }
        sha256.update(input);
        return toHex(sha256.digest());
    }
    /**
     * Returns 40 uppercase hex characters, the same form as the literals in hasSha1SignatureMatch.
     */
    public static String sha1Hex(byte[] input) {
        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
        }
        sha1.update(input);
        return toHex(sha1.digest());
    }
    /**
     * Both branches pass disabledValue, so buildResponse stores message as plain text: empty when
     * Play Services is available, the update prompt otherwise. proceedToNextScreen runs whatever
     * the result.
     */
    private void checkPlayServices(){
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this.getApplicationContext());
        String status;
        String message;
        if (result == ConnectionResult.SUCCESS) {
            status = ApiRequestTask.disabledValue;
            message = "";
        } else {
            status = ApiRequestTask.disabledValue;
            message = getResources().getString(R.string.please_update_google_play_services);
        }
        buildResponse(status,message);
        proceedToNextScreen();
    }
    public static boolean isAppDebuggable(Context context) {
        return ((context.getApplicationContext().getApplicationInfo().flags &
                ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    }
    /**
     * Reads the ADB setting with a default of 0, so a device without the setting counts as
     * disabled.
     */
    public static boolean isAdbEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * Updates the shared Resources configuration, so later getString calls, including all dialog
     * texts here, use this language. onCreate calls it before any strings are read.
     */
    public void setLocale(String localeString){
        locale = new Locale(localeString);
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Checks run in a fixed order: debuggable flag, root, debuggable or debugger attached, ADB,
     * then signing certificate. Each blocking check shows its dialog and returns before any Intent
     * is started, so the splash stays up until OK is tapped. The receiver calls this method again
     * on every connected broadcast.
     */
    public void proceedToNextScreen(){
        Intent nextScreen;
        try {
            checkAppDebuggable();
            if(RootDetector.isRooted()){
                alertBuilder.setTitle(getResources().getString(R.string.app_name));
                alertBuilder.setMessage(getResources().getString(R.string.error_rooted));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                return;
            }
            if(isAppDebuggable(this) || isDebuggerAttached()){
                alertBuilder.setTitle(getResources().getString(R.string.app_name));
                alertBuilder.setMessage(getResources().getString(R.string.error_debuggable));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                return;
            }
            if(isAdbEnabled(this)){
                alertBuilder.setTitle(getResources().getString(R.string.app_name));
                alertBuilder.setMessage(getResources().getString(R.string.error_debuggable));
                alertBuilder.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
                return;
            }
            PreferenceStore preferenceStore;
            // The SHA-256 list is tried first. The SHA-1 list is checked only when it fails, and a
            // match on either list leads to the same routing.
            if(hasSha256SignatureMatch()){
                preferenceStore = prefs = new PreferenceStore(this);
                try {
                    // logged_user is stored encrypted. If decrypt throws, loggedUser keeps its
                    // earlier value, which is null on the first pass.
                    loggedUser = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
                } catch (Exception e) {
                }
                // Null or empty means no remembered user, so the user goes to LoginSwitchActivity.
                if (loggedUser == null || loggedUser.equals("") || loggedUser.length() == 0)
                    nextScreen = new Intent(this, LoginSwitchActivity.class);
                else {
                    nextScreen = new Intent(this, LoginActivity.class);
                }
            }else{
                if(!hasSha1SignatureMatch()){
                    alertBuilder.setTitle(getResources().getString(R.string.app_name));
                    alertBuilder.setMessage(getResources().getString(R.string.singature_mismatch));
                    alertBuilder.setPositiveButton(getResources().getString(R.string.ok),  new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(startMain);
                        }
                    });
                    AlertDialog alertDialog = alertBuilder.create();
                    alertDialog.show();
                    return;
                }
                preferenceStore = prefs = new PreferenceStore(this);

                try {
                    loggedUser = new String(LegacyAesCipher.decrypt(preferenceStore.getStringOrEmpty(getResources().getString(R.string.logged_user))));
                } catch (Exception e) {
                }
                if (loggedUser == null || loggedUser.equals("") || loggedUser.length() == 0)
                    nextScreen = new Intent(this, LoginSwitchActivity.class);
                else {
                    nextScreen = new Intent(this, LoginActivity.class);
                }
            }
            // finish() removes the splash from the back stack, so Back from the login screen does
            // not come back here.
            startActivity(nextScreen);
            finish();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Only the first signing certificate is hashed, and an empty signature array returns false.
     * The result is true only if the SHA-1 hex equals one of the three literals exactly, in
     * uppercase.
     */
    public boolean hasSha1SignatureMatch() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = this
                .getPackageManager()
                .getPackageInfo(this.getPackageName(),
                        PackageManager.GET_SIGNATURES);

        Signature[] signatures = packageInfo.signatures;

        if (signatures.length > 0) {
            Signature signature = signatures[0];
            byte[] cert = signature.toByteArray();
            String sha1 = sha1Hex(cert);

            return "93A96B03A8A3773FBBE7095DB399C0125B732ABF"
                    .equals(sha1)
                    || "743BE497EC03876960FCD8D36F774CDB0D584A7A"
                    .equals(sha1) || "7C7F64CDA76B2092DBFA9FC29DBC4DBBEA0FFD36".equals(sha1);
        }

        return false;
    }
    /**
     * Works like hasSha1SignatureMatch but uses SHA-256 hex and its own three accepted values.
     */
    public boolean hasSha256SignatureMatch() throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = this
                .getPackageManager()
                .getPackageInfo(this.getPackageName(),
                        PackageManager.GET_SIGNATURES);

        Signature[] signatures = packageInfo.signatures;

        if (signatures.length > 0) {
            Signature signature = signatures[0];
            byte[] cert = signature.toByteArray();
            String sha256 = sha256Hex(cert);

            return "E0457D2FC620C8A87405888A13590C460B890743309DE713B748DBE397941537".equals(sha256)
                    || "4CA50112F43A1D28CC99F7CB046BA35772D362B44BCDF891608D7ABB664D4D95".equals(sha256)
                    || "E6E318BABD706A5C37C3E0E3770AF13BBCC768769700B0B3842389949264987C".equals(sha256);
        }

        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
        receiver = new ConnectivityReceiver();
        setContentView(R.layout.activity_splash);
        alertBuilder = new AlertDialog.Builder(this);
        // Every dialog built from this builder can be left only through its positive button.
        alertBuilder.setCancelable(false);
        // Must come before setLocale, which reads the saved language from it.
        prefs = new PreferenceStore(this);
        setLocale(prefs.getLanguage());
        // Produces "manufacturer|model" for ApiRequestTask.mobileModel.
        ApiRequestTask.mobileModel = Build.MANUFACTURER + "|" + Build.MODEL;
        // Runs asynchronously. On success the token overwrites the "FCM" preference; on failure a
        // warning is logged and nothing is stored.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.w("SPLASH", "getInstanceId failed", task.getException());

                            return;
                        }
                        String token = task.getResult().getToken();
                        String msg = token;
                        prefs.putString("FCM",msg);
                    }
                });
    }


    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so registering in onResume delivers the current
     * network state at once. That first delivery is what starts the start-up flow.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // With no network, the only way out of the non-cancelable dialog is the data usage
            // settings screen. On return, onResume registers again and the current state is
            // delivered again.
            if (!NetworkUtils.isNetworkAvailable(context)) {
                alertBuilder.setTitle(getResources().getString(R.string.app_name));
                alertBuilder.setMessage(getResources().getString(R.string.network_error_message));
                alertBuilder.setPositiveButton(getResources().getString(R.string.settings),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent("android.settings.DATA_USAGE_SETTINGS");
                        startActivity(intent);
                    }
                });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            } else {
                // A thread can only be started once; later broadcasts must not restart it
                if (ipThread.getState() == Thread.State.NEW) {
                    ipThread.start();
                }
                // Runs on every connected broadcast, so the checks and navigation may run more
                // than once while the activity is resumed.
                checkPlayServices();
            }
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the register call in onResume. Unregistering a receiver that is
        // not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
    }
}

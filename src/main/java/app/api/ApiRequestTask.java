/*
 * Runs one HTTP exchange off the main thread and hands the reply back on it. A constructor
 * captures the request and the session key of that moment. doInBackground builds the URL and
 * headers from static settings and stored preferences, writes the body and reads the whole reply.
 * onPostExecute then routes the text and status to a callback. statusCode is written in
 * doInBackground and read in onPostExecute, so both must run on the same instance in that order,
 * as AsyncTask arranges. The static fields hold process-wide state shared with other screens, and
 * the static helpers format amounts and move bitmaps to and from Base64.
 */
package app.api;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.selrifen.wallet_new_theme.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Scanner;

import app.model.MenuItem2;
import app.util.AesCipher;
import app.util.AppUtils;
import app.util.PreferenceStore;

/**
 * One call to the bank's server. The URL is the "URL" preference (baseUrl when unset) followed by
 * the path, a space in it sent as %20 as Android's HttpURLConnection does. A Map body is sent as
 * a JSON object and a String body as it is; a GET sends no body. Content-Type is
 * application/json, and every request carries these headers:
 * <ul>
 * <li>SessionKey: AppUtils.suffix when the request was made, the session key login stores</li>
 * <li>ApiKey: AppUtils.apiKey</li>
 * <li>DeviceId: AppUtils.platformPrefix + AppUtils.optionalValue (device id or FCM token)</li>
 * <li>AppVersion: AppUtils.optionalLabel</li>
 * <li>MobileModel: mobileModel</li>
 * <li>PublicIp: publicIp</li>
 * <li>Language: the "LAN" preference</li>
 * </ul>
 * The raw reply body and the HTTP status go to onResponse(result, requestCode, status) when the
 * request was made with a request code, else to onResponse(result, status). The callback is the
 * ApiCallback passed in, else the activity when it is one. A request that cannot reach the server
 * reports status 100000 with the network error text as its body. The lists given to execute and
 * the trailing boolean flags are taken as the callers pass them; the request does not use them.
 */
public class ApiRequestTask extends AsyncTask<Object, Void, String> {
    /**
     * Used only when the "URL" preference is empty; the path is appended to it directly, with no
     * slash added between them.
     */
    public static String baseUrl = "";
    /**
     * Sent unchanged as the PublicIp header, so it stays empty until something assigns it.
     */
    public static String publicIp = "";
    public static String mobileModel = "";
    public static String errorResponse = "";
    public static String enabledValue = "1";
    public static String disabledValue = "0";

    public static boolean forceCallback;
    public static boolean hasCachedData;
    public static boolean isOffline;
    public static boolean useCustomClient;
    public static boolean isLoggedIn;
    /**
     * Static, so one list instance is shared by every screen for the life of the process; clearing
     * or refilling it changes what all readers see.
     */
    public static ArrayList<MenuItem2> accounts = new ArrayList<>();
    public static ArrayList<MenuItem2> selectedAccounts = new ArrayList<>();
    public static String howToVideoList = "";
    public static String howToVideoBaseUrl = "";

    // Demo replies for pilot mode, in the shapes of the live replies they stand in for.
    // Login (request code 1).
    public static String encryptedPilotResponse = AesCipher.encrypt("{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":{"
            + "\"key\":\"PILOT-SESSION\",\"tranactionExpirationTime\":\"5\","
            + "\"result\":{\"result\":\"1\",\"isFirstLogin\":\"false\",\"hasAdvertiesments\":false,\"baseCurrency\":\"LKR\",\"businessEntityTypeId\":1},"
            + "\"customer\":{\"userName\":\"0771234567\",\"firstName\":\"Demo\",\"referenceCode\":\"CU0000001\",\"dateOfBirth\":\"1990-01-15T00:00:00\","
            + "\"branchId\":-1,\"isTeenAccount\":false,\"hasNewMoneyRequests\":false},"
            + "\"transactionTypes\":["
            + "{\"transactionTypeID\":\"1001\",\"transactionTypeCode\":\"1001\",\"transactionTypeName\":\"Top Up\",\"description\":\"Top up the wallet from an account\"},"
            + "{\"transactionTypeID\":\"5001\",\"transactionTypeCode\":\"5001\",\"transactionTypeName\":\"Return to Bank\",\"description\":\"Move money from the wallet to an account\"},"
            + "{\"transactionTypeID\":\"5002\",\"transactionTypeCode\":\"5002\",\"transactionTypeName\":\"Send Money\",\"description\":\"Send money to another wallet\"},"
            + "{\"transactionTypeID\":\"5003\",\"transactionTypeCode\":\"5003\",\"transactionTypeName\":\"Request Money\",\"description\":\"Request money from another wallet\"},"
            + "{\"transactionTypeID\":\"3001\",\"transactionTypeCode\":\"3001\",\"transactionTypeName\":\"Purchase\",\"description\":\"Pay a merchant\"},"
            + "{\"transactionTypeID\":\"4001\",\"transactionTypeCode\":\"4001\",\"transactionTypeName\":\"Bill Payment\",\"description\":\"Pay a utility bill\"},"
            + "{\"transactionTypeID\":\"8000\",\"transactionTypeCode\":\"8000\",\"transactionTypeName\":\"Balance Inquiry\",\"description\":\"View account balances\"}"
            + "]}}");
    // Wallet balance of a temporary customer on the home screen.
    public static String dataBlobS = AesCipher.encrypt("{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":{\"balance\":\"25000.00\"}}");
    // Funding sources for a top up (request code 121).
    public static String dataBlobT = AesCipher.encrypt("{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":["
            + "{\"accountNumber\":\"100200300401\",\"accountType\":\"S\",\"availableBalanceNew\":\"152340.75\"},"
            + "{\"accountNumber\":\"100200300402\",\"accountType\":\"C\",\"availableBalanceNew\":\"48210.00\"}]}");
    // Accounts to return money to the bank (request code 121): the same accounts.
    public static String offlineFundingSources = dataBlobT;
    // Wallet balance on the balance screen: the same wallet.
    public static String pilotWalletBalance = dataBlobS;
    // All balances (request code 100).
    public static String pilotAllBalances = AesCipher.encrypt("{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":{"
            + "\"balanceFlags\":{\"isCasaEnabled\":true,\"isFdEnabled\":true,\"isLoanEnabled\":true},"
            + "\"balanceDetailModel\":{"
            + "\"casaSummaryModel\":{"
            + "\"currentAccounts\":[{\"accountCount\":\"1\",\"accountType\":\"Current\",\"total\":\"48210.00\",\"currencyType\":\"LKR\"}],"
            + "\"savingAccounts\":[{\"accountCount\":\"1\",\"accountType\":\"Savings\",\"total\":\"152340.75\",\"currencyType\":\"LKR\"}]},"
            + "\"loanSummaryModel\":[{\"accountCount\":\"1\",\"accountType\":\"Personal Loan\",\"total\":\"350000.00\",\"currencyType\":\"LKR\"}],"
            + "\"fdSummaryModel\":[{\"accountCount\":\"1\",\"accountType\":\"Fixed Deposit\",\"total\":\"500000.00\",\"currencyType\":\"LKR\"}],"
            + "\"caSaAccountInformation\":["
            + "{\"accountNo\":\"100200300401\",\"accountType\":\"Savings\",\"balance\":\"152340.75\",\"currency\":\"LKR\"},"
            + "{\"accountNo\":\"100200300402\",\"accountType\":\"Current\",\"balance\":\"48210.00\",\"currency\":\"LKR\"}],"
            + "\"fdAccountInfomations\":[{\"accountNo\":\"300400500601\",\"fdAmount\":\"500000.00\",\"currency\":\"LKR\",\"interestRate\":\"8.50\","
            + "\"maturityDate\":\"2026-06-30T00:00:00\",\"tenure\":\"12 Months\"}],"
            + "\"loanInformation\":[{\"loanNumber\":\"700800900101\",\"productName\":\"Personal Loan\",\"outstandingAmount\":\"350000.00\",\"currency\":\"LKR\","
            + "\"dueAmount\":\"15250.00\",\"endDate\":\"2028-03-31T00:00:00\",\"nextDueDateV2\":\"2025-07-05T00:00:00\",\"overDueDays\":\"0\","
            + "\"startDate\":\"2023-04-01T00:00:00\",\"loanAmount\":\"500000.00\"}]}}}");
    // Last transactions of an account (request code 900).
    public static String pilotLastTransactions = AesCipher.encrypt("{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":["
            + "{\"transactionDate\":\"2025-05-28T10:15:00\",\"description\":\"Salary\",\"balance\":\"85000.00\",\"crDr\":\"C\"},"
            + "{\"transactionDate\":\"2025-05-26T18:40:00\",\"description\":\"Supermarket\",\"balance\":\"6420.50\",\"crDr\":\"D\"},"
            + "{\"transactionDate\":\"2025-05-24T09:05:00\",\"description\":\"Electricity bill\",\"balance\":\"4310.00\",\"crDr\":\"D\"},"
            + "{\"transactionDate\":\"2025-05-20T13:30:00\",\"description\":\"Wallet top up\",\"balance\":\"10000.00\",\"crDr\":\"D\"},"
            + "{\"transactionDate\":\"2025-05-15T11:00:00\",\"description\":\"Interest\",\"balance\":\"1250.25\",\"crDr\":\"C\"}]}");
    // Funding sources for a bill payment (request code 122), plain JSON.
    public static String fundingSourcesJson = "{\"statusCode\":\"1\",\"message\":\"Success\",\"data\":["
            + "{\"accountNumber\":\"0771234567\",\"accountType\":\"W\",\"availableBalanceNew\":\"25000.00\"},"
            + "{\"accountNumber\":\"100200300401\",\"accountType\":\"S\",\"availableBalanceNew\":\"152340.75\"},"
            + "{\"accountNumber\":\"100200300402\",\"accountType\":\"C\",\"availableBalanceNew\":\"48210.00\"}]}";

    /**
     * Turned into a JSON object only when requestBody is null.
     */
    private Map<String, ?> params;
    /**
     * Sent exactly as given, and it wins over params when both are present.
     */
    private String requestBody;
    /**
     * Only spaces are escaped, to %20; every other character goes into the URL as it stands.
     */
    private String path;
    /**
     * Supplies the preferences and the network error text, and becomes the fallback callback when
     * it implements ApiCallback.
     */
    private Activity activity;
    /**
     * Boxed so that null can mean no request code, which selects the two-argument onResponse.
     */
    private Integer requestCode;
    /**
     * The HTTP verb; a body is written for every verb except exactly "GET".
     */
    private String method;
    private ApiCallback callback;
    /**
     * Snapshot of AppUtils.suffix taken at construction, not read again at send time.
     */
    private String sessionKey;
    /**
     * The HTTP status from doInBackground, or 100000 when an IOException ended the exchange.
     */
    private int statusCode;

    /**
     * All public constructors end here, each supplying null for whichever of params, requestBody,
     * requestCode and callback it does not take.
     */
    private ApiRequestTask(Map<String, ?> params, String requestBody, String path, Activity activity, Integer requestCode, String method, ApiCallback callback) {
        this.params = params;
        this.requestBody = requestBody;
        this.path = path;
        this.activity = activity;
        this.requestCode = requestCode;
        this.method = method;
        this.callback = callback;
        // The request belongs to the session it was made in, even when it is sent after a login
        // screen has already cleared the key.
        this.sessionKey = AppUtils.suffix;
    }

    /**
     * Overloads with an int request code answer through the three-argument onResponse, and without
     * a callback they rely on the activity implementing ApiCallback.
     */
    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, boolean flag) {
        this(params, null, path, activity, requestCode, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, boolean flag1, boolean flag2) {
        this(params, null, path, activity, requestCode, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, boolean flag1, boolean flag2, boolean flag3) {
        this(params, null, path, activity, requestCode, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(params, null, path, activity, requestCode, method, null);
    }

    /**
     * An explicit callback replaces the activity as the target, so the activity need not implement
     * ApiCallback.
     */
    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, ApiCallback callback, boolean flag) {
        this(params, null, path, activity, requestCode, method, callback);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, int requestCode, String method, ApiCallback callback, boolean flag1, boolean flag2) {
        this(params, null, path, activity, requestCode, method, callback);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, ApiCallback callback, int requestCode, String method, boolean flag1, boolean flag2, boolean flag3) {
        this(params, null, path, activity, requestCode, method, callback);
    }

    /**
     * Both params and a raw body can be given; the raw body is the one sent, and params is then
     * ignored.
     */
    public ApiRequestTask(Map<String, ?> params, String requestBody, String path, Activity activity, int requestCode, String method, boolean flag) {
        this(params, requestBody, path, activity, requestCode, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, String method, boolean flag1, boolean flag2, boolean flag3, int requestCode) {
        this(params, null, path, activity, requestCode, method, null);
    }

    /**
     * With no request code, the reply goes to onResponse(result, status).
     */
    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, String method, boolean flag) {
        this(params, null, path, activity, null, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, String method, boolean flag1, boolean flag2) {
        this(params, null, path, activity, null, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, String method, boolean flag1, boolean flag2, boolean flag3) {
        this(params, null, path, activity, null, method, null);
    }

    public ApiRequestTask(Map<String, ?> params, String path, Activity activity, String method, ApiCallback callback, boolean flag) {
        this(params, null, path, activity, null, method, callback);
    }

    public ApiRequestTask(boolean flag, Map<String, ?> params, String path, Activity activity, String method) {
        this(params, null, path, activity, null, method, null);
    }

    public ApiRequestTask(boolean flag1, Map<String, ?> params, String path, Activity activity, String method, boolean flag2) {
        this(params, null, path, activity, null, method, null);
    }

    /**
     * Only a raw body is taken, so the reply goes to the two-argument onResponse.
     */
    public ApiRequestTask(String requestBody, String path, Activity activity, String method, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(null, requestBody, path, activity, null, method, null);
    }

    /**
     * With neither params nor body, nothing is written, whatever the verb.
     */
    public ApiRequestTask(String path, Activity activity, int requestCode, String method, boolean flag1, boolean flag2, boolean flag3) {
        this(null, null, path, activity, requestCode, method, null);
    }

    public ApiRequestTask(String path, Activity activity, String method, boolean flag) {
        this(null, null, path, activity, null, method, null);
    }

    public ApiRequestTask(boolean flag, String path, Activity activity, int requestCode, String method) {
        this(null, null, path, activity, requestCode, method, null);
    }

    @Override
    protected String doInBackground(Object... lists) {
        HttpURLConnection connection = null;
        try {
            // activity must not be null, because it backs the preferences here and the error
            // string below, and only IOException is caught.
            PreferenceStore preferences = new PreferenceStore(activity);
            String url = preferences.getString("URL");
            // Example: with the preference empty, baseUrl "B" and path "/a b" give the URL
            // "B/a%20b". A malformed result throws MalformedURLException, which is an IOException
            // and so reports 100000.
            connection = (HttpURLConnection) new URL((url.isEmpty() ? baseUrl : url) + path.replace(" ", "%20")).openConnection();
            // An unknown verb makes setRequestMethod throw ProtocolException, which is also an
            // IOException and also reports status 100000.
            connection.setRequestMethod(method);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("SessionKey", sessionKey);
            connection.setRequestProperty("ApiKey", AppUtils.apiKey);
            connection.setRequestProperty("DeviceId", AppUtils.platformPrefix + AppUtils.optionalValue);
            connection.setRequestProperty("AppVersion", AppUtils.optionalLabel);
            connection.setRequestProperty("MobileModel", mobileModel);
            connection.setRequestProperty("PublicIp", publicIp);
            connection.setRequestProperty("Language", preferences.getLanguage());

            // A raw body takes priority; otherwise a non-null params map is serialised with
            // JSONObject; with both null, no body is sent.
            String body = requestBody;
            if (body == null && params != null) {
                body = new JSONObject(params).toString();
            }
            if (body != null && !method.equals("GET")) {
                // getOutputStream throws unless doOutput is set first, so this call must come
                // before it.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                // Encoded as UTF-8 bytes to match the JSON content type.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }

            // Reading the status performs the exchange if it has not happened yet; every later
            // step depends on it.
            statusCode = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so those replies are read from
            // the error stream.
            InputStream in = statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream can return null when the server sent no error body; the caller then
            // gets an empty string along with the real status.
            if (in == null) {
                return "";
            }
            // The \A delimiter makes the whole stream one token, so next() returns the full body;
            // an empty stream has no token and yields "". The resources block closes the scanner
            // and its stream.
            try (Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return s.hasNext() ? s.next() : "";
            }
        } catch (IOException e) {
            // 100000 lies outside the HTTP status range, so callers can tell an unreachable server
            // from an error reply.
            statusCode = 100000;
            return activity.getString(R.string.network_error_message);
        } finally {
            // Runs after both success and failure; the connection is still null when building or
            // opening the URL threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        ApiCallback target = callback;
        if (target == null && activity instanceof ApiCallback) {
            target = (ApiCallback) activity;
        }
        if (target == null) {
            return;
        }
        // The target is chosen by whether a request code was given, not by its value, so a code of
        // 0 still uses the three-argument form.
        if (requestCode != null) {
            target.onResponse(result, requestCode, statusCode);
        } else {
            target.onResponse(result, statusCode);
        }
    }

    /** 1234.5 gives "1,234.50" and 0.5 gives "0.50". */
    public static String formatAmount(BigDecimal amount) {
        // DecimalFormat rounds HALF_EVEN by default, so 1.005 gives "1.00" and 2.345 gives "2.34".
        // Grouping and decimal symbols come from the default locale, and a negative amount gets a
        // leading minus.
        return new DecimalFormat("###,###,##0.00").format(amount);
    }

    /** Like formatAmount; zero gives "0.00". */
    public static String formatAmountOrZero(double amount) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 formats from "0.1" rather than
        // from its binary expansion. 0.125 gives "0.12" under HALF_EVEN.
        return formatAmount(BigDecimal.valueOf(amount));
    }

    public static Bitmap decodeBase64Bitmap(String encoded) {
        // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
        // returns null when the bytes are not a decodable image.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static String encodeBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 for it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT wraps the output with line breaks, which decodeBase64Bitmap, also using
        // DEFAULT, accepts.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}

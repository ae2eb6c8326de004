/*
 * Holds shared static settings plus two helpers: one turns a numeric string into two-decimal text
 * with comma grouping, and the other asks the user to open this app's system settings page.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.selrifen.wallet_new_theme.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class AppUtils {
    public static String platformPrefix = "ANDROID-";
    public static String suffix = "";

    /**
     * 300000 milliseconds is five minutes.
     */
    public static int timeoutMillis = 300000;
    public static String apiKey = "16789#123";

    public static String optionalLabel;
    public static String optionalValue;

    /**
     * The cast means context must be an Activity; the result returns to that activity's
     * onActivityResult with request code 101.
     */
    private static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        ((Activity) context).startActivityForResult(intent, 101);
    }

    /**
     * Text that is neither empty, "null" nor numeric makes parseDouble throw NumberFormatException
     * to the caller. Example: "1234.5" gives "1,234.50".
     */
    public static String formatAmount(String amount) {
        if (amount.equals("null") || amount.equals("")) {
            return "";
        }else if (amount.equals("0") || amount.equals(".00") || amount.equals(".0")) {
            return "0.00";
        } else {
            double parseDouble = Double.parseDouble(amount);
            // Catches zero spellings that the string checks miss, such as "0.000" or "-0".
            if (parseDouble == 0.0) {
                return "0.00";
            }
            BigDecimal bigDecimal = new BigDecimal(amount);
            DecimalFormat decimalFormat = new DecimalFormat("###,###,###.00");
            String format = decimalFormat.format(bigDecimal);
            // The pattern forces no integer digit, so 0.5 formats as ".50" and gets a leading "0"
            // to become "0.50"; negative fractions are not prefixed.
            return parseDouble > 0.0d && parseDouble < 1.0d ? "0" + format : format;
        }
    }

    public static void showPermissionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.dialog_permission_title));
        builder.setMessage(context.getString(R.string.dialog_permission_message));
        // Yes closes the dialog and then opens the settings page; No only closes it.
        builder.setPositiveButton(context.getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        openAppSettings(context);
                    }
                });

        builder.setNegativeButton(context.getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        builder.show();
    }
}

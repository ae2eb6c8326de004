/*
 * Checks whether the device's developer options switch is on and, if so, blocks the app with a
 * dialog whose only button closes the activity together with every activity beneath it in its
 * task.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.provider.Settings;

import com.selrifen.wallet_new_theme.R;

public class DeveloperOptions {

    public static boolean isDeveloperOptionsEnabled(Context context) {
        // An absent setting counts as 0, which means off.
        return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1);
    }

    public static void showDeveloperOptionsDialog(Activity activity) {
        // When developer options are off, no dialog appears and the activity carries on.
        if (isDeveloperOptionsEnabled(activity)) {
            //showing message to user
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Back press and outside taps cannot dismiss it, which leaves OK as the only way out.
            builder.setCancelable(false);
            builder.setTitle(activity.getResources().getString(R.string.app_name));
            builder.setMessage(activity.getResources()
                    .getString(com.selrifen.wallet_new_theme.R.string.developer_option_error_message));
            builder.setPositiveButton(activity.getResources().getString(com.selrifen.wallet_new_theme.R.string.ok),
                    new DialogInterface.OnClickListener() {

                        // on below line we are setting click listener
                        // for our positive button
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finish this activity and all activities below it in the task
                            activity.finishAffinity();
                        }
                    });
            // below line is to show alert dialog
            builder.show();

        }
    }
}

/*
 * Reuses the home grid's binding and id-to-screen lookup, but starts the chosen screen from the
 * given Activity with the same slide transition.
 */
package app.wallet.ui;

import android.app.Activity;
import android.content.Intent;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;

import app.model.MenuItem2;

/**
 * Action grid of the balance screen (transfer, bill payment, funding source): the home grid's
 * tiles, whose screens are also told that they come from the balance screen.
 */
public class MenuGridAdapter extends MenuGridAdapter2 {
    private final Activity activity;

    public MenuGridAdapter(Activity activity, ArrayList<MenuItem2> items, boolean isPilotMode) {
        // The null fragment is never read, because this class overrides open, the only method that
        // uses it.
        super(null, activity, items, isPilotMode);
        this.activity = activity;
    }

    @Override
    protected void open(Intent intent) {
        intent.putExtra("ISFROMBALANCE", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}

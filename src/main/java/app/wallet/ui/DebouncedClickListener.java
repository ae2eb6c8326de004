/*
 * Click listener that drops any click arriving sooner than minIntervalMillis after the last
 * accepted one, and forwards the rest to onSafeClick. Timing uses SystemClock.elapsedRealtime,
 * which is unaffected by wall-clock changes.
 */
package app.wallet.ui;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    protected int minIntervalMillis;

    public DebouncedClickListener() {
        this(1000);;
    }

    public DebouncedClickListener(int minIntervalMillis) {
        this.minIntervalMillis = minIntervalMillis;
    }

    @Override
    public void onClick(View v) {
        // With the default 1000 ms, clicks at t, t+400 and t+1100 fire at t and t+1100; a dropped
        // click does not reset the timer.
        if(SystemClock.elapsedRealtime() - lastClickTime< minIntervalMillis)
        { return; }
        else{ lastClickTime= SystemClock.elapsedRealtime();
            onSafeClick(v);
        }
    }
    // implement this method in the derived class
    public abstract void onSafeClick(View v);
}

/*
 * Started service that runs one CountDownTimer at a time. Each start command replaces any running
 * timer. The timer's ticks and finish go out through broadcast. The service stops itself when the
 * count reaches zero, and cancels the timer when it is torn down.
 */
package com.selrifen.wallet_new_theme.service;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

/**
 * Counts down the two minutes a one-time PIN stays valid. Every second it broadcasts
 * COUNTDOWN_BR with the milliseconds left in the "countdown" extra, and 0 when time is up.
 */
public class CountDownService extends Service {
    public static final String COUNTDOWN_BR = "com.selrifen.wallet_new_theme.countdown_br";

    private CountDownTimer countDownTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (countDownTimer != null) {
            // Cancelling first makes a repeat start restart the full 120000 ms count instead of
            // running two timers side by side.
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                broadcast(millisUntilFinished);
            }

            @Override
            public void onFinish() {
                broadcast(0);
                stopSelf();
            }
        };
        countDownTimer.start();
        // The system does not restart the service after killing it, so the count is lost then.
        return START_NOT_STICKY;
    }

    private void broadcast(long millis) {
        Intent intent = new Intent(COUNTDOWN_BR);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        intent.putExtra("countdown", millis);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

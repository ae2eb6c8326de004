/*
 * Application class that installs MultiDex and starts one session timer per process. resetSession
 * restarts the timer's idle count.
 */
package com.selrifen.wallet_new_theme.controller;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import app.config.SessionTimer;

public class ControlApplication extends Application {
    private SessionTimer sessionTimer;

    @Override
    public void onCreate() {
        super.onCreate();
        // The timer is created here, so resetSession must not be called before onCreate has run.
        sessionTimer = new SessionTimer(300000);
        sessionTimer.start();
    }

    public void resetSession() {
        sessionTimer.resetIdleTimer();
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so MultiDex is installed before the session timer exists.
        MultiDex.install(this);
    }
}

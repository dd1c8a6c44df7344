package com.miritix.kennyg;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import hotchemi.android.rate.AppRate;

public class AndromoApplication extends AirBopApplication {

    private static Context appContext;

    private static Resources resources;
    public static Context getAppContext() { return AndromoApplication.appContext; }

    static void initTracking(boolean enable) {
    	if (enable) {
    		TrackingManager.enable();
    	} else {
    		TrackingManager.disable(appContext);
    	}
    }

    @Override
    protected void attachBaseContext(Context base){
        super.attachBaseContext(base);
        // MultiDex.install must come after super.attachBaseContext and before any class from a
        // secondary dex file is loaded.
        MultiDex.install(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        resources = getResources();
        // Set only in onCreate, so getAppContext returns null before the application is created.
        AndromoApplication.appContext = getApplicationContext();

        AdLoader.init();

        AppRate.with(this)
                .setInstallDays(1)
                .setLaunchTimes(0)
                .setRemindInterval(7)
                .setMessage(R.string.rate_popup_text)
                // Remember the first install date, then count this launch for the rate prompt;
                // runs once per process start, so each cold launch adds exactly one to the stored count.
                .monitor();
    }
}

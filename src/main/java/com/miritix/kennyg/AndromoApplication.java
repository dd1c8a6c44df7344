package com.miritix.kennyg;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import java.util.Date;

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

        a.a.a.a_2 appRate = a.a.a.a_2.a(this);
        appRate.c = 1;
        appRate.d = 0;
        appRate.e_3 = 7;
        appRate.b_3.g_3 = R.string.rate_popup_text;

        // Remember the first install date, then count this launch for the rate prompt
        if (appRate.a_5.getSharedPreferences("android_rate_pref_file", 0).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = a.a.a.e.a(appRate.a_5);
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        Context rateContext = appRate.a_5;
        // Runs once per process start, so each cold launch adds exactly one to the stored count.
        int launchTimes = a.a.a.e.c(appRate.a_5) + 1;
        SharedPreferences.Editor editor = a.a.a.e.a(rateContext);
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }
}

package com.valdator.rdservice;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for classes that have no activity at hand.
 */
public class ValdaTorRDApp extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }
}

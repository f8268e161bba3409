/*
 * Keeps the one Application instance in a static field set in onCreate, so getInstance returns
 * null until the application has been created.
 */
package com.dorronia.feelm.natura;

import android.app.Application;

/**
 * The application. Helpers without a context of their own (DensityUtil, FilterPresets, the
 * preview settings) reach the resources and preferences through getInstance().
 */
public class FeelmApp extends Application {
    private static FeelmApp instance;

    public static FeelmApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

package com.fenlatix.btslyricswallpaper;

import android.app.Application;

/**
 * The application object; getInstance gives code without a Context of its own (providers,
 * static helpers) the application's resources.
 */
public class AndromoApplication extends Application {

    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}

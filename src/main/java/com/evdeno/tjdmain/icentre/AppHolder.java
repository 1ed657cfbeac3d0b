package com.evdeno.tjdmain.icentre;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application, named by the manifest (an app may extend it); the SDK reaches the app
 * through it. It starts no link: the app starts BTManager or DevBt_Mgr itself.
 */
public class AppHolder extends Application {
    /**
     * Null until onCreate runs, so the three getters return null before then;
     * StatusNotifier.broadcast checks for that.
     */
    private static AppHolder instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AppHolder getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }
}

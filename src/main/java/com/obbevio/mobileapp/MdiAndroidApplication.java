/*
 * Keeps a static reference to the running Application for code that has no Context, installs the
 * uncaught-exception handler and loads the bundled settings file into AppConfig at start.
 */
package com.obbevio.mobileapp;

import android.app.Application;

import com.obbevio.plugins.commonplugin.AppConfig;
import com.obbevio.plugins.web.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import net.reddyk.mobileapp.R;

public class MdiAndroidApplication extends Application {

    private static MdiAndroidApplication instance;

    public static MdiAndroidApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppLog.installUncaughtHandler();

        try (InputStream settings = getResources().openRawResource(R.raw.app_config)) {
            AppConfig.getInstance().load(settings);
        } catch (IOException e) {
            // A settings file that cannot be read stops the start instead of leaving the app with
            // an empty configuration.
            throw new UncheckedIOException(e);
        }
    }
}

/*
 * Holds all settings in one Properties object shared through a lazily made singleton. Each load
 * adds keys and overwrites those it repeats, so the host can load the bundled file and then
 * override the URLs. The getters read the properties at call time, so a later load takes effect at
 * once. The FCM sender id and token are kept in fields apart from the properties, so load never
 * touches them.
 */
package com.obbevio.plugins.commonplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's configuration, loaded at start from the settings file res/raw/app_config.properties.
 * A later load replaces the settings that it names.
 */
public class AppConfig {

    private static AppConfig instance;

    private final Properties settings = new Properties();

    private String fcmSenderId;

    private String fcmToken;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public void load(InputStream in) throws IOException {
        // Keys that the stream does not name keep their values, and a key it repeats is
        // overwritten.
        settings.load(in);
    }

    public String getBaseUrl() {
        return settings.getProperty("baseUrl");
    }

    public String getServerUrl() {
        return settings.getProperty("serverUrl");
    }

    public boolean getCookies() {
        // Gives false when the key is missing or holds anything but "true" in any letter case.
        return Boolean.parseBoolean(settings.getProperty("cookies"));
    }

    public String getSubbrand() {
        return settings.getProperty("subbrand");
    }

    public String getChequeUploadUrl() {
        return getServerUrl() + settings.getProperty("chequeUploadPath");
    }

    public String getAppName() {
        return settings.getProperty("appName");
    }

    public boolean isFrenchSupported() {
        return Boolean.parseBoolean(settings.getProperty("frenchSupported"));
    }

    public String getFcmSenderId() {
        return fcmSenderId;
    }

    public void setFcmSenderId(String fcmSenderId) {
        this.fcmSenderId = fcmSenderId;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}

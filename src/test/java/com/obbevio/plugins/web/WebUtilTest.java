/*
 * Covers UrlUtil's string helpers, the language segment that addLangToUrl adds from the default
 * locale and the frenchSupported setting, and AppLog. For AppLog it checks that logging is off and
 * that its uncaught-exception handler, installed twice, passes a crash on to the previous handler
 * once. Global state that the tests change, the default locale and the default uncaught handler,
 * is put back in finally blocks.
 */
package com.obbevio.plugins.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.util.Log;

import com.obbevio.mobileapp.AppTestBase;
import com.obbevio.plugins.commonplugin.AppConfig;

import host.AppHost;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class WebUtilTest extends AppTestBase {

    @Test
    public void urlsAreTrimmedAndExtended() {
        AppConfig config = AppConfig.getInstance();
        // The upload URL is built on the configured base URL, which here points at the server.
        assertEquals(server.getUrl() + "/rest/secure/cheque/upload", UrlUtil.getChequeUploadUrl(config));
        // Everything from "mobileapp/" on is cut off, and the trailing slash before it is kept.
        assertEquals("https://bank.example/", UrlUtil.removeAppFromUrl(config, "https://bank.example/mobileapp/home"));
        // The scheme and host are kept, while the port, path and query are dropped; a string
        // without a scheme gives null.
        assertEquals("https://bank.example", UrlUtil.getBaseUrl("https://bank.example:8443/a/b?c=d"));
        assertNull(UrlUtil.getBaseUrl("bank.example/a"));
        // The first parameter is added after ?, and each later one after &.
        assertEquals("/a?x=1&y=2", UrlUtil.appendQueryParam(UrlUtil.appendQueryParam("/a", "x", "1"), "y", "2"));
        assertEquals("bank.example/a", UrlUtil.stripProtocol("https://bank.example/a"));
        // A URL without a scheme comes back unchanged.
        assertEquals("bank.example/a", UrlUtil.stripProtocol("bank.example/a"));
    }

    @Test
    public void theLanguageIsFrenchOnlyWhenSupportedAndTheLocaleIsFrench() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally for the
        // tests that follow.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.CANADA_FRENCH);
            // With a French locale and French supported, /lang/fr goes right after the host; the
            // relative "/home" below is left unchanged.
            assertEquals("https://bank.example/lang/fr/home", UrlUtil.addLangToUrl(AppConfig.getInstance(), "https://bank.example/home"));
            assertEquals("/home", UrlUtil.addLangToUrl(AppConfig.getInstance(), "/home"));
            AppHost.configure("frenchSupported=false");
            // With French unsupported, the language is en even under a French locale, and /lang/en
            // is added to a URL that has no path.
            assertEquals("http://bank.example/lang/en", UrlUtil.addLangToUrl(AppConfig.getInstance(), "http://bank.example"));
            AppHost.configure("frenchSupported=true");
            Locale.setDefault(Locale.CANADA);
            // An English locale also gives en, even with French supported.
            assertEquals("http://bank.example/lang/en", UrlUtil.addLangToUrl(AppConfig.getInstance(), "http://bank.example"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void loggingIsOffAndTheUncaughtHandlerIsInstalledOnceAndHandsOn() throws Exception {
        // ASSERT and ERROR are the highest log levels, so none are loggable.
        assertFalse(AppLog.isLoggable(Log.ASSERT));
        assertFalse(AppLog.isLoggable(Log.ERROR));

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The private static field that holds the previous handler is read and cleared through
        // reflection, so the install runs from a known start and can be undone.
        Field previous = AppLog.class.getDeclaredField("defaultHandler");
        previous.setAccessible(true);
        Object savedPrevious = previous.get(null);
        List<Throwable> handedOn = new ArrayList<>();
        try {
            previous.set(null, null);
            // This recording handler is the one AppLog should find and pass errors on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
            AppLog.installUncaughtHandler();
            AppLog.installUncaughtHandler();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            // The crash appears exactly once after two installs, so the second install did not
            // make the handler pass errors on twice or to itself.
            assertEquals(List.of(crash), handedOn);
        } finally {
            // Both the field and the JVM default handler are restored, so later tests see them as
            // they were.
            previous.set(null, savedPrevious);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}

/*
 * Sends HTTP GET requests and a multipart POST through HttpURLConnection while attaching the
 * cookies held by the WebView CookieManager, so native requests share the WebView's session with
 * the configured server. getCookies flushes the cookie store through syncCookies and then reads
 * the cookies for the server's base URL; each request method calls it just before connecting.
 * openConnection builds every connection and sets the user agent, and readResponse turns the reply
 * into a String. fetchServerCookieCheck additionally returns null unless the store holds a
 * non-empty 'server' cookie after the response has been read. isNetworkAvailable is a separate
 * check that callers are expected to make first.
 */
package com.obbevio.plugins.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;

import com.obbevio.plugins.commonplugin.AppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Get/post data to a URL using native code calls, sharing cookies with the webview cookie store.
 */
public class CookieHttp {

    public static String lastCookie = "";

    /**
     * @return the cookie string(s) for the base url of the configured server
     */
    public static String getCookies() {
        // Flushing first means cookies set by the WebView just before this call are included in
        // what is read.
        syncCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String endpoint = UrlUtil.getBaseUrl(AppConfig.getInstance().getServerUrl());
        final String cookieString = cookieManager.getCookie(endpoint);
        // Logs only whether a cookie string exists, never its value.
        AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                "Cookie string: " + (cookieString == null ? "null" : "(hidden)"));
        return cookieString;
    }

    private static final String TAG = "CookieHttp";

    /**
     * @return the cookie string(s) for the specified domain
     */
    public static String getCookie(String domain) {
        syncCookies();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        return cookieManager.getCookie(domain);
    }

    /**
     * Clear session cookies only, or all cookies.
     */
    public static void clearCookies(boolean sessionOnly) {

        // On API 21 and up, removal is asynchronous and reports through the callback; on older
        // APIs it runs inline and the check follows at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            AppLog.debugTagged(TAG, "clearCookies for API >=" + Build.VERSION_CODES.LOLLIPOP);

            // The callback only reads the cookies back for a debug line; it does not affect what
            // clearCookies returns.
            ValueCallback<Boolean> cb = new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    onCookiesCleared(value);
                }

                public void onCookiesCleared(Boolean value) {
                    String cookie = CookieHttp.getCookies();
                    AppLog.debugTagged(TAG,
                            "The cookie after clean cookie is: " + (cookie == null ? "null" : "(hidden)"));

                }
            };

            if (sessionOnly) {
                CookieManager.getInstance().removeSessionCookies(cb);
            } else {
                CookieManager.getInstance().removeAllCookies(cb);
            }

            // clearCookies returns after a fixed 300 ms pause, whether or not the callback has run
            // by then.
            SystemClock.sleep(300);

        } else { // For API < 21

            AppLog.debugTagged(TAG, "clearCookies for API <" + Build.VERSION_CODES.LOLLIPOP);

            CookieManager cookieManager = CookieManager.getInstance();

            if (sessionOnly) {
                cookieManager.removeSessionCookie();
            } else {
                cookieManager.removeAllCookie();
            }
            String cookie = CookieHttp.getCookies();
            AppLog.debugTagged(TAG, "The cookie after clean cookie is: " + (cookie == null ? "null" : "(hidden)"));

        }

    }

    /**
     * Fetch a page and check that the 'server' cookie has been assigned.
     *
     * Note: assume the caller has already done network availability/status checks via #isNetworkAvailable(Context)
     *
     * @param url the url of the page to fetch
     * @param headers http headers to add to the connection
     * @return contents of the page. Null if the request fails or no 'server' cookie is set.
     */
    public static String fetchServerCookieCheck(final String url, final Map<String, String> headers,
                                                final boolean trace ) {
        AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                "********** Checking if cookie 'server' has been assigned **********************");

        HttpURLConnection urlConnection = null;
        String result = null;
        try {
            urlConnection = openConnection(url);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            // Caller headers go in first, so the Connection, Cache-Control and Cookie values set
            // afterwards replace any caller header of the same name.
            if (null != headers && !headers.isEmpty()) {
              for (Map.Entry<String, String> entry : headers.entrySet()) {
                 urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
              }
            }
            urlConnection.setRequestProperty("Connection", "keep-alive");

            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            final String cookie = getCookies();
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    "Going to set cookie: -- " + (cookie == null ? "null" : "(hidden)"));
            // Sends the WebView cookies for the server's base URL, not for the host in url, so a
            // url on another host still carries the server's cookies.
            urlConnection.setRequestProperty("Cookie", cookie);

            // Must run before connect(): HttpURLConnection refuses to hand out request properties
            // once connected.
            logRequestProperties(urlConnection);
            urlConnection.connect();
            // getResponseCode sends the request if it hasn't been sent; only 200 passes, so 201 or
            // 204 also gives null.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                String errMsg =
                        "Failed : HTTP error code : " + urlConnection.getResponseCode();
                AppLog.errorTagged(CookieHttp.class.getSimpleName(), errMsg);
                return null;
            }
            // The body is read before the cookie check, and thrown away if the check fails.
            result = readResponse(urlConnection);

            logResponseHeaders(urlConnection);
            // Reads the 'server' cookie from the WebView store, not from this response's
            // Set-Cookie headers; getCookieValue calls getCookies again, so the store is flushed a
            // second time here.
            String serverId = getCookieValue("server");
            AppLog.debug("The server ID cookie is: " + serverId);
            // A missing or empty 'server' cookie makes the method return null even after a 200
            // response with a body.
            if (null == serverId || serverId.isEmpty()) {
                // No server id cookie yet, skip any request to server to avoid invalid server id be assigned.
                // Defer it to serverWebview() to be assigned.
                AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                        "********** No Server ID cookie yet, skip any request to server to avoid invalid server id be assigned. " +
                        "Defer it to serverWebview to be assigned.**********************");
                return null;
            }
        } catch (MalformedURLException malformedURLException) {
            AppLog.error(CookieHttp.class.getSimpleName(), malformedURLException);
            return null;
        } catch (IOException ex) {
            AppLog.error(CookieHttp.class.getSimpleName(), ex);
            return null;
        } finally {
            // Runs on every exit, including the early null returns, so the connection is always
            // released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }


    /**
     * Fetch a page, sending the current cookies.
     *
     * Note: assume the caller has already done network availability/status checks via #isNetworkAvailable(Context)
     *
     * @param url the url of the page to fetch
     * @param headers http headers to add to the connection
     * @param trace not used
     * @return contents of the page. Null if request fails.
     */
    public static String fetchWithCookies(final String url, final Map<String, String> headers,
                                                final boolean trace ) {
        // Same request as fetchServerCookieCheck, but any 200 response body is returned without
        // looking at the 'server' cookie or logging response headers.
        AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                "********** Checking if cookie 'server' has been assigned **********************");

        HttpURLConnection urlConnection = null;
        String result = null;
        try {
            urlConnection = openConnection(url);
            urlConnection.setRequestMethod("GET");
            urlConnection.setUseCaches(false);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);
            if (null != headers && !headers.isEmpty()) {
              for (Map.Entry<String, String> entry : headers.entrySet()) {
                urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
              }
            }
            urlConnection.setRequestProperty("Connection", "keep-alive");

            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            final String cookie = getCookies();
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    "Going to set cookie: -- " + (cookie == null ? "null" : "(hidden)"));
            urlConnection.setRequestProperty("Cookie", cookie);

            logRequestProperties(urlConnection);
            urlConnection.connect();
            // Anything but 200 returns null; a reachable server with an error page gives no body
            // to the caller.
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {

                String errMsg =
                        "Failed : HTTP error code : " + urlConnection.getResponseCode();
                AppLog.errorTagged(CookieHttp.class.getSimpleName(), errMsg);
                return null;
            }
            result = readResponse(urlConnection);

        } catch (MalformedURLException malformedURLException) {
            AppLog.error(CookieHttp.class.getSimpleName(), malformedURLException);
            return null;
        } catch (IOException ex) {
            AppLog.error(CookieHttp.class.getSimpleName(), ex);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    public static void setCookie(String url, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is switched on before writing, so the cookie is not skipped when the
        // WebView had acceptance off.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, cookie);
    }

    /**
     * Flush the webview cookies to persistent storage.
     */
    public static void syncCookies() {
        // getCookies and getCookie both call this, so every cookie read pays for a flush first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    "Sync cookie for API >= " + Build.VERSION_CODES.LOLLIPOP);
            CookieManager.getInstance().flush();
        } else {
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    "Sync cookie for API < " + Build.VERSION_CODES.LOLLIPOP);
            CookieSyncManager.getInstance().sync();
            // Blocks the calling thread: on older APIs fetchServerCookieCheck reads cookies twice,
            // so it spends at least 1 s sleeping here.
            SystemClock.sleep(500);
        }
    }

    /**
     * For log only. Used for local debug only.
    */
    public static void logRequestProperties(final HttpURLConnection conn) {
        // Each header's values are joined with "; ", so a header with values "a" and "b" is logged
        // as "a; b; ".
        for (Map.Entry<String, List<String>> entry : conn.getRequestProperties().entrySet()) {
            String values = "";
            for (String headerValue : entry.getValue()) {
                values = values +headerValue +"; ";
            }
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    " Request Property -- " + entry.getKey() + ": " + values);
        }
    }

    /**
     * For test log only. Used for local debug only.
     */
    public static void logResponseHeaders(final HttpURLConnection conn) {
        // getHeaderFields reports the status line under a null key, which is why the key is
        // checked for null before comparing.
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            String values = "";
            for (String headerValue : entry.getValue()) {
                values = values +headerValue +"; ";
            }
            AppLog.debugTagged(CookieHttp.class.getSimpleName(),
                    " Header -- " + entry.getKey() + ": " + values);
            // Flags a Set-Cookie header carrying "server=" on a native request, since the 'server'
            // cookie is expected to be assigned through the WebView.
            if (entry.getKey() != null &&
                    entry.getKey().equalsIgnoreCase("Set-Cookie") &&  values != null &&
                    values.indexOf("server=") >= 0) {
                AppLog.errorTagged(CookieHttp.class.getSimpleName(),
                        "MDI Server should not set the 'server' for native connection.");

            }
        }
    }

    // Whether there is an active network with internet capability
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // From Android Q the active network's capabilities are checked; getNetworkCapabilities
        // gives null when there is no active network, which falls through to false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        } else {
            // deprecated in API 29
            NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
            // On older releases only the connected state of the active network counts; no active
            // network gives false.
            return netInfo != null && netInfo.isConnected();
        }
        return false;
    }

    public static HttpURLConnection openConnection(final String remoteUrl)
            throws IOException {
        // A malformed url throws MalformedURLException, an IOException subclass, which every
        // caller catches separately.
        URL url = new URL(remoteUrl);

        // The url must be http or https, because the connection is cast to HttpURLConnection.
        HttpURLConnection urlConnection = (HttpURLConnection) url
                .openConnection();

        // Appends " mobileapp" to the platform's http.agent value; if that property is unset the
        // header starts with "null".
        urlConnection.setRequestProperty("User-agent", System.getProperty("http.agent") + " mobileapp");

        return urlConnection;
    }

    /**
     * Returns null when there are no cookies or no segment matches. Matching is by substring, and
     * the last matching segment wins. Example: "a=1; server=abc" gives the segments "a=1" and "
     * server=abc", and the result is "abc". A segment "server=" gives "".
     */
    public static String getCookieValue(final String name) {
        String cookie = getCookies();
        if (null == cookie) {
            return null;
        }
        String ret = null;
        final String[] values = cookie.split("[;]");
        for (String v : values) {
            // The name is matched anywhere in the segment, so "a=server" also matches and gives
            // "server".
            if (v.contains(name)) {
                String[] value = v.split("[=]", -1);
                // Only the part between the first and second '=' is kept: the segment "x=a=b"
                // gives "a".
                ret = value[1];
            }
        }
        return ret;
    }

    /**
     * Helper method to read a response from an HttpURLConnection into a simple String.
     *
     * @param urlConnection The HttpURLConnection to read from.
     * @return A String containing the response, or null if there was an error.
     */
    public static String readResponse(final HttpURLConnection urlConnection) {
        String respStr = null;
        BufferedReader responseStreamReader = null;

        try {
            final BufferedInputStream is;
            // A 2xx status reads the normal stream; anything else reads the error stream, so error
            // pages are returned as text too.
            if (urlConnection.getResponseCode() / 100 == 2) {
                is = new BufferedInputStream(urlConnection.getInputStream());
            } else {
                is = new BufferedInputStream(urlConnection.getErrorStream());
            }
            responseStreamReader =
                    new BufferedReader(new InputStreamReader(is));
            final StringBuilder stringBuilder = new StringBuilder();
            String line;
            // readLine strips line endings and each line gets "\n" back, so "a\r\nb" becomes
            // "a\nb\n" and an empty body gives "".
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }
            respStr = stringBuilder.toString();
        } catch (IOException ex) {
            AppLog.error(CookieHttp.class.getSimpleName(), ex);
        } finally {
            if (responseStreamReader != null) {
                try {
                    responseStreamReader.close();
                } catch (IOException ex) {
                    AppLog.error("Failed to close response input stream.");
                    AppLog.error(CookieHttp.class.getSimpleName(), ex);
                }
            }
        }

        // Null only when reading failed with an IOException; a 2xx or error response with no body
        // still gives "".
        return respStr;
    }

    /**
     * Uploads an image as a multipart/form-data POST request.
     *
     * @param urlStr url to upload data to
     * @param data data for upload
     * @return string containing server response or null if upload failed
     */
    public static String uploadImage(final String urlStr, final byte[] data,
            final String partName, final String fileName, final boolean trace) {

        AppLog.debugTagged(CookieHttp.class.getSimpleName(), "Inside uploadData1.");

        HttpURLConnection urlConnection = null;
        DataOutputStream outputStream = null;
        String response = null;

        final String twoHyphens = "--";
        // The boundary must not appear inside data, since it marks the end of the single part.
        final String boundary = "******************";
        final String lineEnd = "\r\n";

        try {
            urlConnection = openConnection(urlStr);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // A chunk length of 0 selects the default chunk size and streams the body without a
            // Content-Length, so the data size needn't be set in advance.
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            // Cookie
            final String cookie = getCookies();
            urlConnection.setRequestProperty("Cookie", cookie);
            urlConnection.setRequestProperty("Accept-Encoding", "identity");
            // The boundary in this header must match the one written in the body, or the server
            // cannot split the parts.
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            outputStream = new DataOutputStream(new BufferedOutputStream(urlConnection.getOutputStream()));

            // Upload POST Data
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // writeBytes keeps only the low byte of each char, so partName and fileName should be
            // ASCII or Latin-1.
            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + partName +
                    "\"; filename=\"" + fileName + "\"\r\n");
            // The part is always labelled image/jpeg, whatever the bytes in data are.
            outputStream.writeBytes("Content-Type: image/jpeg;" + lineEnd);
            outputStream.writeBytes(lineEnd);

            outputStream.flush();
            // The raw image bytes go between the part headers' blank line and the closing
            // "\r\n--boundary--\r\n".
            outputStream.write(data);
            outputStream.flush();

            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();

            // Reading the response completes the request; unlike the fetch methods, a non-2xx
            // reply is returned as its error body rather than null.
            response = readResponse(urlConnection);
        } catch (MalformedURLException malformedURLException) {
            AppLog.error(CookieHttp.class.getSimpleName(), malformedURLException);
        } catch (IOException ex) {
            AppLog.error(CookieHttp.class.getSimpleName(), ex);
        } finally {
            // The output stream is closed only after the response has been read, then the
            // connection is released.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                AppLog.error("Failed to close output stream.");
                AppLog.error(CookieHttp.class.getSimpleName(), ex);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return response;
    }


}

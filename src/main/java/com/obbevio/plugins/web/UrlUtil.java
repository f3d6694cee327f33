package com.obbevio.plugins.web;

import com.obbevio.plugins.commonplugin.AppConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlUtil
{
    /**
     * Get the complete url to upload the cheque images.
     */
  public static String getChequeUploadUrl(AppConfig config)
  {
      String chequeUploadUrl = config.getChequeUploadUrl();
      AppLog.debugTagged(UrlUtil.class.getSimpleName(), "Cheque upload url is :" + chequeUploadUrl);
     return chequeUploadUrl;
  }

  public static String removeAppFromUrl( AppConfig config, String url){
    String app = config.getAppName();
    AppLog.debugTagged("UrlUtil","removing app from url: " + url);
    // N.B. this may not always work since your app name could match somewhere in the url
    int appIndex = url.indexOf(app);
    AppLog.debugTagged("UrlUtil","url index: " + appIndex);
      if( appIndex > -1 ){
          url = url.substring(0, appIndex);
      }
      return url;
    }
    /**
     * Get the protocol and host part of a url, or null if it cannot be parsed.
     */
    public static String getBaseUrl(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            AppLog.debugWithThrowable(UrlUtil.class.getSimpleName(), "Error in parsing the cu base url.", e);
            return null;
        }

        return u.getProtocol() + "://" + u.getHost();
    }

    // This is a utility to construct query or path params to the url string.
    public static String appendQueryParam( String url, String var, String value) {
      String querystring = "?";
      if (url.contains("?")) {
        querystring = "&";
      }
      // var and value are appended exactly as given, so callers must encode them. For example,
      // "a?x=1" plus y=2 gives "a?x=1&y=2".
      querystring += var + "=" + value;
      return url + querystring;
    }

    /* Insert the language code ("en" or "fr") after the host of the URL. */
    public static String addLangToUrl(AppConfig config, String url )
    {
        String lang = "en";
        // French is used only when the config supports it and the default locale's language is
        // "fr"; every other case gets "en".
        if (config.isFrenchSupported() && "fr".equals(Locale.getDefault().getLanguage())) {
            lang = "fr";
        }

        Pattern regex=Pattern.compile("(https?://[^/]+)(.*)");
        Matcher regexMatcher=regex.matcher(url);

        if( regexMatcher.matches() )
        {
            return regexMatcher.group(1) +"/lang/"+lang+regexMatcher.group(2);
        }else{
          AppLog.errorTagged("UrlUtil","addLangToUrl: not in a complete URL format. failed. Likey there was not base url defined.");
          return url;
        }
    }

  /**
   * Utility method to handle possible variants in a URL input
   * @param url may start with HTTP or HTTPS
   */
  public static String stripProtocol(String url) {
    int index = url.indexOf("://");
    if (index > -1) {
      url = url.substring(index + 3, url.length());
    }
    return url;
  }

}

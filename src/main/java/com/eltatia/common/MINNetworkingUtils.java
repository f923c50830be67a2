/*
 * Switches a WebView's user-agent string to the literal "Desktop" and back. The first non-blank
 * original is saved in a static field shared across all WebViews and is never overwritten, and
 * stopSpoofingUserAgent restores it or does nothing if nothing was saved.
 */
package com.eltatia.common;

import android.webkit.WebView;

public class MINNetworkingUtils
{
    public static String defaultUserAgentString;


    public static void startSpoofingUserAgent(WebView webview)
    {
        // Only grab defaultUserAgentString the first time we get called
        if (StringUtils.isNullOrBlank(defaultUserAgentString))
        {
            defaultUserAgentString = webview.getSettings().getUserAgentString();
        }

        webview.getSettings().setUserAgentString("Desktop");
    }


    public static void stopSpoofingUserAgent(WebView webview)
    {
        if (!StringUtils.isNullOrBlank(defaultUserAgentString))
        {
            webview.getSettings().setUserAgentString(defaultUserAgentString);
        }
    }
} // end class

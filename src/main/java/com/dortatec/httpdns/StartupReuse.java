package com.dortatec.httpdns;

import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import org.json.JSONArray;

/**
 * Reopens the last confirmed remote site at start, confirms each allowed page that finishes
 * loading, and keeps this start's events as [kind, url, time] for the diagnostics page.
 */
final class StartupReuse {
    private final Bridge bridge;
    private final SharedPreferences prefs;
    private final Runnable onChange;
    private final JSONArray events = new JSONArray();
    private final WebViewListener listener = new WebViewListener() {
        @Override public void onPageLoaded(WebView webView) {
            confirm(webView.getUrl());
        }
    };

    StartupReuse(Bridge bridge, SharedPreferences prefs, Runnable onChange) {
        this.bridge = bridge;
        this.prefs = prefs;
        this.onChange = onChange;
        bridge.addWebViewListener(listener);
        String base = prefs.getString("confirmedBase", null);
        if (UnifiedWebState.isAllowedUrl(base)) {
            bridge.getWebView().loadUrl(base);
            record("reuse", base);
        }
    }

    private void confirm(String url) {
        if (!UnifiedWebState.isAllowedUrl(url)) return;
        Uri uri = Uri.parse(url);
        prefs.edit().putString("confirmedBase", uri.getScheme() + "://" + uri.getEncodedAuthority()).apply();
        record("confirmed", url);
    }

    private void record(String kind, String url) {
        events.put(new JSONArray().put(kind).put(url).put(System.currentTimeMillis()));
        onChange.run();
    }

    /** Only read and written on the UI thread, like the WebView callbacks that add to it. */
    JSONArray events() {
        return events;
    }

    void stop() {
        bridge.removeWebViewListener(listener);
    }
}

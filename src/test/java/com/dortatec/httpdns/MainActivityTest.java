package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheStartPageAndRecordsNavigations() throws Exception {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("The shell shows " + shadowOf(webView).getLastLoadedUrl());
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        for (int index = 0; index < 6; index++) {
            activity.diagnostics.expectNavigation("ds-k2x-" + index);
            client.onPageStarted(webView, "https://app.example/", null);
        }
        JSONArray records = new JSONArray(activity.getSharedPreferences("bss-startup", 0).getString("navigation", "[]"));
        assertEquals(5, records.length());
        assertEquals("ds-k2x-5", records.getJSONArray(4).getString(0));
        controller.destroy();
    }
}

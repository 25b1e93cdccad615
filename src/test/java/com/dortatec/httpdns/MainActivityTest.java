/*
 * Builds MainActivity under Robolectric with a fake WebView package. It checks the start-page
 * load, the injected bridge script, the navigation records, reuse of the confirmed site on a later
 * start, the diagnostics dialog and its domain-test chooser. Assertions read the "bss-startup"
 * preferences, where the app's confirmedBase, navigation and dnsTestHost values are found. Page
 * loads that Robolectric never completes are simulated by calling the bridge's listeners through
 * reflection.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewListener;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences prefs;

    @Before
    public void installWebView() {
        // The same preferences file in which the assertions below find confirmedBase, navigation
        // and dnsTestHost.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bss-startup", Context.MODE_PRIVATE);
        installWebViewPackage();
    }

    /** Capacitor's Bridge reads the WebView package's version, which Robolectric has none of by default. */
    static void installWebViewPackage() {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    @Test
    public void startShowsTheStartPageAndRecordsNavigations() throws Exception {
        // setup() runs the activity through create, start and resume, so onCreate has built the
        // bridge and the diagnostics.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        System.out.println("The shell shows " + shadowOf(webView).getLastLoadedUrl());
        // With no confirmed site stored, the last load is the local start page.
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The injected script contains the bridge's installed-marker name.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__bssRemoteBridgeInstalled"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Neither a malformed id nor a navigation to localhost leaves a "navigation" record, as
        // the null check below shows.
        activity.diagnostics.expectNavigation("not-an-id");
        client.onPageStarted(webView, "https://app.example/", null);
        activity.diagnostics.expectNavigation("ds-k2x-0");
        client.onPageStarted(webView, "https://localhost/", null);
        assertNull(prefs.getString("navigation", null));
        // Six accepted navigations leave five records, the last of which is ds-k2x-5.
        for (int index = 0; index < 6; index++) {
            activity.diagnostics.expectNavigation("ds-k2x-" + index);
            client.onPageStarted(webView, "https://app.example/", null);
        }
        JSONArray records = new JSONArray(prefs.getString("navigation", "[]"));
        assertEquals(5, records.length());
        assertEquals("ds-k2x-5", records.getJSONArray(4).getString(0));
        // Destroying the activity runs onDestroy, which stops the diagnostics.
        controller.destroy();
    }

    @Test
    public void secondStartReusesTheConfirmedSiteAndDiagnosticsShowItsEvents() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        WebView firstView = first.get().getBridge().getWebView();
        // This first load callback sees the local start page, which isAllowedUrl rejects, so
        // nothing is confirmed yet.
        pageLoaded(first.get().getBridge());
        firstView.loadUrl("https://app.example/home?x=1");
        pageLoaded(first.get().getBridge());
        assertEquals("https://app.example", prefs.getString("confirmedBase", null));
        first.destroy();

        // The new activity's startup reuse loads the stored base as soon as it is constructed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("https://app.example", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        activity.diagnostics.show();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("启动诊断", shadowOf(dialog).getTitle().toString());
        WebView viewer = (WebView) shadowOf(dialog).getView();
        // The dialog's own WebView shows the local start page with the startupDiagnostics flag.
        assertEquals("https://localhost/index.html?startupDiagnostics=1", shadowOf(viewer).getLastLoadedUrl());
        // Finishing the viewer's page makes the app evaluate a script that hands it this start's
        // events.
        shadowOf(viewer).getWebViewClient().onPageFinished(viewer, shadowOf(viewer).getLastLoadedUrl());
        String script = shadowOf(viewer).getLastEvaluatedJavascript();
        // The first event is the reuse of the stored base. Its slashes appear escaped because the
        // events pass through the JSON serializer.
        assertTrue(script, script.contains("window.bssStartupEvents=[[\"reuse\",\"https:\\/\\/app.example\""));
    }

    @Test
    public void onlyRemoteHttpsPagesAreAllowed() {
        assertTrue(UnifiedWebState.isAllowedUrl("https://app.example/x"));
        // In order: null, plain http, localhost in any case, a file URL, and an https URL with an
        // empty host.
        for (String url : new String[] {null, "http://app.example/", "https://LOCALHOST/index.html", "file:///a", "https:///x"}) {
            assertFalse(url, UnifiedWebState.isAllowedUrl(url));
        }
    }

    /** What BridgeWebViewClient does once a page has loaded whole (progress 100, which Robolectric never reaches). */
    @SuppressWarnings("unchecked")
    private static void pageLoaded(Bridge bridge) throws Exception {
        // getWebViewListeners is not public, so it is reached through reflection.
        Method listeners = Bridge.class.getDeclaredMethod("getWebViewListeners");
        listeners.setAccessible(true);
        for (WebViewListener listener : (List<WebViewListener>) listeners.invoke(bridge)) {
            // Each listener gets the bridge's WebView, whose current URL is what StartupReuse
            // confirms.
            listener.onPageLoaded(bridge.getWebView());
        }
    }

    @Test
    public void domainTestChooserChecksTheHostAndStartsTheTest() {
        // The chooser is expected to be prefilled from this stored base.
        prefs.edit().putString("confirmedBase", "https://app.example").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The neutral button of the diagnostics dialog opens the domain chooser.
        activity.diagnostics.show();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog chooser = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText input = (EditText) shadowOf(chooser).getView();
        assertEquals("app.example", input.getText().toString());

        // A full URL with a path is refused with an error on the field, and no test starts.
        input.setText("https://app.example/path");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("请输入域名，不含网址路径", input.getError().toString());

        // Case and the trailing space are normalized, so "Api.Example " becomes api.example.
        input.setText("Api.Example ");
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity start is only seen after the main looper has run.
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DnsDiagnosticActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("api.example", started.getStringExtra("host"));
        // The encrypted extra is set to true for this start.
        assertTrue(started.getBooleanExtra("encrypted", false));
        // The chosen host is saved as dnsTestHost.
        assertEquals("api.example", prefs.getString("dnsTestHost", null));
    }
}

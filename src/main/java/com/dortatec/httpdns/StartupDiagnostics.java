/*
 * Records when expected startup navigations begin and shows those records, with StartupReuse
 * events, in a WebView inside a dialog. expectNavigation arms a validated id. pageStarted consumes
 * it on the next allowed URL and appends a timestamped record to the "navigation" preference,
 * keeping the newest five. updateViewer pushes both data sets into the open viewer as globals and
 * fires an event. It runs after the viewer page finishes loading, after each new record, and
 * through the callback handed to StartupReuse. The dialog's neutral button opens a host prompt
 * that launches DnsDiagnosticActivity.
 */
package com.dortatec.httpdns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.getcapacitor.Bridge;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/** Keeps all unified-shell startup diagnostics and diagnosis tools together. */
public final class StartupDiagnostics {
    private final Bridge bridge;
    private final SharedPreferences prefs;
    /**
     * Shares the "bss-startup" preferences and receives updateViewer as its change callback.
     */
    final StartupReuse reuse;
    /**
     * Non-null only while the dialog is showing; the dismiss listener clears it.
     */
    private WebView viewer;
    /**
     * Holds at most one armed id; volatile so a value written on one thread is seen by another
     * that reads it.
     */
    private volatile String pendingStartupId;

    public StartupDiagnostics(Bridge bridge) {
        this.bridge = bridge;
        prefs = bridge.getContext().getSharedPreferences("bss-startup", Context.MODE_PRIVATE);
        reuse = new StartupReuse(bridge, prefs, this::updateViewer);
    }

    public void stop() {
        reuse.stop();
    }

    public void expectNavigation(String startupId) {
        // "ds-abc1-42" is accepted, but "DS-abc-42" or "ds-abc" becomes null, which also clears
        // any id armed earlier.
        pendingStartupId = startupId != null && startupId.matches("ds-[a-z0-9]+-[0-9]+")
                ? startupId : null;
    }

    public void pageStarted(String url) {
        String startupId = pendingStartupId;
        // A page that is not allowed leaves the id armed for a later allowed page.
        if (startupId == null || !UnifiedWebState.isAllowedUrl(url)) return;
        pendingStartupId = null;
        JSONArray records = navigationTimes();
        while (records.length() >= 5) records.remove(0);
        // Each record is a two-element array: [startupId, epoch milliseconds].
        records.put(new JSONArray().put(startupId).put(System.currentTimeMillis()));
        prefs.edit().putString("navigation", records.toString()).apply();
        updateViewer();
    }

    private JSONArray navigationTimes() {
        // Corrupt stored JSON is treated as empty, and the next write overwrites it.
        try { return new JSONArray(prefs.getString("navigation", "[]")); }
        catch (JSONException ignored) { return new JSONArray(); }
    }

    private void updateViewer() {
        WebView current = viewer;
        if (current == null) return;
        // JSONArray.toString yields a JS array literal; reuse.events() is concatenated as-is, so
        // it must also be valid JS.
        current.evaluateJavascript(
                "window.bssNavigationTimes=" + navigationTimes()
                        + ";window.bssStartupEvents=" + reuse.events()
                        + ";window.dispatchEvent(new Event('bss-navigation-times'))",
                null);
    }

    public void show() {
        // Only one viewer at a time, and none for a finishing activity.
        if (viewer != null || bridge.getActivity().isFinishing()) return;
        WebView webView = new WebView(bridge.getActivity());
        viewer = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest req) {
                return bridge.getLocalServer().shouldInterceptRequest(req);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Data is pushed only once the page has loaded, so its listener for
                // 'bss-navigation-times' exists.
                updateViewer();
            }
        });
        AlertDialog dialog = new AlertDialog.Builder(bridge.getActivity()).setTitle("启动诊断")
                .setView(webView).setPositiveButton("关闭", null)
                .setNeutralButton("域名连接测试", null).create();
        // Clears viewer first so updateViewer stops targeting it, then detaches and destroys the
        // WebView.
        dialog.setOnDismissListener(d -> {
            viewer = null;
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
            webView.destroy();
        });
        dialog.show();
        // AlertDialog buttons exist only after show(); a direct listener also keeps the dialog
        // open, unlike the builder's default.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(v -> chooseDnsTest());
        webView.loadUrl("https://localhost/index.html?startupDiagnostics=1");
    }

    private void chooseDnsTest() {
        EditText input = new EditText(bridge.getActivity());
        input.setSingleLine(true);
        input.setHint("业务域名，例如 app.example");
        // Default host comes from the stored "confirmedBase" URL; getHost may return null.
        String defaultHost = Uri.parse(prefs.getString("confirmedBase", "")).getHost();
        String currentUrl = bridge.getWebView().getUrl();
        // An allowed current page URL takes precedence over the stored base.
        if (currentUrl != null && UnifiedWebState.isAllowedUrl(currentUrl)) {
            defaultHost = Uri.parse(currentUrl).getHost();
        }
        // The last tested host, if stored, overrides both defaults.
        input.setText(prefs.getString("dnsTestHost", defaultHost != null ? defaultHost : ""));
        AlertDialog chooser = new AlertDialog.Builder(bridge.getActivity())
                .setTitle("域名连接测试").setView(input)
                .setPositiveButton("加密解析", null)
                .setNeutralButton("系统解析", null)
                .setNegativeButton("取消", null).create();
        chooser.show();
        // Listeners are attached after show() so invalid input keeps the dialog open; the positive
        // button means encrypted resolution and the neutral button means system resolution.
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL}) {
            chooser.getButton(which).setOnClickListener(v -> {
                String host = input.getText().toString().trim().toLowerCase(Locale.ROOT);
                if (!DnsDiagnosticActivity.validHost(host)) {
                    input.setError("请输入域名，不含网址路径"); return;
                }
                // The host is saved only after it validates, then prefills the next prompt.
                prefs.edit().putString("dnsTestHost", host).apply();
                chooser.dismiss();
                bridge.getActivity().startActivity(new Intent(bridge.getActivity(),
                        DnsDiagnosticActivity.class).putExtra("host", host)
                        .putExtra("encrypted", which == DialogInterface.BUTTON_POSITIVE));
            });
        }
    }
}

/*
 * Runs a one-off check of whether a domain's HTTPS site loads when its name is resolved either by
 * the system resolver or by DiagnosticDns.lookup, and shows the progress as lines of text.
 * onCreate checks the Android version and the WebView proxy features, validates the host extra,
 * and resolves the host on a background thread. It then builds a DiagnosticTunnel to the resolved
 * addresses on port 443. Through a process-wide WebView proxy override, only requests for that
 * host are sent to the tunnel's local port. WebViewClient callbacks and polls of the page's
 * resource timings report what the browser saw. onDestroy tears everything down and ends the
 * process.
 */
package com.dortatec.httpdns;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public final class DnsDiagnosticActivity extends Activity {
    /**
     * Static, so it lasts for the whole process: WebView.setDataDirectorySuffix may only be called
     * once, and only before the first WebView in the process is created.
     */
    private static boolean initialized;
    /**
     * Insertion-ordered and duplicate-free, so a message repeated by a retry or a later poll shows
     * only once, in the order it was first seen.
     */
    private final Set<String> lines = new LinkedHashSet<>();
    private WebView page;
    private DiagnosticTunnel tunnel;
    private TextView result;
    private String host;
    /**
     * Set by onPageCommitVisible and read by the 15-second check after the load starts.
     */
    private boolean committed;
    /**
     * Set first in onDestroy and checked by every deferred callback, so callbacks that arrive late
     * do nothing to a destroyed activity.
     */
    private volatile boolean finished;

    /**
     * Callable from any thread, because the work is posted to the UI thread, which is the only
     * thread that touches lines and result; the message is dropped once the activity is finished,
     * once 100 lines exist, or if it is a duplicate.
     */
    private void report(String message) {
        runOnUiThread(() -> {
            if (finished || lines.size() >= 100 || !lines.add(message)) return;
            result.setText(String.join("\n", lines));
        });
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button close = new Button(this);
        close.setText("返回启动诊断");
        close.setOnClickListener(view -> finish());
        root.addView(close);
        result = new TextView(this);
        result.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(result);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // setDataDirectorySuffix needs API 28, so older systems stop here with only the message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            report("独立网页诊断需要 Android 9 或以上版本");
            return;
        }
        if (!initialized) {
            WebView.setDataDirectorySuffix("bss-dns-diagnostic");
            initialized = true;
        }
        // The proxy rule uses reverse bypass, so both features must be present before anything is
        // set up.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE_REVERSE_BYPASS)
            || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            report("当前 Android 系统 WebView 不支持此测试，请更新后重试");
            return;
        }
        host = getIntent().getStringExtra("host");
        boolean encrypted = getIntent().getBooleanExtra("encrypted", false);
        if (!validHost(host)) {
            report("请输入完整业务域名");
            return;
        }
        report((encrypted ? "加密解析" : "手机系统解析") + " · " + host);
        page = new WebView(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.getSettings().setDomStorageEnabled(true);
        // The diagnostic page gets no access to local files or content providers.
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        // With the cache ignored, a cached copy cannot stand in for a load through the tunnel.
        page.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the connection instead of proceeding, so a certificate that
                // does not match the host is reported rather than shown.
                handler.cancel();
                report("证书校验失败 · " + Uri.parse(error.getUrl()).getHost());
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) report("主页面加载失败 · " + error.getErrorCode() + " " + error.getDescription());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) report("主页面 HTTP 状态 " + response.getStatusCode());
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                committed = true;
                report("浏览器已显示文档 · " + Uri.parse(url).getHost() + "（请核对下方页面）");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The resource timings are read three times, at 0, 2 and 7 seconds after the load
                // ends, to catch API calls the page makes later; report drops the duplicate lines
                // this produces.
                int[] delays = new int[] {0, 2000, 7000};
                for (int delay : delays) view.postDelayed(() -> {
                    // Skipped when the finished page is on a different host, for example after a
                    // redirect.
                    if (finished || !host.equalsIgnoreCase(Uri.parse(url).getHost())) return;
                    // Collects the distinct responseStatus values of same-origin resources whose
                    // path starts with /api/, using 0 where no status is exposed.
                    view.evaluateJavascript("JSON.stringify([...new Set(performance.getEntriesByType('resource').filter(r=>{let u=new URL(r.name);return u.origin===location.origin&&u.pathname.startsWith('/api/')}).map(r=>Number(r.responseStatus)||0))])", raw -> {
                        try {
                            // evaluateJavascript passes back the result JSON-encoded, so the
                            // stringified array arrives as a JSON string literal that must be
                            // unwrapped before it is parsed as an array; any other value is
                            // ignored.
                            Object value = new JSONTokener(raw).nextValue();
                            if (!(value instanceof String)) return;
                            JSONArray statuses = new JSONArray((String) value);
                            for (int index = 0; index < statuses.length(); index++) {
                                int status = statuses.getInt(index);
                                report(status == 0 ? "观察到同域接口请求，状态不可见" : "同域接口 HTTP 状态 " + status);
                            }
                            // Only the 7-second poll reports that no API request was seen, so the
                            // two earlier, empty polls stay silent.
                            if (statuses.length() == 0 && delay == 7000) report("尚未观察到同域 /api/ 接口请求");
                        } catch (JSONException ignored) {
                        }
                    });
                }, delay);
            }
        });
        root.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        // Name resolution and tunnel setup are blocking network work, so they run off the UI
        // thread; any exception becomes a single failure line.
        new Thread(() -> {
            try {
                InetAddress[] resolved;
                if (encrypted) resolved = DiagnosticDns.lookup(host, this::report);
                else resolved = InetAddress.getAllByName(host);
                String[] addresses = new String[resolved.length];
                InetSocketAddress[] endpoints = new InetSocketAddress[resolved.length];
                for (int index = 0; index < resolved.length; index++) {
                    addresses[index] = resolved[index].getHostAddress();
                    endpoints[index] = new InetSocketAddress(resolved[index], 443);
                }
                report("查询结果 · " + String.join("、", addresses));
                DiagnosticTunnel proxyTunnel = new DiagnosticTunnel(host, endpoints, this::report);
                runOnUiThread(() -> {
                    // If the activity closed while resolving, the new tunnel is closed here,
                    // because onDestroy has already run and will never see it.
                    if (finished) {
                        proxyTunnel.close();
                        return;
                    }
                    tunnel = proxyTunnel;
                    ProxyConfig proxy = new ProxyConfig.Builder()
                        .addProxyRule("127.0.0.1:" + proxyTunnel.port())
                        .addBypassRule(host)
                        .setReverseBypassEnabled(true)
                        .build();
                    ProxyController.getInstance().setProxyOverride(proxy, this::runOnUiThread, () -> {
                        if (finished) return;
                        // The page is loaded only in the callback, after the override is in force;
                        // loading earlier could let the request skip the tunnel.
                        page.loadUrl("https://" + host + "/");
                        page.postDelayed(() -> {
                            if (!finished && !committed) report("15 秒内未见主页面");
                        }, 15_000);
                    });
                });
            } catch (Exception exception) {
                report("测试失败 · " + exception.getMessage());
            }
        }, "bss-dns-diagnostic").start();
    }

    static boolean validHost(String value) {
        return value != null
            && value.length() <= 253
            && value.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}");
    }

    @Override
    public void onDestroy() {
        // Set before teardown so pending posted callbacks and the proxy callback stop.
        finished = true;
        if (tunnel != null) tunnel.close();
        if (page != null) {
            page.stopLoading();
            ((ViewGroup) page.getParent()).removeView(page);
            page.destroy();
        }
        super.onDestroy();
        // The WebView proxy override applies to the whole process, so the process is ended.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}

/*
 * Builds one JavaScript string that loads Capacitor's native bridge code and defines promise stubs
 * for a fixed set of plugins, then puts it into a Bridge's WebView so pages from origins other
 * than the local app origin can reach native plugins. installDocumentStartScript registers the
 * string with the androidx document-start API, and falls back to injectNow when that API is
 * unsupported or throws. injectNow evaluates the string once in the page loaded at that moment.
 * Both paths get the string from getBridgeScript, which keeps it in static fields keyed by the
 * bridge's local URL. Inside the page, a window flag makes a second run a no-op.
 */
package com.dortatec.httpdns;

import android.util.Log;
import android.webkit.WebView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSExport;

import java.util.Collections;
import java.util.Set;

import org.json.JSONObject;

/** Installs Capacitor's native bridge on remote HTTPS WebViews. */
public final class RemoteCapacitorBridge {
    private static final String TAG = "RemoteCapBridge";
    /**
     * The single "*" entry registers the script for every origin; the script's own origin check is
     * what skips the local app origin.
     */
    private static final Set<String> DOCUMENT_START_ORIGINS = Collections.singleton("*");

    /**
     * Static, so one cached script is shared by every Bridge in the process; it is rebuilt only
     * when a caller's local URL differs from cachedLocalOrigin.
     */
    private static String cachedScript;
    private static String cachedLocalOrigin;

    private RemoteCapacitorBridge() {}

    public static void installDocumentStartScript(Bridge bridge) {
        // Without a bridge or its WebView there is nothing to install into, so this returns
        // silently.
        if (bridge == null || bridge.getWebView() == null) return;
        WebView webView = bridge.getWebView();
        String script = getBridgeScript(bridge);

        // injectNow only affects the document loaded right now, so later navigations get no script
        // from this path unless injectNow is called again.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Log.w(TAG, "Document-start script is not supported; using lifecycle fallback");
            injectNow(webView, bridge);
            return;
        }
        try {
            // Runs the script at the start of each new document whose origin matches, before the
            // page's own scripts.
            WebViewCompat.addDocumentStartJavaScript(webView, script, DOCUMENT_START_ORIGINS);
            Log.d(TAG, "Remote Capacitor bridge document-start script installed");
        } catch (Exception error) {
            Log.e(TAG, "Failed to install document-start bridge", error);
            injectNow(webView, bridge);
        }
    }

    /**
     * Uses the same cached string as the document-start path; WebView calls must be made on the
     * thread the WebView belongs to.
     */
    public static void injectNow(WebView webView, Bridge bridge) {
        if (webView == null || bridge == null) return;
        webView.evaluateJavascript(getBridgeScript(bridge), null);
    }

    private static synchronized String getBridgeScript(Bridge bridge) {
        // Cache hit only when the bridge's local URL equals the one the cached string was built
        // for.
        if (cachedScript != null && bridge.getLocalUrl().equals(cachedLocalOrigin)) return cachedScript;
        cachedLocalOrigin = bridge.getLocalUrl();
        // If reading the native bridge JS fails, the empty default is kept: the stubs and the flag
        // are still emitted, and that result is cached like any other.
        String nativeBridge = "";
        try {
            nativeBridge = JSExport.getBridgeJS(bridge.getContext());
        } catch (Exception error) {
            Log.e(TAG, "Unable to read Capacitor native bridge", error);
        }
        // JSONObject.quote turns the local URL into a quoted JS string, so the script returns
        // early on the app's own origin or when the flag is already set. Each stub forwards to
        // cap.nativePromise(plugin, method, options||{}), e.g. Badge.set({count:3}) calls
        // nativePromise('Badge','set',{count:3}) and Badge.clear() passes {}. App.addListener uses
        // cap.addListener instead. upsert replaces a PluginHeaders entry with the same name or
        // appends one, so repeated runs never duplicate headers. The flag is set only after
        // everything else has run.
        cachedScript = "(function(){"
                + "if(location.origin===" + JSONObject.quote(bridge.getLocalUrl())
                + "||window.__bssRemoteBridgeInstalled)return;\n"
                + "window.WEBVIEW_SERVER_URL=window.WEBVIEW_SERVER_URL||'';\n"
                + "window.Capacitor=window.Capacitor||{Plugins:{}};\n"
                + nativeBridge
                + "\n(function(w){\n"
                + "var cap=w.Capacitor=w.Capacitor||{};\n"
                + "var plugins=cap.Plugins=cap.Plugins||{};\n"
                + "plugins.App=plugins.App||{};\n"
                + "plugins.App.getLaunchUrl=function(options){return cap.nativePromise('App','getLaunchUrl',options||{});};\n"
                + "plugins.App.addListener=function(eventName,callback){return cap.addListener('App',eventName,callback);};\n"
                + "plugins.LocalNotifications=plugins.LocalNotifications||{};\n"
                + "plugins.LocalNotifications.checkPermissions=function(options){return cap.nativePromise('LocalNotifications','checkPermissions',options||{});};\n"
                + "plugins.LocalNotifications.requestPermissions=function(options){return cap.nativePromise('LocalNotifications','requestPermissions',options||{});};\n"
                + "plugins.LocalNotifications.schedule=function(options){return cap.nativePromise('LocalNotifications','schedule',options||{});};\n"
                + "plugins.Badge=plugins.Badge||{};\n"
                + "plugins.Badge.get=function(options){return cap.nativePromise('Badge','get',options||{});};\n"
                + "plugins.Badge.set=function(options){return cap.nativePromise('Badge','set',options||{});};\n"
                + "plugins.Badge.increase=function(options){return cap.nativePromise('Badge','increase',options||{});};\n"
                + "plugins.Badge.decrease=function(options){return cap.nativePromise('Badge','decrease',options||{});};\n"
                + "plugins.Badge.clear=function(options){return cap.nativePromise('Badge','clear',options||{});};\n"
                + "plugins.Badge.isSupported=function(options){return cap.nativePromise('Badge','isSupported',options||{});};\n"
                + "plugins.Badge.checkPermissions=function(options){return cap.nativePromise('Badge','checkPermissions',options||{});};\n"
                + "plugins.Badge.requestPermissions=function(options){return cap.nativePromise('Badge','requestPermissions',options||{});};\n"
                + "plugins.NativeFileSave=plugins.NativeFileSave||{};\n"
                + "plugins.NativeFileSave.saveUrl=function(options){return cap.nativePromise('NativeFileSave','saveUrl',options||{});};\n"
                + "plugins.NativeFileSave.saveBase64=function(options){return cap.nativePromise('NativeFileSave','saveBase64',options||{});};\n"
                + "plugins.NativeFileSave.openUri=function(options){return cap.nativePromise('NativeFileSave','openUri',options||{});};\n"
                + "plugins.LoginCredentials=plugins.LoginCredentials||{};\n"
                + "plugins.LoginCredentials.save=function(options){return cap.nativePromise('LoginCredentials','save',options||{});};\n"
                + "plugins.LoginCredentials.load=function(options){return cap.nativePromise('LoginCredentials','load',options||{});};\n"
                + "plugins.LoginCredentials.clear=function(options){return cap.nativePromise('LoginCredentials','clear',options||{});};\n"
                + "plugins.CallKeepAwake=plugins.CallKeepAwake||{};\n"
                + "plugins.CallKeepAwake.start=function(options){return cap.nativePromise('CallKeepAwake','start',options||{});};\n"
                + "plugins.CallKeepAwake.stop=function(options){return cap.nativePromise('CallKeepAwake','stop',options||{});};\n"
                + "plugins.Clipboard=plugins.Clipboard||{};\n"
                + "plugins.Clipboard.write=function(options){return cap.nativePromise('Clipboard','write',options||{});};\n"
                + "plugins.Clipboard.read=function(options){return cap.nativePromise('Clipboard','read',options||{});};\n"
                + "var headers=cap.PluginHeaders=cap.PluginHeaders||[];\n"
                + "var upsert=function(header){var i=headers.findIndex(function(item){return item.name===header.name;});if(i>=0){headers[i]=header;}else{headers.push(header);}};\n"
                + "upsert({name:'App',methods:[{name:'getLaunchUrl',rtype:'promise'},{name:'addListener',rtype:'promise'}]});\n"
                + "upsert({name:'LocalNotifications',methods:[{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'},{name:'schedule',rtype:'promise'}]});\n"
                + "upsert({name:'Badge',methods:[{name:'get',rtype:'promise'},{name:'set',rtype:'promise'},{name:'increase',rtype:'promise'},{name:'decrease',rtype:'promise'},{name:'clear',rtype:'promise'},{name:'isSupported',rtype:'promise'},{name:'checkPermissions',rtype:'promise'},{name:'requestPermissions',rtype:'promise'}]});\n"
                + "upsert({name:'NativeFileSave',methods:[{name:'saveUrl',rtype:'promise'},{name:'saveBase64',rtype:'promise'},{name:'openUri',rtype:'promise'}]});\n"
                + "upsert({name:'LoginCredentials',methods:[{name:'save',rtype:'promise'},{name:'load',rtype:'promise'},{name:'clear',rtype:'promise'}]});\n"
                + "upsert({name:'CallKeepAwake',methods:[{name:'start',rtype:'promise'},{name:'stop',rtype:'promise'}]});\n"
                + "upsert({name:'Clipboard',methods:[{name:'write',rtype:'promise'},{name:'read',rtype:'promise'}]});\n"
                + (bridge.getPlugin("ExternalBrowser") != null ? "plugins.ExternalBrowser=plugins.ExternalBrowser||{};\n"
                        + "plugins.ExternalBrowser.open=function(options){return cap.nativePromise('ExternalBrowser','open',options||{});};\n"
                        + "upsert({name:'ExternalBrowser',methods:[{name:'open',rtype:'promise'}]});\n" : "")
                + "})(window);"
                + "window.__bssRemoteBridgeInstalled=true;})();\n";
        // ExternalBrowser stubs depend on whether the bridge that built the string had that
        // plugin; later callers with the same local URL get that same choice.
        return cachedScript;
    }
}

/*
 * Registers both plugins and lets super.onCreate build the Capacitor bridge. It then replaces the
 * bridge's WebView client with one that also reports each page start to the diagnostics. It
 * installs the document-start script and creates the StartupDiagnostics object, which onDestroy
 * stops. StartupPlugin reaches that same object through its hosting activity.
 */
package com.dortatec.httpdns;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Starts the unified shell: the start page, the QR scanner and the start-up diagnostics. */
public class MainActivity extends BridgeActivity {
    StartupDiagnostics diagnostics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor builds its bridge from the plugins registered before super.onCreate, so these
        // calls must come first.
        registerPlugin(NativeQrScannerPlugin.class);
        registerPlugin(StartupPlugin.class);
        super.onCreate(savedInstanceState);
        bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
            // Calling super first keeps BridgeWebViewClient's own page-start handling.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                diagnostics.pageStarted(url);
            }
        });
        RemoteCapacitorBridge.installDocumentStartScript(bridge);
        diagnostics = new StartupDiagnostics(bridge);
    }

    @Override
    public void onDestroy() {
        // Stopped before the activity and its bridge are torn down.
        diagnostics.stop();
        super.onDestroy();
    }

    /** Lets the start page announce a navigation and open the start-up diagnostics. */
    @CapacitorPlugin(name = "StartupDiagnostics")
    public static class StartupPlugin extends Plugin {
        /**
         * Passes the page's startupId, which may be null, straight on and resolves at once without
         * switching threads.
         */
        @PluginMethod
        public void expectNavigation(PluginCall call) {
            ((MainActivity) getActivity()).diagnostics.expectNavigation(call.getString("startupId"));
            call.resolve();
        }

        @PluginMethod
        public void show(PluginCall call) {
            // The call is resolved right away, before the dialog opens on the UI thread.
            getActivity().runOnUiThread(() -> ((MainActivity) getActivity()).diagnostics.show());
            call.resolve();
        }
    }
}

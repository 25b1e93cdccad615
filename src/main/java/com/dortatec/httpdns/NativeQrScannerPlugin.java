/*
 * Exposes a "scan" plugin method that opens QrCaptureActivity for QR codes only and returns the
 * decoded text to the web layer, along with whether camera permission was missing. Both the
 * request and the result are rejected unless UnifiedWebState.isAllowedUrl accepts the WebView's
 * current URL.
 */
package com.dortatec.httpdns;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.journeyapps.barcodescanner.ScanIntentResult;
import com.journeyapps.barcodescanner.ScanOptions;

@CapacitorPlugin(name = "NativeQrScanner")
public class NativeQrScannerPlugin extends Plugin {
    /**
     * Only read and written on the UI thread; set when a scan starts and cleared when its result
     * arrives, so a second call made meanwhile is rejected.
     */
    private boolean scanning;

    @PluginMethod
    public void scan(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Checked again in onScanResult, because the WebView may have navigated while the
            // scanner was open.
            if (!UnifiedWebState.isAllowedUrl(getBridge().getWebView().getUrl())) {
                call.reject("扫码失败，请重试");
                return;
            }
            if (this.scanning) {
                call.reject("正在启动扫码...");
                return;
            }
            ScanOptions options = new ScanOptions()
                .setCaptureActivity(QrCaptureActivity.class)
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("将二维码放入框内，即可自动扫描")
                .setBeepEnabled(false)
                .addExtra("SHOW_MISSING_CAMERA_PERMISSION_DIALOG", false);
            this.scanning = true;
            startActivityForResult(call, options.createScanIntent(getActivity()), "onScanResult");
        });
    }

    @ActivityCallback
    private void onScanResult(PluginCall call, ActivityResult result) {
        // Cleared before the null-call check, so a lost call cannot leave scanning stuck.
        this.scanning = false;
        if (call == null) return;
        if (!UnifiedWebState.isAllowedUrl(getBridge().getWebView().getUrl())) {
            call.reject("扫码失败，请重试");
            return;
        }

        Intent intent = result.getData();
        ScanIntentResult scanResult = ScanIntentResult.parseActivityResult(result.getResultCode(), intent);
        JSObject response = new JSObject();
        response.put("value", scanResult.getContents());
        response.put("permissionDenied", intent != null && intent.getBooleanExtra("MISSING_CAMERA_PERMISSION", false));
        call.resolve(response);
    }
}

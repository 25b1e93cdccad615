/*
 * Drives the NativeQrScanner plugin through a real MainActivity bridge. An overridden
 * MessageHandler turns each plugin answer into one text line. It also feeds QrCaptureActivity's
 * gallery path with PNGs drawn from ZXing bit matrices. Native graphics mode makes Bitmap pixels
 * and PNG encoding real, so the decoder receives true images.
 */
package com.dortatec.httpdns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanTest {
    /**
     * Answers in the order the plugin sends them; the tests index into it by position.
     */
    private final List<String> answers = new ArrayList<>();

    private PluginCall scan(Bridge bridge) throws Exception {
        // Only sendResponseMessage is overridden, so each response lands in the list instead of
        // going to the WebView.
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // A non-null error marks a rejection; otherwise the ok result is recorded.
                answers.add(error != null ? "rejected " + error : "resolved " + ok);
            }
        };
        PluginCall call = new PluginCall(handler, "NativeQrScanner", "cb" + answers.size(), "scan", new JSObject());
        bridge.getPlugin("NativeQrScanner").invoke("scan", call);
        return call;
    }

    @Test
    public void scanOpensTheCaptureScreenFromAllowedPagesOnlyAndResolvesItsResult() throws Exception {
        // Needs the same fake WebView package as MainActivityTest before the bridge is built.
        MainActivityTest.installWebViewPackage();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = activity.getBridge();

        // The WebView still shows the local start page, and the answer carries the retry message.
        scan(bridge);
        assertTrue(answers.get(0), answers.get(0).contains("扫码失败，请重试"));

        // An https page on a remote host, which isAllowedUrl accepts.
        bridge.getWebView().loadUrl("https://app.example/pay");
        // Two scans in a row: the second answer line carries the starting message, and the scan
        // result arrives later as the third.
        scan(bridge);
        scan(bridge);
        assertTrue(answers.get(1), answers.get(1).contains("正在启动扫码..."));
        // The capture screen is started for a result, not as a plain activity.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(QrCaptureActivity.class.getName(), started.intent.getComponent().getClassName());

        // Stands in for the capture screen returning a decoded value under SCAN_RESULT.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://app.example/t/42"));
        // The result reaches the plugin only after the main looper has run.
        ShadowLooper.idleMainLooper();
        // The value's slashes are escaped by the JSON form of the result.
        assertTrue(answers.get(2), answers.get(2).startsWith("resolved ")
                && answers.get(2).contains("\"value\":\"https:\\/\\/app.example\\/t\\/42\"")
                && answers.get(2).contains("\"permissionDenied\":false"));
    }

    @Test
    public void galleryImageWithAQrCodeFinishesTheScanAndOneWithoutShowsAToast() throws Exception {
        // Only created, not started or resumed; the gallery path is driven directly through
        // onActivityResult.
        QrCaptureActivity screen = Robolectric.buildActivity(QrCaptureActivity.class).create().get();

        // An all-false 120x120 matrix draws a plain white image with no code in it.
        pick(screen, Uri.parse("content://images/blank"), png(new BitMatrix(120, 120)));
        // The decode runs off the main thread, so the toast appears only after the looper has been
        // idled.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("未识别到二维码，请重新选择或继续扫描", ShadowToast.getTextOfLatestToast());

        // A real QR code for the URL, drawn at 300 by 300.
        pick(screen, Uri.parse("content://images/code"),
                png(new QRCodeWriter().encode("https://app.example/t/7", BarcodeFormat.QR_CODE, 300, 300)));
        // The screen finishes after setting its result.
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("https://app.example/t/7", shadowOf(screen).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** The decode runs on its own thread and posts back to the main looper; waits at most 5 seconds. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about five seconds. On timeout it returns quietly and the
        // caller's assertion fails.
        for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void pick(QrCaptureActivity screen, Uri image, byte[] png) {
        // Registers the bytes behind the content Uri, so the activity's resolver can open them as
        // an image.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        // Request code 1 with the image Uri as data, delivered as a successful gallery pick.
        screen.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(image));
    }

    private static byte[] png(BitMatrix matrix) {
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            // Set bits become opaque black and clear bits opaque white.
            for (int y = 0; y < matrix.getHeight(); y++) bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

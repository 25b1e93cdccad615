/*
 * Extends the ZXing capture screen with a button that picks an image from storage and decodes a QR
 * code from it on a background thread. A successful decode finishes with the same SCAN_RESULT
 * extra that a camera scan returns, so the caller handles both paths the same way. Failures show a
 * toast and leave the camera scan running. decodeImage first reads only the image bounds, then
 * downsamples so the longest side is at most MAX_IMAGE_SIDE before it hands the pixels to
 * QRCodeReader.
 */
package com.dortatec.httpdns;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.io.IOException;
import java.io.InputStream;

public class QrCaptureActivity extends CaptureActivity {
    private static final int PICK_QR_IMAGE = 1;
    private static final int MAX_IMAGE_SIDE = 2048;
    private Button gallery;

    @Override
    protected DecoratedBarcodeView initializeContent() {
        FrameLayout root = new FrameLayout(this);
        DecoratedBarcodeView scanner = new DecoratedBarcodeView(this);
        root.addView(scanner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        float density = getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams status = (FrameLayout.LayoutParams) scanner.getStatusView().getLayoutParams();
        // Lifts the status prompt 96 dp from the bottom so it clears the gallery button.
        status.bottomMargin = Math.round(96 * density);
        scanner.getStatusView().setLayoutParams(status);

        gallery = new Button(this);
        gallery.setText("从相册扫描");
        gallery.setOnClickListener(clicked -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*"), PICK_QR_IMAGE));
        FrameLayout.LayoutParams button = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.BOTTOM | android.view.Gravity.END);
        int margin = Math.round(24 * density);
        button.setMargins(margin, margin, margin, margin);
        root.addView(gallery, button);

        setContentView(root);
        return scanner;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called first so the base capture activity still handles its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_QR_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) return;

        // Disabled until the decode ends, so a second pick cannot start a parallel decode;
        // showImageError turns it back on.
        gallery.setEnabled(false);
        Uri image = data.getData();
        new Thread(() -> {
            try {
                String contents = decodeImage(image);
                runOnUiThread(() -> {
                    // The decode may finish after the user has left the screen, so the result is
                    // dropped then.
                    if (isFinishing() || isDestroyed()) return;
                    setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
                    finish();
                });
            } catch (ReaderException error) {
                showImageError("未识别到二维码，请重新选择或继续扫描");
            } catch (IOException | SecurityException error) {
                showImageError("图片识别失败，请重新选择或继续扫描");
            }
        }, "qr-image-decode").start();
    }

    private void showImageError(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            gallery.setEnabled(true);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    private String decodeImage(Uri image) throws IOException, ReaderException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(image)) {
            BitmapFactory.decodeStream(input, null, bounds);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves the image until the longest side divided by inSampleSize is at most 2048: for
        // 5000 px, 5000 > 2048 gives 2, 2500 > 2048 gives 4, and 1250 ends the loop. If the bounds
        // could not be read, the side is -1 and the sample stays 1.
        for (int side = Math.max(bounds.outWidth, bounds.outHeight); side / options.inSampleSize > MAX_IMAGE_SIDE;) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap;
        try (InputStream input = getContentResolver().openInputStream(image)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        // A null bitmap means the stream was not a decodable image, which is reported as the
        // general failure rather than as "no QR code".
        if (bitmap == null) throw new IOException("Invalid QR image");
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } finally {
            bitmap.recycle();
        }
    }
}

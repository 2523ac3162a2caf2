package com.jalviria.vacroncam3.ui.home.add_device;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalviria.vacroncam3.R;
import com.jalviria.vacroncam3.tool.Util;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * QR-code scanner. Shows the back camera's preview and decodes one preview frame at a time on a
 * worker thread; the first QR code read is returned with RESULT_OK and the String extra "QRCODE"
 * (the device UID). Back returns RESULT_CANCELED. The caller holds the CAMERA permission.
 */
public class CaptureActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "CAPTURE";

    private Camera camera = null;
    private Camera.Size previewSize;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Portrait only, so the preview is always turned by 90 degrees (back camera sensor).
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_capture);

        SurfaceView surfaceView = findViewById(R.id.sv_capture);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.CurrentActivityType = "CAPTURE";
        Util.CurrentActivity = this;
    }

    // The camera lives as long as the surface: it is created on resume and destroyed on pause.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            previewSize = parameters.getPreviewSize();
            if (parameters.getSupportedFocusModes() != null
                    && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            Log.d(TAG, "open camera err");
            e.printStackTrace();
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (data == null || camera == null) return;
        // The default preview format is NV21, whose first width*height bytes are the luminance.
        final Camera.Size size = previewSize;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String text = null;
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                            0, 0, size.width, size.height, false);
                    Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
                    text = result.getText();
                } catch (Exception e) {
                    // no QR code in this frame
                } finally {
                    reader.reset();
                }
                final String qrcode = text;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (camera == null) return;
                        if (qrcode != null) {
                            Intent intent = new Intent();
                            intent.putExtra("QRCODE", qrcode);
                            setResult(RESULT_OK, intent);
                            finish();
                        } else {
                            camera.setOneShotPreviewCallback(CaptureActivity.this);
                        }
                    }
                });
            }
        }).start();
    }
}

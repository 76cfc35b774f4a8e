/*
 * Runs a camera preview on a full-screen SurfaceView and tries to read each preview frame as a QR
 * code. The first text read is opened in WebviewActivity as both url and title, and the screen
 * finishes. surfaceCreated records the surface and opens the camera. onResume reopens it only
 * while a surface is held, and onPause and surfaceDestroyed release it, so mHolder and mCamera
 * together track what is live.
 */
package com.elraro.gszz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 二维码扫描: decodes the camera's preview frames and opens the first QR code read.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Null whenever the camera is not held; releaseCamera depends on that so it can be called
     * repeatedly.
     */
    private Camera mCamera;
    /** The preview surface while it exists. */
    private SurfaceHolder mHolder;

    public static void actionCapture(Context context) {
        context.startActivity(new Intent(context, CaptureActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a surface there is nothing to preview on; in that case surfaceCreated opens the
        // camera later.
        if (mHolder != null) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mHolder);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            // Releasing on failure leaves mCamera null, so later calls never use a half-set-up
            // camera.
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // Clearing the callback first stops frames from arriving during and after the release.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame is read as a luminance plane at the full preview size, with no crop and no
        // mirroring (the trailing false).
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
                size.height, 0, 0, size.width, size.height, false);
        String text;
        try {
            text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)))
                    .getText();
        } catch (ReaderException e) {
            // No code in this frame: wait for the next.
            return;
        }
        // The camera is released before leaving, so no further frames are decoded and no second
        // Intent is started.
        releaseCamera();
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("url", text);
        intent.putExtra("title", text);
        startActivity(intent);
        finish();
    }
}

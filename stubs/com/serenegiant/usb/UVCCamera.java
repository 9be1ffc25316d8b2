/*
 * Stand-in for the USB camera device and its native UVC driver (neither can be had here). It
 * offers a few preview sizes and, while previewing, generates NV21 frames of the preview size:
 * it hands them to the frame callback and draws them on the display surface and on the capture
 * surface, as the driver does with the device's frames.
 */
package com.serenegiant.usb;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UVCCamera {

    public static final int FRAME_FORMAT_YUYV = 0;
    public static final int FRAME_FORMAT_MJPEG = 1;

    private static final long FRAME_INTERVAL_MS = 66;

    /**
     * The sizes that the stand-in device offers, in both formats; another device's may be put
     * here before it is opened.
     */
    public static final List<Size> OFFERED_SIZES = new ArrayList<>(Arrays.asList(
            new Size(FRAME_FORMAT_MJPEG, 7, 1280, 720),
            new Size(FRAME_FORMAT_MJPEG, 7, 640, 480),
            new Size(FRAME_FORMAT_MJPEG, 7, 320, 240),
            new Size(FRAME_FORMAT_YUYV, 5, 640, 480),
            new Size(FRAME_FORMAT_YUYV, 5, 320, 240)));

    private USBMonitor.UsbControlBlock ctrlBlock;
    private List<Size> sizes;
    private int previewWidth = 640;
    private int previewHeight = 480;
    private IFrameCallback frameCallback;
    private volatile Surface previewSurface;
    private volatile Surface captureSurface;
    private Thread previewThread;
    private volatile boolean previewing;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        this.ctrlBlock = ctrlBlock;
        this.sizes = new ArrayList<>(OFFERED_SIZES);
    }

    public synchronized List<Size> getSupportedSizeList() {
        return new ArrayList<>(sizes);
    }

    /**
     * Throws IllegalArgumentException for a size that the device doesn't offer in that format.
     */
    public synchronized void setPreviewSize(int width, int height, int frameFormat) {
        for (Size size : sizes) {
            if (size.width == width && size.height == height && size.type == frameFormat) {
                previewWidth = width;
                previewHeight = height;
                return;
            }
        }
        throw new IllegalArgumentException("Unsupported size: " + width + "x" + height + ", format " + frameFormat);
    }

    /**
     * Frames go to the callback in NV21, the only pixel format that this stand-in gives.
     */
    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        this.frameCallback = callback;
    }

    public void setPreviewDisplay(Surface surface) {
        this.previewSurface = surface;
    }

    public synchronized void startPreview() {
        if (previewing || ctrlBlock == null) return;
        previewing = true;
        final int width = previewWidth;
        final int height = previewHeight;
        final IFrameCallback callback = frameCallback;
        previewThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int frameIndex = 0; previewing; frameIndex++) {
                    byte[] nv21 = createFrame(width, height, frameIndex);
                    if (callback != null) {
                        callback.onFrame(ByteBuffer.wrap(nv21));
                    }
                    Bitmap image = toBitmap(nv21, width, height);
                    draw(previewSurface, image);
                    draw(captureSurface, image);
                    try {
                        Thread.sleep(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "UVCCameraPreview");
        previewThread.start();
    }

    /**
     * A frame of horizontal grey bands that move down a little with each frame.
     */
    private static byte[] createFrame(int width, int height, int frameIndex) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            Arrays.fill(nv21, row * width, (row + 1) * width, (byte) ((row + frameIndex * 4) & 0xff));
        }
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /**
     * The frame's luminance, a pixel in four each way.
     */
    private static Bitmap toBitmap(byte[] nv21, int width, int height) {
        int scaledWidth = Math.max(1, width / 4);
        int scaledHeight = Math.max(1, height / 4);
        int[] pixels = new int[scaledWidth * scaledHeight];
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                int luma = nv21[y * 4 * width + x * 4] & 0xff;
                pixels[y * scaledWidth + x] = 0xff000000 | (luma << 16) | (luma << 8) | luma;
            }
        }
        return Bitmap.createBitmap(pixels, scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
    }

    private static void draw(Surface surface, Bitmap image) {
        if (surface == null || !surface.isValid()) return;
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(image, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            surface.unlockCanvasAndPost(canvas);
        } catch (RuntimeException e) {
            // The surface went away while drawing; the next frame tries again.
        }
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            previewing = false;
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Draws the preview frames on the encoder's surface too, until stopCapture.
     */
    public void startCapture(Surface surface) {
        this.captureSurface = surface;
    }

    public void stopCapture() {
        this.captureSurface = null;
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            previewSurface = null;
            captureSurface = null;
            ctrlBlock = null;
        }
    }
}

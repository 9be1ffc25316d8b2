/*
 * Describes a camera preview that takes an aspect ratio, a video encoder, exposes its
 * SurfaceTexture and can capture the current frame as a Bitmap.
 */
package com.minolin.usbwebcamera.view.extra;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;

import com.minolin.usbwebcamera.core.encoder.MediaEncoder;

public interface CameraPreview extends AspectRatioView {
    void setVideoEncoder(MediaEncoder videoEncoder);
    SurfaceTexture getSurfaceTexture();
    Bitmap captureFrame();
}

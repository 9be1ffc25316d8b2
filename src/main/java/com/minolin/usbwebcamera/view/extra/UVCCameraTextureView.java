/*
 * Shows the camera preview at a chosen aspect ratio and, during a recording, feeds its frames to
 * the video encoder. setAspectRatio stores the ratio and requests a layout. onMeasure then turns
 * the ratio into the largest box of that shape inside the space it is given. The encoder set
 * through setVideoEncoder is read at each surface update, and only a MediaVideoEncoder is handed
 * frames.
 */
package com.minolin.usbwebcamera.view.extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

import com.minolin.usbwebcamera.core.encoder.MediaEncoder;
import com.minolin.usbwebcamera.core.encoder.MediaVideoEncoder;

/**
 * The camera's preview: a TextureView that measures to the aspect ratio it is given and, while a
 * video encoder is set, hands each new frame of its surface to that encoder.
 */
public class UVCCameraTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, CameraPreview {

    /**
     * Negative until a ratio is set, in which case onMeasure leaves sizing to TextureView.
     */
    private double requestedAspect = -1.0;
    private volatile MediaEncoder videoEncoder;

    public UVCCameraTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    @Override
    public void setAspectRatio(double aspectRatio) {
        if (aspectRatio <= 0) {
            throw new IllegalArgumentException();
        }
        // Relayout is requested only when the ratio actually changes.
        if (requestedAspect != aspectRatio) {
            requestedAspect = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (requestedAspect > 0) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
            int height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

            // The largest box of the requested aspect that fits in the space given.
            if (width > height * requestedAspect) {
                // Space too wide for the ratio: for 1000x500 at 4:3, width becomes 666 and height
                // stays 500.
                width = (int) (height * requestedAspect);
            } else {
                // Too tall or exact: for 500x1000 at 4:3, height becomes 375 and width stays 500.
                height = (int) (width / requestedAspect);
            }
            // Padding is added back so that the content area inside it gets exactly the computed
            // box.
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width + horizontalPadding, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + verticalPadding, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setVideoEncoder(MediaEncoder videoEncoder) {
        this.videoEncoder = videoEncoder;
    }

    @Override
    public Bitmap captureFrame() {
        return getBitmap();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Read once into a local so the type check and the call use the same encoder; a null
        // bitmap from getBitmap is ignored by encodeFrame.
        MediaEncoder encoder = videoEncoder;
        if (encoder instanceof MediaVideoEncoder) {
            ((MediaVideoEncoder) encoder).encodeFrame(getBitmap());
        }
    }
}

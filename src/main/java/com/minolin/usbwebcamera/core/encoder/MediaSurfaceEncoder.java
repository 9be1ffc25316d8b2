package com.minolin.usbwebcamera.core.encoder;

import android.view.Surface;

/**
 * An encoder whose input is a surface that the camera draws on.
 */
public abstract class MediaSurfaceEncoder extends MediaEncoder {

    MediaSurfaceEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    public abstract Surface getSurface();
}

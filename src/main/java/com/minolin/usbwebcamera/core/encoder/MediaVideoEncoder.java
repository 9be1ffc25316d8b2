/*
 * Encodes preview bitmaps into H.264 for one track of the muxer. encodeFrame scales each frame to
 * the size fixed in the constructor. It converts the ARGB pixels to YUV420 semi-planar bytes, a
 * full Y plane followed by interleaved U,V pairs, and queues them as one input buffer through
 * encode. The base class thread drains the output.
 */
package com.minolin.usbwebcamera.core.encoder;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * An H.264 encoder fed with the preview's frames through buffer input, as YUV420 semi-planar.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;

    private final int width;
    private final int height;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        this.width = width;
        this.height = height;
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // About 0.25 bits per pixel per frame: for 1280x720, 0.25 × 25 × 1280 × 720 = 5,760,000
        // bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.25f * FRAME_RATE * width * height));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    /**
     * Encodes one preview frame, scaled to the video's size. Frames that come while not
     * recording are dropped.
     */
    public void encodeFrame(Bitmap frame) {
        // Checked here as well as in encode, so the scaling and conversion work is skipped outside
        // a recording.
        if (!isCapturing || frame == null) return;
        Bitmap scaled = Bitmap.createScaledBitmap(frame, width, height, true);
        int[] argb = new int[width * height];
        scaled.getPixels(argb, 0, width, 0, 0, width, height);

        // BT.601 RGB to YUV: the Y plane, then U and V interleaved for each 2x2 block.
        byte[] yuv = new byte[width * height * 3 / 2];
        // Chroma starts right after the width × height luma bytes; at 640x480 that is 307200 Y
        // bytes followed by 153600 U,V bytes.
        int uvIndex = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = argb[y * width + x];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Y spans 16 to 235: black gives (128 >> 8) + 16 = 16, and white gives ((220 × 255
                // + 128) >> 8) + 16 = 235.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // Chroma is taken only from the top-left pixel of each 2x2 block, giving one U,V
                // pair per four pixels.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uvIndex++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uvIndex++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        encode(yuv, yuv.length);
    }
}

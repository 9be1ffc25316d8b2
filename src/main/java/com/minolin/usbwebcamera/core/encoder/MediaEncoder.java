package com.minolin.usbwebcamera.core.encoder;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A MediaCodec encoder of one track of a {@link MediaMuxerWrapper}. Input is queued through
 * {@link #encode}; a thread of its own drains the output into the muxer until the recording
 * stops, then ends the stream, releases the codec and tells the listener.
 */
public abstract class MediaEncoder implements Runnable {

    private static final long TIMEOUT_USEC = 10000;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);
        void onStopped(MediaEncoder encoder);
    }

    private final MediaMuxerWrapper muxer;
    private final MediaEncoderListener listener;
    private final Object codecLock = new Object();
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec mediaCodec;
    private int trackIndex = -1;
    private long lastPresentationTimeUs;
    protected volatile boolean isCapturing;

    MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    /**
     * Returns the file the muxer writes to.
     */
    public String getOutputPath() {
        return muxer.getOutputPath();
    }

    /**
     * Creates the configured, not yet started, codec.
     */
    protected abstract MediaCodec createCodec() throws IOException;

    void prepare() throws IOException {
        mediaCodec = createCodec();
        listener.onPrepared(this);
    }

    void startRecording() {
        mediaCodec.start();
        isCapturing = true;
        new Thread(this, getClass().getSimpleName()).start();
    }

    void stopRecording() {
        isCapturing = false;
    }

    /**
     * Queues length bytes of data as one input buffer; an empty one ends the stream. Does nothing
     * while not recording, or when no input buffer frees up in time.
     */
    protected void encode(byte[] data, int length) {
        synchronized (codecLock) {
            if (mediaCodec == null || (!isCapturing && length > 0)) return;
            int index = mediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) return;
            ByteBuffer buffer = mediaCodec.getInputBuffer(index);
            buffer.clear();
            buffer.put(data, 0, length);
            mediaCodec.queueInputBuffer(index, 0, length, nextPresentationTimeUs(),
                    length == 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        }
    }

    private long nextPresentationTimeUs() {
        lastPresentationTimeUs = Math.max(System.nanoTime() / 1000, lastPresentationTimeUs + 1);
        return lastPresentationTimeUs;
    }

    /**
     * Writes the output available now into the muxer; returns true once the stream has ended.
     */
    private boolean drain() {
        while (true) {
            int index = mediaCodec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                return false;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
            } else if (index >= 0) {
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
                    muxer.writeSampleData(trackIndex, mediaCodec.getOutputBuffer(index), bufferInfo);
                }
                mediaCodec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    @Override
    public void run() {
        try {
            while (isCapturing) {
                drain();
            }
            encode(new byte[0], 0);
            // The stream's end is waited for a few seconds at most.
            for (int tries = 0; tries < 300 && !drain(); tries++) { }
        } catch (RuntimeException e) {
            Log.e("media_encoder", "run:", e);
        }
        synchronized (codecLock) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        muxer.stop();
        listener.onStopped(this);
    }
}

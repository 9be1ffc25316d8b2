/*
 * Encodes mono 16-bit microphone sound at 44100 Hz into AAC for one track of the muxer.
 * createCodec configures the codec that the base class prepares. startRecording first starts that
 * codec and its output thread, then starts a reader thread. The reader pulls PCM from AudioRecord
 * in 2048-byte chunks and hands each to encode until isCapturing turns false.
 */
package com.minolin.usbwebcamera.core.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * An AAC encoder of the microphone's PCM sound, read with AudioRecord on a thread of its own
 * while recording.
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int BYTES_PER_READ = 2048;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    protected MediaCodec createCodec() throws IOException {
        // One channel, agreeing with the mono AudioRecord that feeds this codec.
        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        MediaCodec codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        return codec;
    }

    @Override
    void startRecording() {
        // Must come first: it starts the codec and sets isCapturing, without which the read loop
        // below would exit at once.
        super.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At least four reads' worth, 4 × 2048 = 8192 bytes, or the platform minimum if
                // that is larger.
                int bufferSize = Math.max(BYTES_PER_READ * 4, AudioRecord.getMinBufferSize(
                        SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
                try {
                    audioRecord.startRecording();
                    byte[] pcm = new byte[BYTES_PER_READ];
                    while (isCapturing) {
                        int read = audioRecord.read(pcm, 0, BYTES_PER_READ);
                        // A negative result is an AudioRecord error code and zero means no data;
                        // neither is queued, since a zero length would end the stream in encode.
                        if (read > 0) {
                            encode(pcm, read);
                        }
                    }
                    audioRecord.stop();
                } finally {
                    // Runs even when startRecording or read throws, so the microphone is let go.
                    audioRecord.release();
                }
            }
        }, "AudioThread").start();
    }
}

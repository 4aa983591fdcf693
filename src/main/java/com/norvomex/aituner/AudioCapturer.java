package com.norvomex.aituner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Records the microphone (mono, 16-bit) on a thread of its own. buffData always holds the latest
 * buffDataSize samples: every read publishes a new array and never writes to a published one, so
 * a reader holding buffData sees a whole buffer. It stays silence until the first read, and for
 * good when the microphone cannot be opened (no permission yet).
 */
public class AudioCapturer {

    public final int samplePerSec = 44100;
    /**
     * A power of two for the FFT: 8192 samples span 186 ms at 44100 Hz, 5.38 Hz per bin.
     */
    public final int buffDataSize = 8192;
    public volatile short[] buffData;
    /**
     * Samples per read, about 23 ms, so each 25 ms analysis sees new sound.
     */
    private final int readSize = 1024;
    private volatile boolean recording;
    private AudioRecord audioRecord;
    private Thread captureThread;

    AudioCapturer() {
        buffData = new short[buffDataSize];
        recording = false;
    }

    /**
     * Without the permission AudioRecord stays uninitialised; then nothing is recorded and
     * isRecording() stays false.
     */
    public void start() {
        int minBufferSize = AudioRecord.getMinBufferSize(samplePerSec, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, samplePerSec, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 8 * readSize));
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return;
        }
        audioRecord.startRecording();
        recording = true;
        captureThread = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
        captureThread.start();
    }

    private void capture() {
        short[] samples = new short[readSize];
        while (recording) {
            int count = audioRecord.read(samples, 0, readSize);
            if (count > 0) {
                // the oldest count samples drop out at the front, the new ones go at the end
                short[] next = new short[buffDataSize];
                System.arraycopy(buffData, count, next, 0, buffDataSize - count);
                System.arraycopy(samples, 0, next, buffDataSize - count, count);
                buffData = next;
            }
        }
        audioRecord.stop();
        audioRecord.release();
    }

    /**
     * Returns once the capture thread has released the microphone, within one read.
     */
    public void stop() {
        recording = false;
        try {
            captureThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public boolean isRecording() {
        return recording;
    }
}

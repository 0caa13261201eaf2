/*
 * Singleton microphone capture. prepareAudioRecord must run before setRecordListener and
 * startRecord, because both use the AudioRecord it creates. startRecord starts a thread that reads
 * mono 16-bit blocks and passes copies to the PcmCallback unless paused. stopRecord ends that
 * thread, releases the recorder and then stops the MP3Encoder so it can write out what it
 * received.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.util.Arrays;

/**
 * 采集麦克风 PCM（单声道、16 位），在自己的线程里读取，把每块交给 PcmCallback。
 */
public class AudioGather {
    private static final AudioGather INSTANCE = new AudioGather();
    private AudioRecord audioRecord;
    private MP3Encoder mp3Encoder;
    private PcmCallback callback;
    private Thread thread;
    private final int channelCount = 1;
    private int sampleRate;
    private int minBufferSize;
    private volatile boolean recording;
    private volatile boolean paused;

    public interface PcmCallback {
        void addPcmData(short[] rawData, int size);
    }

    public static AudioGather getInstance() {
        return INSTANCE;
    }

    public void prepareAudioRecord(int sampleRate) {
        this.sampleRate = sampleRate;
        minBufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // minBufferSize is in bytes and the recorder gets twice that, while readLoop reads
        // minBufferSize/2 shorts, which is one minimum in bytes, so each read takes half the
        // recorder's buffer. A minimum of 1280 bytes gives a 2560-byte recorder and reads of 640
        // samples.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minBufferSize * 2);
    }

    public void setMp3Encoder(MP3Encoder mp3Encoder) {
        this.mp3Encoder = mp3Encoder;
    }

    /**
     * Works only after prepareAudioRecord. The period is in frames, so a period of 1600 at 16000
     * Hz fires ten notifications a second.
     */
    public void setRecordListener(AudioRecord.OnRecordPositionUpdateListener listener, Handler handler, int period) {
        audioRecord.setRecordPositionUpdateListener(listener, handler);
        audioRecord.setPositionNotificationPeriod(period);
    }

    public void setCallback(PcmCallback callback) {
        this.callback = callback;
    }

    public boolean isRecording() {
        return recording;
    }

    public void startRecord() {
        audioRecord.startRecording();
        paused = false;
        recording = true;
        thread = new Thread(this::readLoop, "AudioGather");
        thread.start();
    }

    private void readLoop() {
        short[] buffer = new short[minBufferSize / 2];
        while (recording) {
            int read = audioRecord.read(buffer, 0, buffer.length);
            // 暂停时照常读取，但不交出
            if (read > 0 && !paused && callback != null) {
                // Exactly read samples are copied, so the receiver may keep the array while the
                // next read reuses the buffer.
                callback.addPcmData(Arrays.copyOf(buffer, read), read);
            }
        }
    }

    public void pauseRecord() {
        paused = true;
    }

    public void resumeRecord() {
        paused = false;
    }

    /** 结束读取线程，释放 AudioRecord，让编码器写完文件 */
    public void stopRecord() {
        recording = false;
        try {
            // Joining before stop and release keeps the loop from reading a released recorder.
            // recording is volatile, so the loop sees the change once its current read returns.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        audioRecord.release();
        if (mp3Encoder != null) {
            // The encoder is stopped last so that it also encodes the blocks delivered by the
            // final read.
            mp3Encoder.stop();
        }
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }
}

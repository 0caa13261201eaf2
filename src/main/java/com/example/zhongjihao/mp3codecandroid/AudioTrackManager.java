/*
 * Singleton WAV player. startPlay stops any playback in progress, walks the RIFF chunks for format
 * and data, builds a streaming AudioTrack and hands the open file to a playback thread. playLoop
 * writes buffer-sized blocks of the data chunk to the track and echoes each one to the listener,
 * going back to the chunk start when looping. Playback ends through an outside stopPlay call, or
 * from the thread itself at the end of the data or on a read error, and stopPlay reports the
 * outcome once through onFinish.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * WAV 播放：按文件头的采样率和声道数经 AudioTrack 播放 PCM，每块交给 playOfByte。
 */
public class AudioTrackManager {
    private static final String TAG = "AudioTrackManager";
    private static final AudioTrackManager INSTANCE = new AudioTrackManager();
    private PlayStreamListener listener;
    private AudioTrack audioTrack;
    private Thread thread;
    private volatile boolean start;

    public static AudioTrackManager getInstance() {
        return INSTANCE;
    }

    public void setListener(PlayStreamListener listener) {
        this.listener = listener;
    }

    public boolean isStart() {
        return start;
    }

    /**
     * @param startMs 从第几毫秒开始；循环时再从头播放
     */
    public void startPlay(String path, float speed, boolean looping, long startMs) throws IOException {
        // Does nothing when idle. Otherwise the previous thread is joined and its track released
        // before the fields are reused, and the listener gets onFinish(false).
        stopPlay(false);
        RandomAccessFile file = new RandomAccessFile(path, "r");
        int channels = 0, sampleRate = 0, blockAlign = 0, bits = 0;
        long dataStart = -1, dataSize = 0;
        file.seek(12); // "RIFF", 长度, "WAVE"
        while (dataStart < 0 && file.getFilePointer() + 8 <= file.length()) {
            byte[] id = new byte[4];
            file.readFully(id);
            // Chunk sizes are little-endian unsigned 32-bit, so the big-endian readInt is
            // byte-swapped and widened to keep sizes above 2 GiB positive.
            long size = Integer.toUnsignedLong(Integer.reverseBytes(file.readInt()));
            // Chunks are padded to an even length, so after a 3-byte chunk the next header starts
            // 4 bytes on.
            long next = file.getFilePointer() + size + (size & 1);
            String chunk = new String(id, "US-ASCII");
            if (chunk.equals("fmt ")) {
                // Skips the 2-byte format tag; the later skip passes over the 4-byte byte rate.
                file.skipBytes(2);
                channels = Short.reverseBytes(file.readShort());
                sampleRate = Integer.reverseBytes(file.readInt());
                file.skipBytes(4);
                blockAlign = Short.reverseBytes(file.readShort());
                bits = Short.reverseBytes(file.readShort());
            } else if (chunk.equals("data")) {
                dataStart = file.getFilePointer();
                // A declared size larger than what is left in the file is clamped, so a truncated
                // file plays what it holds.
                dataSize = Math.min(size, file.length() - dataStart);
            }
            // Seeking to next, instead of relying on how much was read, keeps the walk aligned
            // even when fmt is longer than 16 bytes.
            file.seek(next);
        }
        // A missing data chunk, or a missing fmt chunk that leaves the zeros, rejects the file.
        // The file is closed here because no thread will own it.
        if (dataStart < 0 || sampleRate <= 0 || blockAlign <= 0) {
            file.close();
            throw new IOException("不是可播放的 WAV 文件：" + path);
        }
        // Any channel count other than 1 is set up as stereo, and any depth other than 8 as
        // 16-bit.
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelMask, encoding, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        // Start offset in bytes: whole frames first, then times blockAlign, so the offset falls on
        // a frame boundary before it is clamped to the data size. For 8000 Hz mono 16-bit, 500 ms
        // gives 500*8000/1000*2 = 8000 bytes.
        long offset = Math.min(dataSize, startMs * sampleRate / 1000 * blockAlign);
        long first = dataStart, total = dataSize;
        // Set before the thread starts so that the first check in playLoop passes.
        start = true;
        audioTrack.play();
        thread = new Thread(() -> playLoop(file, first, total, offset, looping, new byte[bufferSize]), TAG);
        thread.start();
    }

    /**
     * Owns the file and closes it through try-with-resources on every exit. Only a natural end or
     * a read error calls stopPlay from this thread; an outside stop leaves the shutdown to its
     * caller.
     */
    private void playLoop(RandomAccessFile file, long dataStart, long dataSize, long offset, boolean looping, byte[] buffer) {
        boolean ended = false, ok = true;
        try (RandomAccessFile in = file) {
            in.seek(dataStart + offset);
            long left = dataSize - offset;
            while (start) {
                if (left <= 0) {
                    // Without looping, or with an empty data chunk that would otherwise spin, the
                    // end finishes playback as a success.
                    if (!looping || dataSize == 0) {
                        ended = true;
                        break;
                    }
                    // A loop restarts at the start of the data, not at the start offset, so with a
                    // 0.5 s start the second pass plays from 0 s.
                    in.seek(dataStart);
                    left = dataSize;
                }
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // A file shorter than its data size returns -1 before left reaches 0; forcing left
                // to 0 sends it to the end-or-loop branch.
                if (read <= 0) {
                    left = 0;
                    continue;
                }
                left -= read;
                // In stream mode write blocks until the track takes the data, which paces this
                // loop to playback.
                audioTrack.write(buffer, 0, read);
                if (listener != null) {
                    // read and length are both the byte count; only that prefix of the reused
                    // buffer is valid.
                    listener.playOfByte(buffer, read, read);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "读取失败", e);
            ended = true;
            ok = false;
        }
        if (ended) {
            // Runs on the playback thread, where stopPlay skips the self-join.
            stopPlay(ok);
        }
    }

    /** 停止播放，回调 onFinish(success) */
    public void stopPlay(boolean success) {
        // Checking and clearing under the lock lets only the first of concurrent callers, the
        // thread or an outside stopper, run the shutdown, so onFinish fires once per playback.
        synchronized (this) {
            if (!start) {
                return;
            }
            start = false;
        }
        // A thread cannot join itself, so when playLoop ends playback it goes straight to release.
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Stopped and released only after the thread has finished writing to it.
        audioTrack.stop();
        audioTrack.release();
        if (listener != null) {
            listener.onFinish(success);
        }
    }
}

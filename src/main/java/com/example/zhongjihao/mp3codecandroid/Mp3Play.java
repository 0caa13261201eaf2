/*
 * Decodes an MP3 with JLayer and streams the 16-bit samples to an AudioTrack on a worker thread.
 * prepare must come first: it opens the bitstream, reads the first frame header for rate and
 * channel count, and builds the track with the current speed. startPlayMP3 starts decodeLoop,
 * which decodes from that first header on, drops samples before startTime, and writes the rest to
 * the track and the listener. The loop itself releases the track and closes the stream, and only a
 * stream read to its end produces onFinish(true).
 */
package com.example.zhongjihao.mp3codecandroid;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.PlaybackParams;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

/**
 * MP3 解码播放：解码出的 PCM 经 AudioTrack 播放，每块交给 playOfByteShort，播完回调 onFinish(true)。
 */
public class Mp3Play {
    private static final String TAG = "Mp3Play";
    /** 开始播放的位置（秒） */
    public float startTime;
    /** 播放倍速 */
    public float speed = 1.0f;
    /** 采样率，prepare 之后有值 */
    public int samplerate;
    private String path;
    private PlayStreamListener listener;
    private Bitstream bitstream;
    private Header firstHeader;
    private int channels;
    private AudioTrack audioTrack;
    private volatile boolean playing;
    private Thread thread;

    public Mp3Play(Context context) {
    }

    public void setListener(PlayStreamListener listener) {
        this.listener = listener;
    }

    public void setPlaySource(String path) {
        this.path = path;
    }

    /** 读第一帧得到采样率和声道数，创建 AudioTrack */
    public void prepare() throws IOException {
        bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(path)));
        try {
            // The header read here is kept and decoded first by decodeLoop, so prepare loses no
            // audio.
            firstHeader = bitstream.readFrame();
        } catch (BitstreamException e) {
            throw new IOException(e);
        }
        if (firstHeader == null) {
            throw new IOException("没有 MP3 帧：" + path);
        }
        samplerate = firstHeader.frequency();
        // Every mode except single channel is decoded as two interleaved channels.
        channels = firstHeader.mode() == Header.SINGLE_CHANNEL ? 1 : 2;
        int channelMask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(samplerate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplerate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        // speed is read here, so it must be set before prepare; later changes do not reach the
        // track.
        audioTrack.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    public void startPlayMP3() {
        playing = true;
        audioTrack.play();
        thread = new Thread(this::decodeLoop, TAG);
        thread.start();
    }

    private void decodeLoop() {
        Decoder decoder = new Decoder();
        Header header = firstHeader;
        // startTime in seconds becomes a frame index: 0.5 s at 32000 Hz is frame 16000.
        long startFrame = (long) (startTime * samplerate);
        long framesDone = 0;
        try {
            while (playing && header != null) {
                // Decodes the header already read; closeFrame then lets readFrame fetch the next
                // one.
                SampleBuffer output = (SampleBuffer) decoder.decodeFrame(header, bitstream);
                bitstream.closeFrame();
                // The buffer counts interleaved samples, so dividing by channels gives frames.
                int frames = output.getBufferLength() / channels;
                // Frames wholly before startFrame are still decoded, because the bitstream has to
                // be read in order, but they are not played.
                if (framesDone + frames > startFrame) {
                    long from = Math.max(framesDone, startFrame);
                    // Trims the head of the frame that straddles startFrame. With 1152 frames
                    // done, a 1152-frame block and startFrame 1500, from is 1500 and playback
                    // starts 348 frames into the block.
                    short[] pcm = Arrays.copyOfRange(output.getBuffer(), (int) (from - framesDone) * channels, frames * channels);
                    // Packed little-endian, the byte order of 16-bit PCM on Android.
                    ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                    bytes.asShortBuffer().put(pcm);
                    audioTrack.write(bytes.array(), 0, pcm.length * 2);
                    if (listener != null) {
                        // Passes the start of this block in seconds, from / samplerate; for
                        // example 16000 / 32000 = 0.5.
                        listener.playOfByteShort(pcm, pcm.length, pcm.length, from / (float) samplerate);
                    }
                }
                framesDone += frames;
                header = bitstream.readFrame();
            }
        } catch (JavaLayerException e) {
            Log.e(TAG, "解码失败：" + path, e);
        } finally {
            // Cleanup runs on every exit, including a stop or a decode error, so each prepare
            // serves one playback.
            audioTrack.stop();
            audioTrack.release();
            try {
                bitstream.close();
            } catch (BitstreamException e) {
                Log.e(TAG, "关闭失败：" + path, e);
            }
        }
        // header is null only after readFrame reached the end; a stop or an error leaves it set,
        // and no onFinish follows.
        if (header == null && listener != null) {
            listener.onFinish(true);
        }
    }

    /**
     * Only signals the loop and waits. The loop's finally block releases the resources.
     */
    public void stopPlayMP3() {
        playing = false;
        // Skips the join before any start, or when called from the decode thread, which could not
        // join itself.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}

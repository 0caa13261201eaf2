/*
 * Wraps the jump3r LAME port. initMP3Encoder wires the encoder modules and sets constant-bit-rate
 * output; start opens the file and a HandlerThread whose handler is handed out for position
 * notifications. addPcmData queues copies of blocks from the capture thread, and each periodic
 * notification encodes the whole queue into the file. stop quits that thread, encodes what is
 * still queued, flushes and closes LAME and the file, then reports success, path and message. The
 * queue, the LAME state and the stream are guarded by the object's monitor, and the first I/O
 * error is kept for the report.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.media.AudioRecord;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PCM 转 MP3：收到的 PCM 在录音位置通知时编码，停止时编码剩下的全部、写完文件并回调 onFinish。
 */
public class MP3Encoder implements AudioRecord.OnRecordPositionUpdateListener {
    private static final String TAG = "MP3Encoder";
    private final List<short[]> pending = new ArrayList<>();
    private String mp3Path;
    private Lame lame;
    private LameGlobalFlags gfp;
    /**
     * Empty until initMP3Encoder sizes it; encodePending grows it when a block needs more.
     */
    private byte[] mp3Buffer = new byte[0];
    private FileOutputStream out;
    /**
     * First failure message. Null means success in the report from stop.
     */
    private String error;
    private HandlerThread thread;
    private Handler handler;
    private RecordStreamListener listener;

    /** 创建目录，文件为 dir/name */
    public void setOutputPath(String dir, String name) {
        new File(dir).mkdirs();
        mp3Path = new File(dir, name).getPath();
    }

    public String getMp3Path() {
        return mp3Path;
    }

    /**
     * @param mode    LAME 的声道模式：0 立体声、1 联合立体声、2 双声道、3 单声道
     * @param bufferSize 录音的最小缓冲（字节）
     */
    public void initMP3Encoder(int channels, int inSampleRate, int outSampleRate, int bitRate, int mode, int quality, int bufferSize) {
        lame = new Lame();
        GainAnalysis ga = new GainAnalysis();
        BitStream bs = new BitStream();
        Presets p = new Presets();
        QuantizePVT qupvt = new QuantizePVT();
        Quantize qu = new Quantize();
        VBRTag vbr = new VBRTag();
        Version ver = new Version();
        ID3Tag id3 = new ID3Tag();
        Reservoir rv = new Reservoir();
        Takehiro tak = new Takehiro();
        MPGLib mpg = new MPGLib();
        Interface intf = new Interface();
        Common common = new Common();
        // Wires each module to the ones it uses, before lame_init and lame_init_params set up the
        // encoder that relies on them.
        lame.setModules(ga, bs, p, qupvt, qu, vbr, ver, id3, mpg);
        bs.setModules(ga, mpg, ver, vbr);
        id3.setModules(bs, ver);
        p.setModules(lame);
        qu.setModules(bs, rv, qupvt, tak);
        qupvt.setModules(tak, rv, lame.enc.psy);
        rv.setModules(bs);
        tak.setModules(qupvt);
        vbr.setModules(lame, bs, ver);
        mpg.setModules(intf, common);
        intf.setModules(vbr, common);

        gfp = lame.lame_init();
        gfp.num_channels = channels;
        gfp.in_samplerate = inSampleRate;
        gfp.out_samplerate = outSampleRate;
        // mode indexes MPEGMode by declaration order, so 3 selects the fourth constant; an index
        // past the enum's size throws ArrayIndexOutOfBoundsException.
        gfp.mode = MPEGMode.values()[mode];
        // With VBR off, brate is a constant rate in kbit/s, so 32 gives 32 kbit/s.
        gfp.VBR = VbrMode.vbr_off;
        gfp.brate = bitRate;
        gfp.quality = quality;
        id3.id3tag_init(gfp);
        lame.lame_init_params(gfp);
        // Sized as 7200 + 1.25 × bufferSize, so 8000 gives 17200 bytes; encodePending applies the
        // same formula per block.
        mp3Buffer = new byte[7200 + bufferSize * 5 / 4];
    }

    /** 打开输出文件，启动接收位置通知的线程 */
    public void start() {
        try {
            // If the open fails, out stays null: later writes are skipped, and stop reports the
            // error instead of throwing.
            out = new FileOutputStream(mp3Path);
        } catch (IOException e) {
            error = "无法写入文件：" + e.getMessage();
            Log.e(TAG, error, e);
        }
        // The HandlerThread is started even when the file failed to open, so getHandler returns a
        // handler after any start.
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public Handler getHandler() {
        return handler;
    }

    public void setListen(RecordStreamListener listener) {
        this.listener = listener;
    }

    /**
     * Shares the monitor with encodePending, so a block added during encoding waits for the next
     * drain instead of changing the list mid-iteration. Only the first size samples are copied.
     */
    public synchronized void addPcmData(short[] data, int size) {
        pending.add(Arrays.copyOf(data, size));
    }

    @Override
    public void onMarkerReached(AudioRecord recorder) {
    }

    @Override
    public void onPeriodicNotification(AudioRecord recorder) {
        // Runs on the thread of the Handler the listener was registered with, and encodes
        // everything queued so far.
        encodePending();
    }

    /** 编码剩下的 PCM，写完并关闭文件，回调 onFinish */
    public void stop() {
        // quitSafely lets notifications already queued run and takes no new ones. stop does not
        // wait for the looper; a notification still running is ordered by the monitor.
        thread.quitSafely();
        synchronized (this) {
            encodePending();
            // gfp is set to null after closing, so a second stop or a late notification encodes
            // nothing more.
            if (gfp != null) {
                // The flush writes the last frames LAME still holds inside.
                write(lame.lame_encode_flush(gfp, mp3Buffer, 0, mp3Buffer.length));
                lame.lame_close(gfp);
                gfp = null;
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    fail(e);
                }
            }
        }
        if (listener != null) {
            // Called outside the lock. Success means no open, write or close error was recorded.
            listener.onFinish(error == null, mp3Path, error == null ? "录制完成" : error);
        }
    }

    /**
     * Synchronized and reentrant, so the call from inside stop's lock nests.
     */
    private synchronized void encodePending() {
        if (gfp == null) {
            return;
        }
        for (short[] pcm : pending) {
            // LAME 的 int 输入为 32 位，16 位采样左移 16 位；单声道时左右声道用同一数组
            int[] samples = new int[pcm.length];
            for (int i = 0; i < pcm.length; i++) {
                samples[i] = pcm[i] << 16;
            }
            // Same sizing from the sample count: a 16000-sample block needs 7200 + 20000 = 27200
            // bytes.
            int need = 7200 + pcm.length * 5 / 4;
            if (mp3Buffer.length < need) {
                mp3Buffer = new byte[need];
            }
            // Frames per channel are the block length divided by num_channels, so a mono
            // 16000-sample block passes 16000. The result is the byte count put into mp3Buffer,
            // negative on error, which write ignores.
            write(lame.lame_encode_buffer_int(gfp, samples, samples, pcm.length / gfp.num_channels, mp3Buffer, 0, mp3Buffer.length));
        }
        // Cleared once after the loop, under the same lock as the appends.
        pending.clear();
    }

    private void write(int length) {
        // LAME returns 0 while it is still buffering; a null stream means the open failure is
        // already recorded.
        if (out == null || length <= 0) {
            return;
        }
        try {
            out.write(mp3Buffer, 0, length);
        } catch (IOException e) {
            fail(e);
        }
    }

    private void fail(IOException e) {
        // Only the first error is kept, so the final report names the earliest failure.
        if (error == null) {
            error = "写入文件失败：" + e.getMessage();
        }
        Log.e(TAG, error, e);
    }
}

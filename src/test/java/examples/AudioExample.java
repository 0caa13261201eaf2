/*
 * A manual harness that prints instead of asserting. record() feeds a WAV's samples through
 * ShadowAudioRecord at real speed, answers the permission prompt, optionally pauses and resumes,
 * stops at a given second and copies the finished file. play() registers the url's duration and
 * bit rate with Robolectric's media shadows, slows ShadowAudioTrack writes to real time and pumps
 * the main looper until the finish callback or a time limit. All times are measured from one start
 * instant, so time spent in callbacks does not shift the schedule.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;
import com.example.zhongjihao.mp3codecandroid.MediaPlayerWithParams;
import com.example.zhongjihao.mp3codecandroid.RecordModule;

import io.dcloud.feature.uniapp.common.UniModule;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The uni-app host's (and the device's) part for RecordModule, run only when named: record or play.
 * Input is system properties, described in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioExample {
    private final RecordModule module = new RecordModule();
    private Activity activity;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
    }

    /**
     * Parses any numeric property, not only seconds: durationMs and bitRate go through it too and
     * are cast to int. A value that is not a number throws NumberFormatException.
     */
    private static double seconds(String name, double otherwise) {
        return Double.parseDouble(System.getProperty(name, String.valueOf(otherwise)));
    }

    /**
     * Sleeps until start plus the given seconds. If that moment has passed, the max gives 0, since
     * Thread.sleep rejects negative values. Starting at t0 with seconds 2.5 and now at t0+1000 ms,
     * it sleeps 1500 ms.
     */
    private static void sleepUntil(long startMs, double seconds) throws InterruptedException {
        Thread.sleep(Math.max(0, startMs + (long) (seconds * 1000) - System.currentTimeMillis()));
    }

    private static String tile(Object t) {
        JSONObject tile = (JSONObject) t;
        // Flag 0 is Base64.DEFAULT. The bytes are read as little-endian 16-bit samples, an odd
        // trailing byte is dropped, and up to the first four samples are printed.
        byte[] data = Base64.decode(tile.getString("data"), 0);
        short[] pcm = new short[data.length / 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
        StringBuilder first = new StringBuilder();
        for (int i = 0; i < Math.min(4, pcm.length); i++) {
            first.append(' ').append(pcm[i]);
        }
        return "tile: duration=" + tile.get("duration") + (tile.containsKey("currentTime") ? " currentTime=" + tile.get("currentTime") : "")
                + " data=" + pcm.length * 2 + " bytes, first samples" + first;
    }

    /** -Dwav (16-bit mono at the options' sampleRate, 44-byte header), -Doptions, -Dgrant, -DpauseAt, -DresumeAt, -DstopAt, -Dout */
    @Test
    public void record() throws Exception {
        byte[] wav = Files.readAllBytes(Paths.get(System.getProperty("wav")));
        // Everything after a fixed 44-byte header is taken as samples. A file shorter than 44
        // bytes makes the array size negative and throws.
        short[] samples = new short[(wav.length - 44) / 2];
        ByteBuffer.wrap(wav, 44, samples.length * 2).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        JSONObject options = JSONObject.parseObject(System.getProperty("options", "{}"));
        // A missing or non-positive sampleRate falls back to 16000, which here only paces the
        // reads.
        int rate = options.getIntValue("sampleRate") > 0 ? options.getIntValue("sampleRate") : 16000;
        // the device's microphone: the WAV's samples in real time, then silence
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long fed;
            long since;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                since = fed == 0 ? System.currentTimeMillis() : since;
                for (int i = 0; i < size; i++, fed++) {
                    // Past the end of the WAV the source keeps delivering zeros, so the recording
                    // can run beyond the file.
                    data[offset + i] = fed < samples.length ? samples[(int) fed] : 0;
                }
                try {
                    // Paces against the first read's time rather than per chunk, so an oversleep
                    // is caught up. After 32000 samples at 16000 Hz it sleeps until since + 2000
                    // ms, or not at all if that moment is past.
                    Thread.sleep(Math.max(0, since + fed * 1000 / rate - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        CountDownLatch done = new CountDownLatch(1);
        String[] path = new String[1];
        long start = System.currentTimeMillis();
        module.startRecord(options.toJSONString(), s -> System.out.println("silence: " + s), t -> System.out.println(tile(t)), c -> {
            System.out.println("complete: " + c);
            path[0] = ((JSONObject) c).getString("path");
            done.countDown();
        });
        // A request exists only when the module asked, that is when the permission was not yet
        // granted; grant defaults to true.
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            boolean grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
            System.out.println("RECORD_AUDIO asked; the user " + (grant ? "grants" : "denies"));
            if (grant) {
                shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            }
            module.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                    new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
        if (System.getProperty("pauseAt") != null) {
            sleepUntil(start, seconds("pauseAt", 0));
            module.pauseRecord();
            System.out.println("paused");
            // resumeAt defaults to 0, so without it sleepUntil returns at once and resume follows
            // pause immediately.
            sleepUntil(start, seconds("resumeAt", 0));
            module.resumeRecord();
            System.out.println("resumed");
        }
        sleepUntil(start, seconds("stopAt", 5));
        module.stopRecord();
        // Waits at most 10 s for the completion; if it has not come, or out is unset, nothing is
        // copied.
        if (done.await(10, TimeUnit.SECONDS) && System.getProperty("out") != null) {
            Files.copy(Paths.get(path[0]), Paths.get(System.getProperty("out")), StandardCopyOption.REPLACE_EXISTING);
            System.out.println("copied to " + System.getProperty("out"));
        }
    }

    /** -Doptions (play's JSON), -Dseconds, and the device's facts of a local file: -DdurationMs, -DbitRate */
    @Test
    @Config(shadows = MediaPlayerWithParams.class)
    public void play() throws Exception {
        JSONObject options = JSONObject.parseObject(System.getProperty("options"));
        DataSource source = DataSource.toDataSource(options.getString("url"));
        // The url gets a duration in milliseconds and a preparation delay of 0 in
        // ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) seconds("durationMs", 0), 0));
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) seconds("bitRate", 0));
        // An 8000 Hz mono raw track with the given bit rate and no sample data, so a
        // MediaExtractor on this url reports bitRate in its track format.
        ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        // the device's speaker plays what is written in real time
        ShadowAudioTrack.addAudioDataListener((track, data, f) -> {
            try {
                // Sleeps as long as the bytes take to play at 16 bits per sample: 16000 bytes at
                // 8000 Hz mono take 1000 ms.
                Thread.sleep(data.length * 1000L / (f.getSampleRate() * 2L * f.getChannelCount()));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        CountDownLatch finished = new CountDownLatch(1);
        module.play(options.toJSONString(), t -> System.out.println(tile(t)), s -> System.out.println("start: " + s), f -> {
            System.out.println("finish: " + f);
            finished.countDown();
        });
        long end = System.currentTimeMillis() + (long) (seconds("seconds", 5) * 1000);
        while (finished.getCount() > 0 && System.currentTimeMillis() < end) {
            // idleFor advances the main looper's clock by 100 ms and runs what was posted, so
            // player callbacks fire. The real sleep lets background threads keep pace.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        module.stopPlayer(-1);
        System.out.println("stopPlayer; getRate: " + module.getRate(options.getString("url")));
    }
}

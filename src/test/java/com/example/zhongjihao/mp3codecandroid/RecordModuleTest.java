/*
 * Drives RecordModule as the uni-app host would: a Robolectric activity receives its permission
 * request, and ShadowAudioRecord delivers a 440 Hz sine at real speed. Tile PCM is decoded and
 * compared sample by sample with tone(), so a dropped, repeated or reordered chunk fails. The
 * finished MP3 is decoded with JLayer to check its length and level. microphone() must run before
 * startRecord, and stop() ends any recording a failed test left running, so the next test starts
 * idle.
 */
package com.example.zhongjihao.mp3codecandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** startRecord, pauseRecord, resumeRecord and stopRecord as the uni-app host calls them. */
@RunWith(RobolectricTestRunner.class)
public class RecordModuleTest {
    /**
     * Rate of the synthetic tone and of its pacing: 16000 samples take one second to deliver, so a
     * 1500 ms test sleep yields about 24000 samples.
     */
    private static final int RATE = 16000;
    /**
     * Copy-on-write lists, because the module's callbacks add from a background thread while the
     * test thread reads them.
     */
    private final List<JSONObject> tiles = new CopyOnWriteArrayList<>();
    private final List<JSONObject> silences = new CopyOnWriteArrayList<>();
    private final List<JSONObject> completions = new CopyOnWriteArrayList<>();
    private final RecordModule module = new RecordModule();
    private Activity activity;
    /**
     * The reader thread writes this and the test thread reads it, hence volatile. It is also the
     * running sample index, so each read continues the sine where the last one ended.
     */
    private volatile int samplesFed;

    @Before
    public void host() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
    }

    @After
    public void stop() {
        module.stopRecord();
    }

    /** The device's part: a 440 Hz tone of the given amplitude, delivered in real time. */
    private void microphone(int amplitude) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = tone(amplitude, samplesFed + i);
                }
                samplesFed += size;
                try {
                    // Pacing: a chunk of 4000 samples sleeps 4000*1000/16000 = 250 ms. Integer
                    // division rounds shorter chunks down, so 100 samples sleep 6 ms, not 6.25.
                    Thread.sleep(size * 1000L / RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /**
     * Math.PI makes the arithmetic double, so 440*i cannot overflow int. The cast truncates toward
     * zero, and the assertions match exactly because they call this same function. A peak of 10000
     * gives an RMS of 10000/√2 ≈ 7071.
     */
    private static short tone(int amplitude, int i) {
        return (short) (amplitude * Math.sin(2 * Math.PI * 440 * i / RATE));
    }

    private void startRecord(String options) {
        module.startRecord(options, s -> silences.add((JSONObject) s), t -> tiles.add((JSONObject) t), c -> completions.add((JSONObject) c));
    }

    /**
     * Reads MP3 frames until readFrame returns null and appends each frame's decoded 16-bit
     * samples, growing the array one frame at a time. closeFrame sits in the loop update, so it
     * runs after each decoded frame and before the next readFrame.
     */
    static short[] decodeMp3(String path) throws Exception {
        short[] all = new short[0];
        try (InputStream in = new FileInputStream(path)) {
            Bitstream bitstream = new Bitstream(in);
            Decoder decoder = new Decoder();
            for (Header h; (h = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
                int n = all.length;
                all = java.util.Arrays.copyOf(all, n + out.getBufferLength());
                System.arraycopy(out.getBuffer(), 0, all, n, out.getBufferLength());
            }
        }
        return all;
    }

    private static double rms(short[] pcm) {
        double sum = 0;
        for (short s : pcm) {
            sum += s * (double) s;
        }
        return Math.sqrt(sum / pcm.length);
    }

    /** The PCM of all tiles, in order. */
    private short[] tileSamples() {
        // Sized for every sample fed, which is the most the tiles can hold; tiles carrying more
        // bytes would make put throw BufferOverflowException. The tiles' 16-bit samples are read
        // in little-endian order, and position()/2 counts the whole samples written.
        ByteBuffer tilePcm = ByteBuffer.allocate(samplesFed * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (JSONObject tile : tiles) {
            tilePcm.put(Base64.decode(tile.getString("data"), Base64.NO_WRAP));
        }
        short[] sent = new short[tilePcm.position() / 2];
        ((ByteBuffer) tilePcm.flip()).asShortBuffer().get(sent);
        return sent;
    }

    @Test
    public void recordsTheMicToMp3AfterTheHostGrantsThePermission() throws Exception {
        microphone(10000);
        startRecord("{\"tileCallBackTime\":0.2,\"personCheckTime\":0.5,\"voiceMinValue\":50}");
        // Without the permission, startRecord only requests RECORD_AUDIO and does not start
        // recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(AudioGather.getInstance().isRecording());

        // The shadow application is granted first so a later permission check passes. The result
        // is then delivered as the system would deliver it, with request code 1.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // About 24000 samples arrive in 1.5 s, so a 0.2 s tile interval must have produced at
        // least three tiles.
        Thread.sleep(1500);
        module.stopRecord();

        // tiles carry the PCM that came in, in order, and the clock
        assertTrue(tiles.size() >= 3);
        short[] sent = tileSamples();
        for (int i = 0; i < sent.length; i++) {
            assertEquals(tone(10000, i), sent[i]);
        }
        assertTrue(Double.parseDouble(tiles.get(tiles.size() - 1).getString("duration")) >= 1.0);
        assertTrue("a loud tone is speech", silences.isEmpty());

        // stop finishes the MP3: about the recorded length and level
        assertEquals(1, completions.size());
        JSONObject done = completions.get(0);
        assertEquals(true, done.get("isSuccees"));
        short[] decoded = decodeMp3(done.getString("path"));
        assertTrue(done.getString("path").endsWith(".mp3"));
        // 3000 samples is about 0.19 s at 16000 Hz, which leaves room for encoder padding and the
        // chunk read at stop.
        assertTrue(decoded.length + " vs " + samplesFed, Math.abs(decoded.length - samplesFed) < 3000);
        // The expected RMS of a sine with peak 10000 is about 7071; the margin of 1500 allows for
        // lossy encoding.
        assertEquals(10000 / Math.sqrt(2), rms(decoded), 1500);
    }

    @Test
    public void aNewRecordingsTilesCarryOnlyItsOwnPcm() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(10000);
        // no tile within 0.6 s at a 1 s interval, so what was read is still waiting at stop
        startRecord("{\"tileCallBackTime\":1}");
        Thread.sleep(600);
        module.stopRecord();
        assertTrue(tiles.isEmpty());

        // Reset so that the second recording's tone starts at index 0 and tileSamples sizes its
        // buffer for this recording alone.
        samplesFed = 0;
        // A different amplitude: any PCM left over from the first recording, with its peak of
        // 10000, would differ from tone(5000, i) at the start.
        microphone(5000);
        startRecord("{\"tileCallBackTime\":0.2}");
        Thread.sleep(1000);
        module.stopRecord();
        short[] sent = tileSamples();
        assertTrue(sent.length > 0);
        for (int i = 0; i < sent.length; i++) {
            assertEquals(tone(5000, i), sent[i]);
        }
    }

    @Test
    public void pauseLeavesThePausedSpanOut() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        microphone(10000);
        startRecord("{\"tileCallBackTime\":0.2}");
        Thread.sleep(700);
        module.pauseRecord();
        int fedAtPause = samplesFed;
        Thread.sleep(1000);
        int skipped = samplesFed - fedAtPause;
        module.resumeRecord();
        Thread.sleep(700);
        module.stopRecord();

        double duration = Double.parseDouble(tiles.get(tiles.size() - 1).getString("duration"));
        // 1.4 s recorded, plus at most the 250 ms chunk in flight at stop; counting the pause would give 2.4 s or more
        assertTrue("duration " + duration, duration > 1.0 && duration < 1.9);
        short[] decoded = decodeMp3(completions.get(0).getString("path"));
        // Samples read while paused are subtracted. The tolerance adds RATE/4 = 4000 samples to
        // the usual 3000, 7000 in all, for one more quarter-second chunk around pause and resume.
        assertTrue(decoded.length + " vs " + samplesFed, Math.abs(decoded.length - (samplesFed - skipped)) < 3000 + RATE / 4);
    }

    @Test
    public void deniedPermissionStartsNothing() throws Exception {
        microphone(10000);
        startRecord("{}");
        module.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        Thread.sleep(500);
        assertFalse(AudioGather.getInstance().isRecording());
        assertTrue(tiles.isEmpty());
    }

    @Test
    public void quietInputGivesTheSilenceCallbackAfterPersonCheckTime() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Amplitude 0 makes every sample 0, below voiceMinValue 50.
        microphone(0);
        startRecord("{\"personCheckTime\":0.5,\"voiceMinValue\":50}");
        // At 0.3 s the 0.5 s personCheckTime has not passed, so no silence callback is expected
        // yet; by 1.3 s it has passed.
        Thread.sleep(300);
        assertTrue(silences.isEmpty());
        Thread.sleep(1000);
        assertFalse(silences.isEmpty());
    }
}

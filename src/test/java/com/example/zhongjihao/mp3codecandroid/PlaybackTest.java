/*
 * Robolectric tests that drive RecordModule.play with JSON options and three callbacks collecting
 * position tiles, start reports and finish reports. The audio-data listener acts as the speaker:
 * it records every AudioTrack write and sleeps for the write's real duration, so playback takes
 * real time and a stop can land mid-stream. The MediaPlayer create listener collects each player
 * shadow, so tests can check the state of players the module made. Media length and bit rate are
 * registered with the shadows before each play.
 */
package com.example.zhongjihao.mp3codecandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaFormat;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** play, stopPlayer and getRate as the uni-app host calls them. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final RecordModule module = new RecordModule();
    /**
     * Position tiles arrive on playback threads while the test reads them, hence a copy-on-write
     * list.
     */
    private final List<JSONObject> tiles = new CopyOnWriteArrayList<>();
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Blocking queues let a test wait, up to a timeout, for start and finish reports that arrive
     * asynchronously.
     */
    private final BlockingQueue<JSONObject> starts = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> finishes = new LinkedBlockingQueue<>();
    /**
     * Guarded by its own monitor, because playback threads write while the test reads.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Speed of the last track written to; volatile because the playback thread sets it.
     */
    private volatile float trackSpeed;
    private File dir;

    /** The device's part: the AudioTrack plays what is written in real time. */
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (written) {
            written.write(data, 0, data.length);
        }
        trackSpeed = track.getPlaybackParams().getSpeed();
        try {
            // Sleeps bytes over bytes per second of 16-bit PCM: 2000 bytes of 8000 Hz mono take
            // 2000*1000/(8000*2*1) = 125 ms. Speed is not applied, so playback at 1.5 still takes
            // real-time length.
            Thread.sleep(data.length * 1000L / (format.getSampleRate() * 2L * format.getChannelCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    };

    @Before
    public void host() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity gives the module its host instance; its cache directory holds the test
        // files.
        module.mUniSDKInstance = new UniModule.UniSDKInstance(activity);
        dir = activity.getCacheDir();
        ShadowAudioTrack.addAudioDataListener(speaker);
        // The audio listener is removed after each test and added again in each setup.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stop() {
        // Stops every player, so no playback thread keeps writing into the next test's capture.
        module.stopPlayerAll();
        ShadowAudioTrack.removeAudioDataListener(speaker);
    }

    private void play(String options) throws Exception {
        module.play(options, t -> tiles.add((JSONObject) t), s -> starts.add((JSONObject) s), f -> finishes.add((JSONObject) f));
    }

    /** The device's part: the media the host can open, with its length and bit rate. */
    private static void register(String path, int durationMs, int bitRate) {
        // The player shadow needs the duration of the source, and the extractor track carries the
        // bit rate that the start reports and getRate are expected to return.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        // Only KEY_BIT_RATE in this raw format is checked; its rate and channels do not enter the
        // assertions.
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[0]);
    }

    /**
     * Packs little-endian, the order the players write 16-bit samples in.
     */
    private static byte[] bytes(short[] pcm) {
        ByteBuffer buffer = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(pcm);
        return buffer.array();
    }

    /** One second of 8 kHz mono 16-bit PCM, sample i = i. */
    private String wav() throws Exception {
        short[] pcm = new short[8000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) i;
        }
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte header: RIFF size 36 + 16000, a 16-byte fmt chunk (format 1, mono, 8000 Hz,
        // 16000 bytes/s, blockAlign 2, 16 bits), then a data header for 16000 bytes.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length * 2);
        File file = new File(dir, "ramp.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(bytes(pcm));
        }
        // Registered as 1000 ms at 128000 bit/s; the start report's totalTime and sampleRate are
        // expected to match these, not the header.
        register(file.getPath(), 1000, 128000);
        return file.getPath();
    }

    private byte[] writtenBytes() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    @Test
    public void mp3PlaysToTheEndThroughTheDecoder() throws Exception {
        // Builds a real MP3: one second of a 440 Hz tone, 16000 Hz mono, 32 kbit/s, mode 3,
        // quality 7.
        MP3Encoder encoder = new MP3Encoder();
        encoder.setOutputPath(dir.getPath(), "tone.mp3");
        encoder.initMP3Encoder(1, 16000, 16000, 32, 3, 7, 8000);
        encoder.start();
        short[] tone = new short[16000];
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        // stop encodes the queued block, so no position notification is needed to get a complete
        // file.
        encoder.addPcmData(tone, tone.length);
        encoder.stop();
        // The bit rate 32000 is expected back as sampleRate at both places in the start report.
        register(encoder.getMp3Path(), 1000, 32000);

        play("{\"url\":\"" + encoder.getMp3Path() + "\"}");
        JSONObject start = starts.poll(5, TimeUnit.SECONDS);
        assertEquals(true, start.get("issucess"));
        assertEquals(32000, start.getIntValue("sampleRate"));
        assertEquals(32000, start.getJSONObject("property").getIntValue("sampleRate"));
        assertEquals(1.0f, start.getJSONObject("property").getFloatValue("totalTime"), 0.001);
        // The MediaPlayer that served the length is expected to be released (END) when the file
        // plays through the decoder.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        assertNotNull("finish", finishes.poll(5, TimeUnit.SECONDS));
        // Tiles must be at least three, with strictly increasing currentTime, the last between 0.5
        // and 1.2 s for about one second of audio.
        assertTrue(tiles.size() >= 3);
        float last = -1;
        for (JSONObject tile : tiles) {
            assertTrue(tile.getFloatValue("currentTime") > last);
            last = tile.getFloatValue("currentTime");
        }
        assertTrue(last > 0.5 && last < 1.2);
        // The track must receive exactly RecordModuleTest.decodeMp3's samples, packed
        // little-endian, from the first one on.
        assertArrayEquals(bytes(RecordModuleTest.decodeMp3(encoder.getMp3Path())), writtenBytes());
    }

    @Test
    public void wavPlaysFromStartTimeAtSpeedAndStopsAtTheEndWithoutLoop() throws Exception {
        String wav = wav();
        // startTime 0.5 at 8000 Hz with blockAlign 2 skips 8000 bytes of data; loop 0 ends at the
        // data's end.
        play("{\"url\":\"" + wav + "\",\"startTime\":0.5,\"speed\":1.5,\"loop\":0}");
        JSONObject start = starts.poll(5, TimeUnit.SECONDS);
        assertEquals(true, start.get("issucess"));
        assertEquals(1.0f, start.getFloatValue("totalTime"), 0.001);
        assertEquals(128000, start.getIntValue("sampleRate"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());

        // Waits up to 5 s for the thread to end playback by itself; the remaining 8000 bytes take
        // about 500 ms of the speaker's sleeps.
        for (int i = 0; i < 50 && AudioTrackManager.getInstance().isStart(); i++) {
            Thread.sleep(100);
        }
        assertFalse(AudioTrackManager.getInstance().isStart());
        byte[] file = java.nio.file.Files.readAllBytes(new File(wav).toPath());
        // Exactly the bytes from header plus 8000 to the end of the file: the half second after
        // startTime, played once.
        assertArrayEquals(Arrays.copyOfRange(file, 44 + 8000, file.length), writtenBytes());
        // The speed reaches the AudioTrack's PlaybackParams, which the speaker reads back.
        assertEquals(1.5f, trackSpeed, 0.001);
        assertFalse(tiles.isEmpty());
        byte[] tilePcm = android.util.Base64.decode(tiles.get(0).getString("data"), 0);
        // Latin-1 maps each byte to one character, so contains checks that the tile's base64 data
        // is a contiguous run of the file's bytes.
        assertTrue(new String(file, "ISO-8859-1").contains(new String(tilePcm, "ISO-8859-1")));
    }

    @Test
    @Config(shadows = MediaPlayerWithParams.class)
    public void wavWithLoopPlaysAgainFromTheStartUntilStopPlayer() throws Exception {
        String wav = wav();
        play("{\"url\":\"" + wav + "\",\"startTime\":0.5,\"loop\":1}");
        // After 1 s of real time the half-second tail has played and the loop has gone back to the
        // start.
        Thread.sleep(1000);
        assertTrue(AudioTrackManager.getInstance().isStart());
        // a url started meanwhile stops with it
        String url = "http://localhost/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        play("{\"url\":\"" + url + "\"}");
        // stopPlayer(-1) is expected to stop both the WAV thread and the media player started
        // after it.
        module.stopPlayer(-1);
        assertFalse(AudioTrackManager.getInstance().isStart());
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(players.size() - 1).getState());
        byte[] file = java.nio.file.Files.readAllBytes(new File(wav).toPath());
        byte[] played = writtenBytes();
        assertTrue(played.length > 8000);
        // The first 8000 bytes written are the tail after startTime; the next 1000 must be the
        // start of the data, so the loop goes back to offset 0 and not to startTime.
        assertArrayEquals(Arrays.copyOfRange(file, 44, 44 + 1000), Arrays.copyOfRange(played, 8000, 9000));
    }

    @Test
    @Config(shadows = MediaPlayerWithParams.class)
    public void urlPlaysThroughMediaPlayerWithPositionTilesUntilStopPlayer() throws Exception {
        String url = "http://localhost/song.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // speed 2 is kept by the shadow's stored PlaybackParams.
        play("{\"url\":\"" + url + "\",\"speed\":2}");
        // After 1500 ms of main-looper time the last tile is expected to carry duration "1.5".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        Thread.sleep(300);
        assertEquals("1.5", tiles.get(tiles.size() - 1).getString("duration"));

        // a second url replaces the first player and its tiles
        play("{\"url\":\"" + url + "\"}");
        // Starting the second play is expected to release the first player.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        module.stopPlayer(-1);
        int count = tiles.size();
        Thread.sleep(300);
        // No tile may arrive in the 300 ms after stopPlayer, so position reports stop with the
        // player.
        assertEquals(count, tiles.size());
    }

    @Test
    public void getRateReadsTheFirstAudioTracksBitRate() throws Exception {
        String path = new File(dir, "clip.m4a").getPath();
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[0]);
        // A file whose only track is video gives 0. After an audio track at 96000 is registered as
        // well, that audio track's rate is returned.
        assertEquals(0, module.getRate(path));
        register(path, 1000, 96000);
        assertEquals(96000, module.getRate(path));
    }
}

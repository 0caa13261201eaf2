/*
 * Bridges microphone recording and audio playback to uni-app JavaScript through UniJSMethod calls,
 * and reports results through kept-alive callbacks. Recording runs startRecord, then a permission
 * check, then startRealRecord. There each PCM chunk from AudioGather is measured for loudness,
 * gathered into base64 tiles for tileCallBack and handed to an MP3 encoder, whose finish event
 * reaches completCallBack. Playback picks a player from the URL text: Mp3Play for local .mp3
 * files, AudioTrackManager for other local paths containing "wav", and MediaPlayer with a 100 ms
 * Timer for everything else. Callbacks, thresholds and throttle timestamps live in shared fields,
 * so options persist between calls and the last startRecord or play decides where tile data goes.
 */
package com.example.zhongjihao.mp3codecandroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class RecordModule extends UniModule {
    private static final int PERMISSION_REQUEST_CODE = 1;
    private Mp3Play mp3Play;//解码器
    private UniJSCallback completCallBack;//录制完成
    private UniJSCallback personCallBack;//判断是否说话失败
    /**
     * Both startRecord and play overwrite this, so recording tiles and playback tiles go to
     * whichever caller set it last.
     */
    private UniJSCallback tileCallBack;//录制过程返回数据
    private UniJSCallback playCallBack;//播放回调
    /**
     * Decibel threshold compared with getDB results. In startRealRecord a chunk counts as speech
     * only when strictly above it, so a chunk at exactly 50 still counts as quiet.
     */
    private int voiceMinValue = 50;
    private int voiceSampleRate = 16000;
    /**
     * Seconds of quiet before personCallBack fires. It is multiplied by 1000 for comparison with
     * millisecond timestamps, so 3 becomes 3000 ms.
     */
    private float personCheckTime=3;
    /**
     * Seconds between tile emissions while recording. For example, 0.2 becomes a 200 ms window.
     */
    private double tileCallBackTime=0.2;
    /**
     * Zero means no throttle window is open. The trackManager listener and the Mp3Play listener
     * both read and reset this field.
     */
    private long timeOfLastInvokePlayCallback=0;
    private long timeOfLastInvokeTileCallback=0;
    private long timeOfLastDBValueLessThanPreset = 0L;//记录分贝小于预设值的时间点
    /**
     * PCM samples gathered since the last tile emission. It is emptied after each emission and at
     * the start of each startRealRecord.
     */
    private short[] temp = new short[0];
    private Timer timer;
    private MediaPlayer mediaPlayer;
    private String mp3Path;

    private AudioRecorder audioRecorder;
    private AudioTrackManager trackManager;
    private PausableMillimeter millimeter;
    private PausableMillimeter playMillimeter;
    private AudioGather audioRecord;//录制PCM 转换 MP3

    public RecordModule() {
        audioRecorder = AudioRecorder.getInstance();
        trackManager = AudioTrackManager.getInstance();
        // millimeter times the recording and supplies the "duration" of recording tiles, while
        // playMillimeter does the same for playback.
        millimeter = new PausableMillimeter(null);
        playMillimeter = new PausableMillimeter(null);
        audioRecord = AudioGather.getInstance();

        // This listener checks silence and throttles tiles per byte chunk. It sends only the
        // current chunk's bytes, not an accumulated buffer.
        audioRecorder.setListener(new RecordStreamListener() {
            @Override
            public void recordOfByte(byte[] data, int begin, int end, int length, double db) {
                // The quiet timestamp is set on the first quiet chunk. A later quiet chunk fires
                // personCallBack once the time since that stamp reaches personCheckTime * 1000.
                // The stamp then returns to 0 so the next quiet chunk opens a new window.
                if (db < voiceMinValue) {
                    if (timeOfLastDBValueLessThanPreset == 0) {
                        timeOfLastDBValueLessThanPreset = System.currentTimeMillis();
                    } else if (timeOfLastDBValueLessThanPreset != 0 &&  (System.currentTimeMillis() - timeOfLastDBValueLessThanPreset) >= (personCheckTime * 1000)) {
                        //分贝值小于预设值的状态持续了personCheckTime秒，认为是真的没人说话了,触发回调
                        if(personCallBack!=null){
                            personCallBack.invokeAndKeepAlive(new JSONObject());
                        }

                        timeOfLastDBValueLessThanPreset = 0L;
                    }
                }
                // The first chunk after a reset only stamps the time and emits nothing. A later
                // chunk emits once tileCallBackTime * 1000 ms have passed, truncated to long, so
                // 0.25 gives 250 ms. Resetting to 0 afterwards means the chunk after an emission
                // only stamps again.
                if (timeOfLastInvokeTileCallback == 0) {
                    timeOfLastInvokeTileCallback = System.currentTimeMillis();
                } else if (timeOfLastInvokeTileCallback != 0 && (System.currentTimeMillis() - timeOfLastInvokeTileCallback) >= (long) (tileCallBackTime * 1000)) {
                    // Only the first `length` bytes of the buffer are encoded; NO_WRAP keeps the
                    // base64 on one line.
                    String shortToBase64= new String(Base64.encode(Arrays.copyOf(data, length), Base64.NO_WRAP));
                    // 创建JSON对象
                    JSONObject jsonObject = new JSONObject();
                    // The elapsed value is divided by 1000 and formatted to one decimal, so 12345
                    // becomes "12.3".
                    jsonObject.put("duration", String.format("%.1f", (double) millimeter.getElapsedTime()/1000));
                    jsonObject.put("data", shortToBase64);
                    if(tileCallBack!=null){
                        tileCallBack.invokeAndKeepAlive(jsonObject);
                    }
                    timeOfLastInvokeTileCallback = 0;
                    Log.e("Rain", "时长:" + jsonObject);
                }
            }

            @Override
            public void onFinish(boolean success, String path, String des) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSuccees", success);
                jsonObject.put("path", path);
                jsonObject.put("msg", des);
                Log.e("Rain", "录制完成：" + success + "---" + path + "---" + des);
                if(completCallBack!=null){
                    completCallBack.invokeAndKeepAlive(jsonObject);
                }
            }
        });
        trackManager.setListener(new PlayStreamListener() {
            @Override
            public void playOfByteShort(short[] data, int read, int length, float duration) {

            }

            @Override
            public void playOfByte(byte[] data, int read, int length) {
                if (timeOfLastInvokePlayCallback == 0) {
                    timeOfLastInvokePlayCallback = System.currentTimeMillis();
                } else if (timeOfLastInvokePlayCallback != 0 && (System.currentTimeMillis() - timeOfLastInvokePlayCallback) >= 100) {
                    String shortToBase64= new String(Base64.encode(Arrays.copyOf(data, length), Base64.NO_WRAP));
                    // 创建JSON对象
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("duration", String.format("%.1f", (double) playMillimeter.getElapsedTime()/1000));
                    jsonObject.put("data", shortToBase64);
                    if(tileCallBack!=null){
                        tileCallBack.invokeAndKeepAlive(jsonObject);
                    }
                    timeOfLastInvokePlayCallback = 0;
                    Log.e("Rain", "时长:" + jsonObject);
                }
            }

            @Override
            public void onFinish(boolean success) {
                // Finishing track playback only stops the playback clock; no JavaScript callback
                // is invoked from this listener.
                playMillimeter.reset();
                playMillimeter.release();
            }
        });
    }


    /**
     * 开始录制
     * 采样率默认  16000  mic单声道
     */
    @UniJSMethod(uiThread = false)
    public void startRecord(String optionJson,UniJSCallback personCallBack,UniJSCallback tileCallBack,UniJSCallback completCallBack) {
        this.personCallBack=personCallBack;
        this.tileCallBack=tileCallBack;
        this.completCallBack=completCallBack;
        // Keys missing from the options keep the values from the previous call, not the field
        // defaults.
        JSONObject jsonObject = JSON.parseObject(optionJson);
        if (jsonObject.containsKey("voiceMinValue")) {
            voiceMinValue = jsonObject.getIntValue("voiceMinValue");
        }
        if (jsonObject.containsKey("sampleRate")) {
            voiceSampleRate = jsonObject.getIntValue("sampleRate");
        }
        if (jsonObject.containsKey("personCheckTime")) {
            personCheckTime = jsonObject.getFloat("personCheckTime");
        }
        if (jsonObject.containsKey("tileCallBackTime")) {
            tileCallBackTime = jsonObject.getDouble("tileCallBackTime");
        }
        // The recording clock starts here, before startMP3Record, and so before the permission
        // result.
        millimeter.startUpdating();

        startMP3Record();
    }

    /**
     * 暂停录制
     */
    @UniJSMethod
    public void pauseRecord() {
        if(audioRecord!=null&&audioRecord.isRecording()){
            audioRecord.pauseRecord();
        }
        // The clock is paused even when AudioGather is not recording.
        millimeter.pause();
    }

    /**
     * 恢复录制
     */
    @UniJSMethod
    public void resumeRecord() {
        if(audioRecord!=null && audioRecord.isRecording()){
            audioRecord.resumeRecord();
        }
        millimeter.resume();
    }

    /**
     * 停止录制
     */
    @UniJSMethod
    public void stopRecord() {
        if(audioRecord!=null&&audioRecord.isRecording()){
            audioRecord.stopRecord();
        }
        // reset and release run even when nothing was recording.
        millimeter.reset();
        millimeter.release();
    }

    /**
     *     url,是） mp3地址
     *     loop, 否） 是否循环播放（1为循环），默认循环
     *     speed  否） 播放倍速，默认 1.0
     */
    @UniJSMethod
    public void play(String optionJson,UniJSCallback tileCallBack,UniJSCallback playCallBack,UniJSCallback finishCallBack) throws IOException {
        JSONObject jsonObject = JSON.parseObject(optionJson);
        this.playCallBack=playCallBack;
        this.tileCallBack=tileCallBack;
        String url = "";
        boolean looping = true;
        float speed = 1.0f;
        float startTime = 0;
        if(jsonObject.containsKey("url")){
            url = jsonObject.getString("url");
        }
        if(jsonObject.containsKey("loop")){
            // Only the value 1 enables looping; any other value present disables it, and an absent
            // key leaves looping on.
            looping = jsonObject.getIntValue("loop") == 1;
        }
        if(jsonObject.containsKey("speed")){
            speed = jsonObject.getFloat("speed");
        }
        if(jsonObject.containsKey("startTime")){
            startTime = jsonObject.getFloat("startTime");
        }
        if(mp3Play != null) {
            mp3Play.stopPlayMP3();
        }

        // FileUtils.rootPath is set to the app's external Downloads directory on every play call.
        FileUtils.rootPath = mUniSDKInstance.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
        // A url containing "http" anywhere always goes to the MediaPlayer branch. Note that "wav"
        // is matched without a dot.
        if(!url.contains("http") && (url.contains(".mp3") || url.contains("wav"))){
            if(url.contains(".mp3")) {
                mp3Play = new Mp3Play(mUniSDKInstance.getContext());
                mp3Play.startTime = startTime;
                mp3Play.speed = speed;
                mp3Play.setListener(new PlayStreamListener() {
                    @Override
                    // data是short是的  调这个
                    public void playOfByteShort(short[] data, int read, int length, float duration) {
                        // The short-array listener throttles at 100 ms and sends the whole decoded
                        // buffer, plus the player-reported position as currentTime.
                        if (timeOfLastInvokePlayCallback == 0) {
                            timeOfLastInvokePlayCallback = System.currentTimeMillis();
                        } else if (timeOfLastInvokePlayCallback != 0 && (System.currentTimeMillis() - timeOfLastInvokePlayCallback) >= 100) {
                            String shortToBase64= encodeShortArrayToBase64(data);
                            // 创建JSON对象
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("duration", String.format("%.1f", (double) playMillimeter.getElapsedTime()/1000));
                            jsonObject.put("data", shortToBase64);
                            jsonObject.put("currentTime", duration);
                            if(tileCallBack!=null){
                                tileCallBack.invokeAndKeepAlive(jsonObject);
                            }
                            timeOfLastInvokePlayCallback = 0;
                            Log.e("Rain", "时长:" + jsonObject);
                        }
                    }
                    // Packs each sample little-endian, low byte first, the same way as the
                    // class-level helper.
                    private String encodeShortArrayToBase64(short[] shortArray) {
                        // 将short数组转换为字节数组
                        byte[] byteArray = new byte[shortArray.length * 2];
                        for (int i = 0; i < shortArray.length; i++) {
                            byteArray[i * 2] = (byte) (shortArray[i] & 0xFF);
                            byteArray[i * 2 + 1] = (byte) ((shortArray[i] & 0xFF00) >> 8);
                        }
                        // 将字节数组编码为Base64字符串
                        return new String(Base64.encode(byteArray, Base64.NO_WRAP));
                    }

                    @Override
                    public void playOfByte(byte[] data, int read, int length) {

                    }

                    @Override
                    public void onFinish(boolean success) {
                        // Here, unlike the track player's listener, the end of playback also
                        // notifies finishCallBack.
                        playMillimeter.reset();
                        playMillimeter.release();
                        if(finishCallBack != null){
                            finishCallBack.invokeAndKeepAlive(new JSONObject());
                        }
                    }
                });
                mp3Play.setPlaySource(url);
                mp3Play.prepare();
                mp3Play.startPlayMP3();
                playMillimeter.startUpdating();
                JSONObject playJson = new JSONObject();
                playJson.put("issucess", true);
                playJson.put("playerId", -1);
                playJson.put("msg", "");
                JSONObject property = new JSONObject();
                // The reported sampleRate is twice the decoder's samplerate field.
                property.put("sampleRate", mp3Play.samplerate*2);

                float totalTime = 0;
                MediaPlayer   mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepare();
                    // getDuration returns milliseconds, so 185000 becomes 185.0 seconds. If
                    // setDataSource or prepare throws IOException, totalTime stays 0 and the
                    // temporary player is still released.
                    totalTime = mediaPlayer.getDuration() * 0.001f;
                } catch (IOException e) {

                }
                mediaPlayer.release();

                property.put("totalTime", totalTime);
                playJson.put("property", property);
                // Inside this branch the url never contains "http", so this always stores
                // getRate(url), which is a bit rate.
                playJson.put("sampleRate",url.contains("http")?0:getRate(url));
                if(playCallBack != null){
                    playCallBack.invokeAndKeepAlive(playJson);
                }
            } else {
                // startTime is converted from seconds to milliseconds, so 1.5 becomes 1500.
                // finishCallBack is not wired here; this player's end is handled by the
                // constructor listener.
                trackManager.startPlay(url, speed, looping, (long) (startTime * 1000));
                playMillimeter.startUpdating();

                JSONObject playJson = new JSONObject();
                playJson.put("issucess", true);
                playJson.put("playerId", -1);
                playJson.put("msg", "");
                JSONObject property = new JSONObject();
                // Unlike the mp3 branch, this branch also puts totalTime at the top level of the
                // start JSON.
                property.put("sampleRate", getRate(url));
                float totalTime = 0;
                MediaPlayer   mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(url);
                    mediaPlayer.prepare();
                    totalTime = mediaPlayer.getDuration() * 0.001f;
                } catch (IOException e) {

                }
                mediaPlayer.release();

                property.put("totalTime", totalTime);
                playJson.put("property", property);
                playJson.put("totalTime", totalTime);
                playJson.put("sampleRate",url.contains("http")?0:getRate(url));
                if(playCallBack != null){
                    playCallBack.invokeAndKeepAlive(playJson);
                }
            }

        }else {

            // This branch sends no start JSON and never calls finishCallBack. An IOException from
            // setDataSource or prepare propagates to the caller. An earlier url player and its
            // timer are stopped and released first.
            if(timer!=null){
                timer.cancel();
            }
            if(mediaPlayer != null){
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            // prepare is synchronous, so for a remote url this call waits until the source is
            // ready.
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepare();
            mediaPlayer.setLooping(looping);

            if(startTime > 0){
                // seekTo takes milliseconds, so 2.5 seconds becomes 2500.
                mediaPlayer.seekTo((int) (startTime * 1000));
            }

            // setPlaybackParams is available only from Android API 23.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(speed));
            mediaPlayer.start();
            timer = new Timer();

            // The task runs on the Timer's own thread and reads the mediaPlayer field, reporting
            // its position in seconds with empty data every 100 ms after a 100 ms delay.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // 创建JSON对象
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("duration", String.format("%.1f", (double) mediaPlayer.getCurrentPosition()/1000));
                    jsonObject.put("data", "");
                    if(tileCallBack!=null){
                        tileCallBack.invokeAndKeepAlive(jsonObject);
                    }
                    Log.e("Rain", "时长:" + jsonObject);
                }
            }, 100, 100);

            // With looping enabled MediaPlayer restarts instead of completing, so the timer keeps
            // ticking until stopPlayer or the next play cancels it.
            mediaPlayer.setOnCompletionListener((player) -> {
                timer.cancel();
            });


        }
    }

    /**
     *      playerId 当前未使用，总是停止所有播放
     */
    @UniJSMethod
    public void stopPlayer(int playerId) {
        if(mp3Play != null) {
            mp3Play.stopPlayMP3();
        }


        // Both the track player and MediaPlayer are stopped, and the timer is cancelled.
        if(trackManager.isStart()){
            trackManager.stopPlay(false);
        }
        if(mediaPlayer != null){
            // The player is only stopped here; it is released when the next play call reaches the
            // MediaPlayer branch.
            mediaPlayer.stop();
        }
        if(timer!=null){
            timer.cancel();
        }
        playMillimeter.reset();
        playMillimeter.release();
    }


    @UniJSMethod
    public void stopPlayerAll() {
        stopPlayer(-1);
    }

    /**
     * Returns the bit rate (KEY_BIT_RATE) of the first audio track, not a sample rate. It returns
     * 0 when no audio track exists or when any step throws, for example when the format lacks that
     * key. The extractor is released on both paths.
     */
    public int getRate(String pathSrc) {
        int rate = 0;
        // 创建MediaExtractor实例
        MediaExtractor extractor = new MediaExtractor();
        try {
            // 设置数据源
            extractor.setDataSource(pathSrc);

            // 选择音频轨道
            int audioTrackIndex = selectTrack(extractor);
            if (audioTrackIndex >= 0) {
                // 选择音频轨道
                extractor.selectTrack(audioTrackIndex);
                // 获取音频格式
                MediaFormat format = extractor.getTrackFormat(audioTrackIndex);
                // 获取码率
                rate = format.getInteger(MediaFormat.KEY_BIT_RATE);
                System.out.println("音频文件的码率：" + rate + " bps");
            }

            // 释放资源
            extractor.release();
        } catch (Exception e) {
            e.printStackTrace();
            rate = 0;
            extractor.release();
        }
        return rate;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if there is
     * none.
     */
    private int selectTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }


    private void startMP3Record() {
        // If permission is missing, the request is sent and this call returns. Recording then
        // starts only from onRequestPermissionsResult. The context must be an Activity for the
        // cast to succeed.
        if (ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 如果没有权限，则动态请求权限
            ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        } else {
            startRealRecord();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // requestCode is not checked. Recording starts only when exactly one permission,
        // RECORD_AUDIO, is granted. A denial invokes no callback.
        if(permissions.length == 1 && permissions[0].equals(Manifest.permission.RECORD_AUDIO)){
            // 权限获取后开始真正的录制
            if(grantResults != null && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                startRealRecord();
            }
        }
    }

    void startRealRecord(){
        // An ongoing recording is stopped before AudioGather is prepared again with
        // voiceSampleRate.
        if(audioRecord != null && audioRecord.isRecording()){
            audioRecord.stopRecord();
        }
        audioRecord.prepareAudioRecord(voiceSampleRate);
        // 录制MP3音频文件，并保存到文件中。
        MP3Encoder mp3Encoder  = new MP3Encoder();
        audioRecord.setMp3Encoder(mp3Encoder);
        // The file goes to "audio_dir" under external storage, named from the current time in
        // milliseconds.
        mp3Encoder.setOutputPath(Environment.getExternalStorageDirectory() + "/audio_dir", FileUtils.getMP3FileName(System.currentTimeMillis()));
        mp3Path=mp3Encoder.getMp3Path();
        int mp3Mode = 3; // MPEG_MONO = 3;
        int mp3Quality = 7;
        // Channel count and sample rate come from AudioGather after prepareAudioRecord, so that
        // call must come first.
        mp3Encoder.initMP3Encoder(audioRecord.getChannelCount(), audioRecord.getSampleRate(), audioRecord.getSampleRate(), 32, mp3Mode, mp3Quality, audioRecord.getMinBufferSize());
        mp3Encoder.start();
        // Clears timestamps and PCM from a previous session so a stale value cannot fire a
        // callback on the first chunk or lead its data.
        timeOfLastDBValueLessThanPreset = 0L;
        timeOfLastInvokeTileCallback = 0;
        temp = new short[0];
        audioRecord.setRecordListener(mp3Encoder, mp3Encoder.getHandler(), 160);
        audioRecord.setCallback(new AudioGather.PcmCallback() {
            @Override
            public void addPcmData(short[] rawData, int size) {
                double db = getDB(rawData, size);
                // The first chunk only opens the quiet window. A chunk louder than voiceMinValue
                // restarts it. A quiet chunk that comes after personCheckTime * 1000 ms fires
                // personCallBack and restarts the window, so continued silence fires again every
                // personCheckTime seconds.
                if (timeOfLastDBValueLessThanPreset == 0) {
                    timeOfLastDBValueLessThanPreset = System.currentTimeMillis();
                } else if(db > voiceMinValue) {
                    timeOfLastDBValueLessThanPreset = System.currentTimeMillis();
                } else if ( (System.currentTimeMillis() - timeOfLastDBValueLessThanPreset) >= (personCheckTime * 1000)) {
                    //分贝值小于预设值的状态持续了personCheckTime秒，认为是真的没人说话了,触发回调
                    if(personCallBack!=null){
                        personCallBack.invokeAndKeepAlive(new JSONObject());
                    }

                    timeOfLastDBValueLessThanPreset = System.currentTimeMillis();
                }
                // 累积PCM数据，按回调间隔一次性返回
                short[] combinedArray = Arrays.copyOf(temp, temp.length + rawData.length);
                // New samples are appended to temp. For example, 0.2 s at 16000 Hz with one
                // channel is about 3200 samples, or 6400 bytes, which becomes 8536 base64
                // characters.
                System.arraycopy(rawData, 0, combinedArray, temp.length, rawData.length);
                temp = combinedArray;
                // The first chunk only stamps the time, but its samples stay in temp. After an
                // emission the stamp is set to now, not 0, so windows follow each other without a
                // gap.
                if (timeOfLastInvokeTileCallback == 0) {
                    timeOfLastInvokeTileCallback = System.currentTimeMillis();
                } else if ( (System.currentTimeMillis() - timeOfLastInvokeTileCallback) >= (tileCallBackTime * 1000)) {
                    String shortToBase64= encodeShortArrayToBase64(temp);
                    // 创建JSON对象
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("duration", String.format("%.1f", (double) millimeter.getElapsedTime()/1000));
                    jsonObject.put("data", shortToBase64);
                    if(tileCallBack!=null){
                        tileCallBack.invokeAndKeepAlive(jsonObject);
                    }
                    timeOfLastInvokeTileCallback = System.currentTimeMillis();
                    temp = new short[0];
                    Log.e("Rain", "时长:" + jsonObject);
                }
                // Every chunk reaches the encoder, whether or not a tile was emitted.
                mp3Encoder.addPcmData(rawData, size);
            }
        });

        /**
         * 当录制完成时，会在 onFinish 回调方法中进行处理。可以在该方法中对录制文件进行必要的操作或反馈给用户。
         */
        mp3Encoder.setListen(new RecordStreamListener() {
            @Override
            public void recordOfByte(byte[] data, int begin, int end, int length, double db) {

            }

            @Override
            public void onFinish(boolean success, String path, String des) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isSuccees", success);
                jsonObject.put("path", path);
                jsonObject.put("msg", des);
                Log.e("Rain", "录制完成：" + success + "---" + path + "---" + des);
                if(completCallBack!=null){
                    completCallBack.invokeAndKeepAlive(jsonObject);
                }
            }
        });
        audioRecord.startRecord();
    }

    private double getDB(short[] data, int size) {
        long sum = 0;
        // Squares are computed as ints; the largest, 32768 squared, still fits. The sum covers all
        // of data.length but is divided by size.
        for (int i = 0; i < data.length; i++) {
            sum += data[i] * data[i];
        }

        double ratio = sum / (double) size;
        // Samples all at 1000 give a ratio of 1,000,000 and 60 dB. An all-zero chunk gives
        // negative infinity, which always counts as quiet.
        double db = 10 * Math.log10(ratio);
        Log.e("Rain", "分贝" + db);
        return db;
    }

    private short[] bytesToShort(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Samples are read little-endian; an odd trailing byte is dropped, and null input returns
        // null.
        short[] shorts = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(shorts);
        return shorts;
    }

    private String encodeShortArrayToBase64(short[] shortArray) {
        // 将short数组转换为字节数组
        byte[] byteArray = new byte[shortArray.length * 2];
        for (int i = 0; i < shortArray.length; i++) {
            // Low byte first, so 0x1234 becomes 0x34 then 0x12, and -1 becomes 0xFF 0xFF.
            byteArray[i * 2] = (byte) (shortArray[i] & 0xFF);
            // The mask keeps bits 8 to 15 after the sign-extending promotion to int, so the shift
            // yields 0 to 255 before the byte cast.
            byteArray[i * 2 + 1] = (byte) ((shortArray[i] & 0xFF00) >> 8);
        }
        // 将字节数组编码为Base64字符串
        //不需要换行符和特殊处理
        return new String(Base64.encode(byteArray, Base64.NO_WRAP));
    }
}

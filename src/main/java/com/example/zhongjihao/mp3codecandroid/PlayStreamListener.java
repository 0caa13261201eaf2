/*
 * Callbacks a player calls for each block played and once when playback ends.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * 播放过程与播放结束的回调
 */
public interface PlayStreamListener {
    /** PCM 为 short 时：data 为刚播放的采样，duration 为当前播放时间（秒） */
    void playOfByteShort(short[] data, int read, int length, float duration);

    /** PCM 为字节时：Arrays.copyOf(data, length) 为刚播放的数据 */
    void playOfByte(byte[] data, int read, int length);

    void onFinish(boolean success);
}

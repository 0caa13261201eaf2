/*
 * Process-wide singleton holding one RecordStreamListener, replaced on each setListener call, with
 * no getter.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * 录音监听的持有者：RecordModule 只为它设置监听
 */
public class AudioRecorder {
    private static final AudioRecorder INSTANCE = new AudioRecorder();
    private RecordStreamListener listener;

    public static AudioRecorder getInstance() {
        return INSTANCE;
    }

    public void setListener(RecordStreamListener listener) {
        this.listener = listener;
    }
}

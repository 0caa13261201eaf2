/*
 * Listener for recording progress and for the result of the file.
 */
package com.example.zhongjihao.mp3codecandroid;

/**
 * 录制过程与录制完成的回调
 */
public interface RecordStreamListener {
    void recordOfByte(byte[] data, int begin, int end, int length, double db);

    void onFinish(boolean success, String path, String des);
}

/*
 * Holds a shared player directory and builds MP3 names from time, formatted to the millisecond in
 * the default time zone.
 */
package com.example.zhongjihao.mp3codecandroid;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtils {
    /** 播放器可用的目录，play 每次调用时设置 */
    public static String rootPath;

    /** 由时间生成录音文件名，例如 20261216_070000_123.mp3 */
    public static String getMP3FileName(long time) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date(time)) + ".mp3";
    }
}

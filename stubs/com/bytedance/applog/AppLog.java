// Stand-in for ByteDance's AppLog SDK (an ad service): keeps what it is given and logs its start.
package com.bytedance.applog;

import android.content.Context;
import android.util.Log;

public class AppLog {
    private static boolean encryptAndCompress;
    private static Context context;
    private static InitConfig config;

    public static void setEncryptAndCompress(boolean enabled) {
        encryptAndCompress = enabled;
    }

    public static IAppLogInstance newInstance() {
        return new IAppLogInstance() {
        };
    }

    /**
     * Only stores and logs; the real AppLog.init starts collecting and reporting events.
     */
    public static void init(Context context, InitConfig config) {
        AppLog.context = context;
        AppLog.config = config;
        Log.i("AppLog", "AppLog started: appid " + config.appId + ", channel " + config.channel
                + ", encryptAndCompress " + encryptAndCompress);
    }
}

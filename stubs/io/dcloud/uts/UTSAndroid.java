// Stand-in for the uni-app UTS runtime's UTSAndroid: the host gives it the app's context.
package io.dcloud.uts;

import android.content.Context;

public class UTSAndroid {
    private static Context appContext;

    /** The host's part: called by the host (here, the examples and tests) at start. */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * Null until setAppContext runs; the real runtime supplies it itself.
     */
    public static Context getAppContext() {
        return appContext;
    }
}

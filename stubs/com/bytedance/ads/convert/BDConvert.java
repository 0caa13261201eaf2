// Stand-in for ByteDance's BDConvert SDK (an ad service): keeps the context and AppLog instance it is given.
package com.bytedance.ads.convert;

import android.content.Context;

import com.bytedance.applog.IAppLogInstance;

public class BDConvert {
    private static final BDConvert INSTANCE = new BDConvert();
    private Context context;
    private IAppLogInstance appLogInstance;

    public static BDConvert getInstance() {
        return INSTANCE;
    }

    /**
     * Only stores its arguments; the real init starts conversion reporting.
     */
    public void init(Context context, IAppLogInstance appLogInstance) {
        this.context = context;
        this.appLogInstance = appLogInstance;
    }
}

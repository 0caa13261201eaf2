// Stand-in for ByteDance's AppLog SDK (an ad service): an AppLog instance.
package com.bytedance.applog;

public interface IAppLogInstance {
}

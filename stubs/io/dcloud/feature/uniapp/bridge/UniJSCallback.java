// Stand-in for the uni-app SDK's UniJSCallback: the host's handle on a JavaScript function.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    /** Calls the JavaScript function and keeps it for later calls. */
    void invokeAndKeepAlive(Object data);
}

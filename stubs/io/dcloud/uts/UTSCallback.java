// Stand-in for the uni-app UTS runtime's UTSCallback: the host subclasses it to reach JavaScript.
package io.dcloud.uts;

public abstract class UTSCallback {
    /** The JS function attached to this callback, if any. */
    public Object fnJS;

    public abstract Object invoke(Object... args);
}

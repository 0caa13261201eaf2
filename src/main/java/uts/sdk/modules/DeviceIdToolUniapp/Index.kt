/*
 * Wraps NativeCode.initAppTraces and hands callers a Map copying the native result's data, code
 * and msg entries, either directly or through a JS callback.
 */
package uts.sdk.modules.DeviceIdToolUniapp

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback

fun initAppTraces(appId: String, callBack: (res: Map<String, Any>) -> Unit) {
	NativeCode.initAppTraces(fun(res: kotlin.collections.Map<Any, Any>) {
		val result: Map<String, Any> = Map<String, Any>();
		// Each !! throws NullPointerException if the native result lacks that key or maps it to
		// null.
		result.put("data", res.get("data")!!);
		result.put("code", res.get("code")!!);
		result.put("msg", res.get("msg")!!);
		callBack(result);
	}, UTSAndroid.getAppContext()!!, appId);
}

fun initAppTracesByJs(appId: String, callBack: UTSCallback) {
	// Without a JS function attached, install one that forwards to the callback
	initAppTraces(appId, (callBack.fnJS ?: run {
		callBack.fnJS = fun(res: Map<String, Any>) {
			callBack.invoke(res);
		};
		// run yields the newly installed function, so it is passed to initAppTraces and also kept
		// on callBack for later calls.
		callBack.fnJS
	}) as (res: Map<String, Any>) -> Unit);
}

/*
 * Each call creates a new OAIDTool. The unchecked cast adds no runtime check, so the callback gets
 * the same map OAIDTool delivered.
 */
package uts.sdk.modules.DeviceIdToolUniapp

import android.content.Context
import com.draletec.tool.OAIDTool

// Joins Index.kt to OAIDTool: each call hands OAIDTool's result map on to the callback.
object NativeCode {
	fun initAppTraces(callback: (res: kotlin.collections.Map<Any, Any>) -> Unit, context: Context, appId: String) {
		@Suppress("UNCHECKED_CAST")
		OAIDTool().initAppTraces({ map -> callback(map as kotlin.collections.Map<Any, Any>) }, context, appId)
	}
}

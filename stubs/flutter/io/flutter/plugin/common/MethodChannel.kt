// Stand-in for the Flutter engine's method channels (the engine is a host program that no registry serves):
// a channel registers its handler by name on the messenger, where the Dart side's calls find it.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

/** The handler of each channel name, which the Dart side calls. */
class BinaryMessenger {
    val handlers = ConcurrentHashMap<String, MethodChannel.MethodCallHandler>()
}

/** A call from Dart: the method's name and its arguments by name. */
class MethodCall(@JvmField val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The answer to Dart: a value, an error, or that the method is not implemented. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

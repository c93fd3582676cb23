// Stand-in for the Flutter engine's host activity (the Flutter engine is a host program that no registry
// serves): an Activity that runs a stand-in FlutterEngine and lets the app configure it, as Flutter does.
package io.flutter.embedding.android

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /** The engine that this activity runs; the Dart side calls its channels. */
    val flutterEngine = FlutterEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        // As Flutter does, the manifest's launch theme gives way to its NormalTheme once the activity runs.
        val normal = packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA).metaData
            ?.getInt("io.flutter.embedding.android.NormalTheme") ?: 0
        if (normal != 0) setTheme(normal)
        super.onCreate(savedInstanceState)
        configureFlutterEngine(flutterEngine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}

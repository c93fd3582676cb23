// Stand-in for the Flutter engine (a host program that no registry serves): the Dart side's messenger,
// which carries the method channels, and the renderer, which hands out the textures that Dart shows.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.TextureRegistry

class FlutterEngine {
    val dartExecutor = DartExecutor()
    val renderer = TextureRegistry()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}

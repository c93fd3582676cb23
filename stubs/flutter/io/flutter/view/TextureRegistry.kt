// Stand-in for the Flutter engine's texture registry (the engine is a host program that no registry
// serves): each texture has an id that Dart shows it by, and a SurfaceTexture that native code draws into.
package io.flutter.view

import android.graphics.SurfaceTexture
import java.util.concurrent.atomic.AtomicLong

class TextureRegistry {
    private val lastId = AtomicLong()

    fun createSurfaceTexture() = SurfaceTextureEntry(lastId.incrementAndGet())

    class SurfaceTextureEntry(private val id: Long) {
        private val texture = SurfaceTexture(id.toInt())

        fun surfaceTexture() = texture
        fun id() = id
        fun release() = texture.release()
    }
}

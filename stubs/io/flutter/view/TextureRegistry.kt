// Stand-in for the Flutter engine's texture registry: a SurfaceProducer backed by a real
// SurfaceTexture and Surface.
package io.flutter.view

import android.graphics.SurfaceTexture
import android.view.Surface

interface TextureRegistry {
    class SurfaceProducer(val texture: SurfaceTexture) {
        interface Callback

        val surface = Surface(texture)
        var callback: Callback? = null
            private set
        var width = 0
            private set
        var height = 0
            private set

        fun setCallback(callback: Callback) {
            this.callback = callback
        }

        fun setSize(width: Int, height: Int) {
            texture.setDefaultBufferSize(width, height)
            this.width = width
            this.height = height
        }
    }
}

/*
 * Camera-side frame and surface types. An ImageFrame wraps a platform image that may be null, and
 * a FrameProxy pairs it with rotation info for analyzers. Closing a FrameProxy closes that image,
 * and closing a frame that has no image does nothing. The surface interfaces let a consumer
 * provide an output surface at a demanded resolution or release one.
 */
package camera

import android.media.Image
import android.util.Size
import android.view.Surface
import callbacks.SurfaceResultListener
import java.util.concurrent.Executor

data class CameraEntry(val ids: List<String>, val second: Any?)

class CameraListException(cause: Throwable) : Exception(cause)

interface PresenceObserver

fun interface SurfaceOutput {
    fun release()
}

interface FrameAnalyzer {
    fun analyze(frame: FrameProxy)
}

interface SurfaceSupplier {
    fun configureSurface(attachedSurfaceInfo: SurfaceDemand)
}

interface SurfaceDemand {
    val resolution: Size
    fun provideSurface(surface: Surface, executor: Executor, listener: SurfaceResultListener)
}

open class ImageFrame(private val image: Image?) {
    fun getImage(): Image? = image

    fun close() {
        image?.close()
    }
}

class FrameProxy(val source: ImageFrame, val info: Info) {
    fun interface Info {
        fun getRotationDegrees(): Int
    }

    fun close() {
        source.close()
    }
}

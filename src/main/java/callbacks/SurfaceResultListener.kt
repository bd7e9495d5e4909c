package callbacks

import android.view.Surface
import java.util.function.Consumer

/** Releases the surface when its result comes. */
class SurfaceResultListener(val surface: Surface, val kind: Int) : Consumer<Any?> {
    override fun accept(result: Any?) {
        surface.release()
    }
}

package callbacks

import android.view.Surface
import java.util.concurrent.ExecutorService
import java.util.function.Consumer

/** Releases the surface when its result comes, then shuts down the executor it came on. */
class SurfaceResultListener(val surface: Surface, val executor: ExecutorService, val kind: Int) : Consumer<Any?> {
    override fun accept(result: Any?) {
        surface.release()
        executor.shutdown()
    }
}

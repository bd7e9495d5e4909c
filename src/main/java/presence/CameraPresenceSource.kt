/*
 * Holds the latest camera list and error. update always overwrites both fields, so passing null
 * for one of them clears it.
 */
package presence

import camera.CameraEntry
import camera.PresenceObserver
import java.util.concurrent.Executor

class CameraPresenceSource(val cameraManager: PresenceObserver, val executor: Executor) {
    var cameras: List<CameraEntry>? = null
        private set
    var error: Throwable? = null
        private set

    fun update(cameras: List<CameraEntry>?, error: Throwable?) {
        this.cameras = cameras
        this.error = error
    }
}

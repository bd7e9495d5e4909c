/*
 * Keeps per-use-case state keyed by id in insertion order and recomputes the session set on
 * request. sessionUseCases reflects the map only as of the last updateSession call, which keeps
 * the ids that are both attached and active.
 */
package camera2

import android.hardware.camera2.TotalCaptureResult
import android.util.Log
import capture.UseCaseState
import java.util.LinkedHashMap

fun interface CaptureResultCheck {
    fun check(result: TotalCaptureResult): Boolean
}

class Camera2Device {
    class AttachInfo {
        val useCases = LinkedHashMap<String, UseCaseState>()
    }

    val attachInfo = AttachInfo()

    /** The ids of the use cases in the current session. */
    var sessionUseCases: Set<String> = emptySet()
        private set

    fun debugLog(message: String, error: Throwable?) {
        Log.d("Camera2Device", message, error)
    }

    fun updateSession() {
        sessionUseCases = attachInfo.useCases.filterValues { it.attached && it.active }.keys
    }
}

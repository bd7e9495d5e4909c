/*
 * Task listeners for one scan: on success the detector's result goes to the scan handler, and on
 * failure the exception message goes to the scanner and the frame is closed.
 */
package listeners

import camera.FrameProxy
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import scanner.ScanSuccessHandler
import scanner.Scanner

class SuccessListener(val handler: ScanSuccessHandler, val kind: Int) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        handler.onSuccess(result)
    }
}

class FailureListener(val scanner: Scanner, val frame: FrameProxy, val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        scanner.onError(e.message)
        frame.close()
    }
}

/*
 * Holds scanner state and the success path. The scanner keeps its callbacks and speed settings,
 * and the success handler turns the detector's list of barcode maps into a batch sized by the
 * input frame.
 */
package scanner

import android.graphics.Bitmap
import camera.FrameProxy
import channels.StreamSink
import detection.Detector
import kotlin.jvm.internal.Ref
import options.ScanSpeed
import plugin.ScanBatch
import vision.InputFrame

class AlreadyStartedException : Exception()

class CameraErrorException : Exception()

class NoCameraException : Exception()

class BarcodeStreamHandler(var sink: StreamSink?)

class Scanner(
    val detector: Detector?,
    val onBarcodes: (ScanBatch) -> Unit,
    val onError: (String?) -> Unit,
    val detectionSpeed: ScanSpeed,
    val detectionDelayMs: Long,
    val useBitmapInput: Boolean
) {
    /**
     * Set while a frame is being detected; under NORMAL speed, frames that arrive meanwhile are
     * skipped.
     */
    var isProcessing = false
}

class ScanSuccessHandler(
    val scanner: Scanner,
    val frame: FrameProxy,
    val inputFrame: InputFrame,
    val bitmapRef: Ref.ObjectRef<Bitmap>
) {
    fun onSuccess(result: Any?) {
        @Suppress("UNCHECKED_CAST")
        val barcodes = result as List<Map<String, Any?>>
        // An empty list sends no batch, but the frame is still closed and the bitmap, if any, is
        // recycled.
        if (barcodes.isNotEmpty()) {
            scanner.onBarcodes(ScanBatch(barcodes, inputFrame.width, inputFrame.height))
        }
        frame.close()
        bitmapRef.element?.recycle()
    }
}

// Stand-in for ML Kit's barcode scanner (native code that cannot run here): hands each frame on
// to ZXing and gives a completed Task with the barcodes found, each a map rawValue, format.
package barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import detection.Detector
import vision.InputFrame

open class BarcodeDetector : Detector {
    open fun process(frame: InputFrame): Task<Any?> = try {
        val barcodes = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source(frame))))
                .map { mapOf("rawValue" to it.text, "format" to it.barcodeFormat.name) }
        } catch (e: NotFoundException) {
            emptyList()
        }
        Tasks.forResult<Any?>(barcodes)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The bitmap's pixels, or else the image's Y plane, its row stride honoured. */
    private fun source(frame: InputFrame): LuminanceSource {
        val bitmap = frame.bitmap
        if (bitmap != null) {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        }
        val plane = frame.image!!.planes[0]
        val buffer = plane.buffer
        val luma = ByteArray(frame.width * frame.height)
        for (row in 0 until frame.height) {
            buffer.position(row * plane.rowStride)
            buffer.get(luma, row * frame.width, frame.width)
        }
        return PlanarYUVLuminanceSource(luma, frame.width, frame.height, 0, 0, frame.width, frame.height, false)
    }
}

/*
 * Converts the frame's source image to an ARGB bitmap, reading the single JPEG plane as-is or
 * computing every pixel from the Y, U and V planes. The frame is neither rotated nor closed here;
 * the caller still owns it.
 */
package bitmaps

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ImageFormat
import camera.FrameProxy

/** Turns a camera frame into a bitmap: JPEG frames are decoded, YUV_420_888 frames converted. */
object FrameBitmaps {
    fun toBitmap(frame: FrameProxy): Bitmap {
        // Throws NullPointerException when the frame carries no image.
        val image = frame.source.getImage()!!
        val planes = image.planes
        if (image.format == ImageFormat.JPEG) {
            val buffer = planes[0].buffer
            // Rewinding makes the read start at the buffer's beginning, even if an earlier reader
            // left its position advanced.
            buffer.rewind()
            val bytes = ByteArray(buffer.remaining())
            buffer.get(bytes)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }
        val (y, u, v) = planes
        val width = image.width
        val pixels = IntArray(width * image.height)
        for (i in pixels.indices) {
            val row = i / width
            val col = i % width
            val luma = y.buffer.get(row * y.rowStride + col * y.pixelStride).toInt() and 0xFF
            // Chroma is subsampled by two in both directions, so the pixel at row 5, column 7
            // reads chroma sample (2, 3); subtracting 128 centres the value on zero.
            val cb = (u.buffer.get(row / 2 * u.rowStride + col / 2 * u.pixelStride).toInt() and 0xFF) - 128
            val cr = (v.buffer.get(row / 2 * v.rowStride + col / 2 * v.pixelStride).toInt() and 0xFF) - 128
            // Each channel is clamped to 0..255: luma 250 with cr 100 gives red 390, which is
            // coerced down to 255.
            pixels[i] = Color.rgb(
                (luma + 1.402 * cr).toInt().coerceIn(0, 255),
                (luma - 0.344 * cb - 0.714 * cr).toInt().coerceIn(0, 255),
                (luma + 1.772 * cb).toInt().coerceIn(0, 255)
            )
        }
        return Bitmap.createBitmap(pixels, width, image.height, Bitmap.Config.ARGB_8888)
    }
}

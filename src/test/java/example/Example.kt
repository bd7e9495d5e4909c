package example

import android.graphics.ImageFormat
import android.media.Image
import android.os.Handler
import android.os.Looper
import app.camera.runnable.TaskRunnable
import app.camera.surface.SurfaceCallbackAdapter
import barcode.BarcodeDetector
import camera.FrameProxy
import camera.ImageFrame
import channels.StreamSink
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import options.ScanSpeed
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import scanner.BarcodeStreamHandler
import scanner.Scanner

/**
 * The start: the host hands a camera frame that holds a QR code to the adapter, and the barcode
 * event reaches the event sink, which prints it.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun scanQrCode() {
        val handler = BarcodeStreamHandler(object : StreamSink {
            override fun success(event: Any?) = println("barcode event: $event")
            override fun error(code: String, message: String?, details: Any?) = println("error $code: $message")
        })
        val scanner = Scanner(BarcodeDetector(), { batch ->
            Handler(Looper.getMainLooper()).post(TaskRunnable(12, handler, batch))
        }, { println("scan error: $it") }, ScanSpeed.NORMAL, 500, false)
        val frame = FrameProxy(ImageFrame(yuvImage(qrLuma("hello from the camera", 240, 256), 240, 240, 256)), FrameProxy.Info { 0 })
        SurfaceCallbackAdapter(scanner, 0).analyze(frame)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** A camera image as the platform hands it over. */
class FakeImage(private val format: Int, private val width: Int, private val height: Int, private vararg val planes: Plane) : Image() {
    var closed = false
    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(*planes)
    override fun close() { closed = true }
}

class FakePlane(private val bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
    private val buffer = ByteBuffer.wrap(bytes)
    override fun getRowStride() = rowStride
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = buffer
}

/** A QR code's luma, dark on light, each row padded to the row stride. */
fun qrLuma(text: String, size: Int, rowStride: Int): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    return ByteArray(rowStride * size) { i -> if (i % rowStride < size && matrix[i % rowStride, i / rowStride]) 0 else -1 }
}

/** A YUV_420_888 image with the given Y plane and neutral chroma. */
fun yuvImage(luma: ByteArray, width: Int, height: Int, rowStride: Int): FakeImage {
    val chroma = { FakePlane(ByteArray(rowStride / 2 * height / 2) { -128 }, rowStride / 2) }
    return FakeImage(ImageFormat.YUV_420_888, width, height, FakePlane(luma, rowStride), chroma(), chroma())
}

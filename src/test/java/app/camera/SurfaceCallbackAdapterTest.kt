/*
 * Robolectric tests for SurfaceCallbackAdapter. Each test builds an adapter from a target object
 * and a kind number, calls the one method that the target's role uses (analyze, acquireZslImage,
 * configureSurface, awaitResult, execute, commitContent, then, apply, resolveValue or getTarget),
 * and checks what the target or a recorder observed. Callbacks posted to the main looper are
 * drained before assertions, so results reported asynchronously are already counted.
 */
package app.camera

import android.content.ClipDescription
import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraManager
import android.media.Image
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.ContentInfo
import android.view.Surface
import android.view.inputmethod.InputContentInfo
import app.camera.surface.SurfaceCallbackAdapter
import barcode.BarcodeDetector
import callbacks.SurfaceResultListener
import camera.CameraEntry
import camera.FrameProxy
import camera.ImageFrame
import camera.SurfaceDemand
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import compat.CameraManagerWrapper
import components.InstanceContainer
import concurrent.ObservableFuture
import control.WorkQueue
import coroutines.PendingValue
import example.FakeImage
import example.FakePlane
import example.qrLuma
import example.yuvImage
import functions.Mapper
import input.InputContent
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.Executor
import options.ScanSpeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowLog
import plugin.ScanBatch
import presence.CameraPresenceSource
import scanner.Scanner
import store.EventStoreImpl
import transport.PendingEvent
import upload.EventRescheduler
import util.ObjectWrapper
import values.ResolveContext
import values.ResolvedValue
import vision.InputFrame
import widget.ContentEditText
import zsl.ZslController

@RunWith(RobolectricTestRunner::class)
class SurfaceCallbackAdapterTest {
    /**
     * The Robolectric application context, used for system services, views and the database file.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    private val found = ArrayList<ScanBatch>()
    /**
     * Messages passed to the scanner's error callback; an exception that has no message adds null.
     */
    private val errors = ArrayList<String?>()
    private val inputs = ArrayList<InputFrame>()
    /**
     * Delegates to the real detector and then records the input frame, so detection still runs and
     * the number of recorded inputs shows how often it was reached.
     */
    private val detector = object : BarcodeDetector() {
        override fun process(frame: InputFrame) = super.process(frame).also { inputs.add(frame) }
    }

    /**
     * Defaults to UNRESTRICTED speed and image input. The 100 ms delay only matters under NORMAL
     * speed, where it is how long processing stays flagged after a frame.
     */
    private fun scanner(speed: ScanSpeed = ScanSpeed.UNRESTRICTED, useBitmap: Boolean = false) =
        Scanner(detector, { found.add(it) }, { errors.add(it) }, speed, 100, useBitmap)

    /**
     * Wraps the image in a frame with a fixed rotation, analyzes it, then idles the main looper so
     * callbacks posted without delay have run; posts with a delay still wait.
     */
    private fun analyze(scanner: Scanner, image: Image?, rotation: Int = 0) {
        SurfaceCallbackAdapter(scanner, 0).analyze(FrameProxy(ImageFrame(image), FrameProxy.Info { rotation }))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Gives one list of rawValue strings per reported batch, so one frame with one code yields
     * [[text]].
     */
    private fun texts() = found.map { batch -> batch.barcodes.map { it["rawValue"] } }

    /**
     * Compresses the pixels to a JPEG at quality 100 and wraps all the bytes as the single plane
     * of a JPEG image.
     */
    private fun jpegImage(pixels: IntArray, width: Int, height: Int): FakeImage {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out)
        return FakeImage(ImageFormat.JPEG, width, height, FakePlane(out.toByteArray(), 0))
    }

    @Test
    fun analyzeReadsQrCodeFromYuvFrameAndClosesIt() {
        val image = yuvImage(qrLuma("yuv code", 200, 224), 200, 200, 224)
        analyze(scanner(), image)
        assertEquals(listOf(listOf("yuv code")), texts())
        // The batch size comes from the input frame, so it matches the 200 by 200 frame.
        assertEquals(200 to 200, found.single().width to found.single().height)
        // The adapter closes the frame once detection succeeds.
        assertTrue(image.closed)
    }

    @Test
    fun analyzeDecodesJpegFramesRotatedIntoTheirPixels() {
        // Maps each luma byte to an opaque ARGB colour: 0 becomes black, since -0x1000000 is
        // 0xFF000000, and any other byte becomes white, -1.
        val pixels = qrLuma("jpeg code", 200, 200).map { if (it == 0.toByte()) -0x1000000 else -1 }.toIntArray()
        analyze(scanner(), jpegImage(pixels, 200, 200))
        assertEquals(listOf(listOf("jpeg code")), texts())
        // A blank 40 by 20 frame at rotation 90 checks only how rotation is handled, not decoding.
        analyze(scanner(), jpegImage(IntArray(40 * 20) { -1 }, 40, 20), 90)
        // JPEG frames are expected to reach the detector rotated in their pixels, so width and
        // height swap to 20 by 40 and the reported rotation becomes 0.
        assertEquals(20 to 40, inputs.last().width to inputs.last().height)
        assertEquals(0, inputs.last().rotation)
    }

    @Test
    fun analyzeReadsLightOnDarkCodeFromProcessedBitmap() {
        // xor -1 flips every bit, so each luma value v becomes 255 minus v and the code turns
        // light on dark.
        val inverted = qrLuma("light on dark", 200, 200).map { (it.toInt() xor -1).toByte() }.toByteArray()
        // With bitmap input the frame is expected to be converted and colour-inverted, so the
        // detector sees dark on light again.
        analyze(scanner(useBitmap = true), yuvImage(inverted, 200, 200, 200), 90)
        assertEquals(listOf(listOf("light on dark")), texts())
        // single also proves that the detector ran once. On the bitmap path rotation 90 stays as
        // metadata instead of being applied to the pixels as on the JPEG path.
        assertEquals(90, inputs.single().rotation)
    }

    @Test
    fun analyzeInNormalSpeedSkipsFramesWhileProcessing() {
        val scanner = scanner(ScanSpeed.NORMAL)
        analyze(scanner, yuvImage(qrLuma("first", 200, 200), 200, 200, 200))
        // Analyzed while the first frame is still flagged as processing, so it is closed without
        // detection.
        val second = yuvImage(qrLuma("second", 200, 200), 200, 200, 200)
        analyze(scanner, second)
        assertTrue(second.closed)
        assertEquals(listOf(listOf("first")), texts())
        // The flag stays set after the first success until the delayed reset runs.
        assertTrue(scanner.isProcessing)
        // Advancing by the scanner's 100 ms detectionDelayMs runs the delayed reset, which clears
        // the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(scanner.isProcessing)
    }

    @Test
    fun analyzeRejectsSkipsAndReportsFailures() {
        // An NV21 image is rejected with IllegalArgumentException rather than converted.
        assertThrows(IllegalArgumentException::class.java) { analyze(scanner(), FakeImage(ImageFormat.NV21, 2, 2)) }
        // Rotation 45 fails the rotation check, which allows only 0, 90, 180 and 270.
        assertThrows(IllegalArgumentException::class.java) { analyze(scanner(), yuvImage(ByteArray(4), 2, 2, 2), 45) }
        // A frame without an image is skipped before detection, so no input is recorded.
        analyze(scanner(), null)
        assertTrue(inputs.isEmpty())
        // Ten bytes for an 8 by 8 frame are expected to make detection fail.
        val failing = yuvImage(ByteArray(10), 8, 8, 8)
        analyze(scanner(), failing)
        // The failure reaches the error callback exactly once, produces no batch, and the frame is
        // still closed.
        assertEquals(1, errors.size)
        assertTrue(found.isEmpty())
        assertTrue(failing.closed)
        val undetected = yuvImage(ByteArray(64), 8, 8, 8)
        // With no detector at all, the frame is still expected to be closed.
        analyze(Scanner(null, {}, {}, ScanSpeed.UNRESTRICTED, 0, false), undetected)
        assertTrue(undetected.closed)
    }

    @Test
    fun acquireZslImageQueuesNewestImages() {
        // Capacity 2, so enqueuing the third frame evicts and closes the first.
        val queue = WorkQueue(2)
        val adapter = SurfaceCallbackAdapter(ZslController(queue), 0)
        val images = List(3) { FakeImage(ImageFormat.PRIVATE, 1, 1) }
        val frames = images.map { ImageFrame(it) }
        frames.forEach { frame -> adapter.acquireZslImage { frame } }
        // A null image is ignored, and an acquire that throws is logged instead of propagating.
        adapter.acquireZslImage { null }
        adapter.acquireZslImage { throw IllegalStateException("no buffer") }
        assertEquals(frames.drop(1), queue.frames.toList())
        // Only the evicted first image was closed; the queued images stay open.
        assertEquals(listOf(true, false, false), images.map { it.closed })
        // The exception is logged once under the ZslControlImpl tag, with its message at the end
        // of the log line.
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").single().msg.endsWith("no buffer"))
    }

    @Test
    fun configureSurfaceSizesProducerAndReleasesSurfaceOnResult() {
        val producer = SurfaceProducer(SurfaceTexture(0))
        var provided: Surface? = null
        var resultListener: SurfaceResultListener? = null
        // A demand at 640 by 480 that records the surface and the result listener it receives.
        val demand = object : SurfaceDemand {
            override val resolution = Size(640, 480)
            override fun provideSurface(surface: Surface, executor: Executor, listener: SurfaceResultListener) {
                provided = surface
                resultListener = listener
            }
        }
        SurfaceCallbackAdapter(scanner(), producer).configureSurface(demand)
        assertEquals(640 to 480, producer.width to producer.height)
        // The producer's callback is an ObjectWrapper that holds the demand itself.
        assertSame(demand, (producer.callback as ObjectWrapper).wrapped)
        assertSame(producer.surface, provided)
        // Delivering any result releases the provided surface, which leaves it invalid.
        resultListener!!.accept(null)
        assertFalse(producer.surface.isValid)
    }

    @Test
    fun awaitResultRefreshesCamerasOrForwardsPendingValue() {
        val manager = context.getSystemService(CameraManager::class.java)!!
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Stores posted runnables instead of running them, so the test decides when the refresh
        // happens.
        val queued = ArrayList<Runnable>()
        val completer = Calls()
        // Kind 4 treats the target as a camera presence source, and awaitResult only posts the
        // refresh; nothing completes yet.
        SurfaceCallbackAdapter(CameraPresenceSource(CameraManagerWrapper(manager), Executor { queued.add(it) }), 4).awaitResult(completer)
        assertTrue(completer.log.isEmpty())
        // Running the posted work completes the completer with the camera list.
        queued.single().run()
        val pending = object : PendingValue {
            var handler: ((Throwable?) -> Unit)? = null
            override val value = "done"
            override fun invokeOnCompletion(handler: (Throwable?) -> Unit) { this.handler = handler }
        }
        // Kind 0 treats the target as a pending value and registers a forwarder for its
        // completion.
        SurfaceCallbackAdapter(pending, 0).awaitResult(completer)
        val failure = Exception("cancelled")
        // A null cause completes with the value "done"; the next call, with a cause, fails the
        // completer with it.
        pending.handler!!(null)
        pending.handler!!(failure)
        // One entry for the single camera id with a null second field, then the value, then the
        // failure.
        assertEquals(listOf(listOf(CameraEntry(listOf("0"), null)), "done", failure), completer.log)
    }

    @Test
    fun executeSchedulesEveryStoredEventOnce() {
        // A real SQLite file under the Robolectric app; the two inserts receive _id values 1 and
        // 2.
        val store = EventStoreImpl(context, "events.db")
        for (row in listOf(arrayOf("a", "1"), arrayOf("b", null))) {
            store.writableDatabase.execSQL("INSERT INTO events (name, payload) VALUES (?, ?)", row)
        }
        val queue = WorkQueue(1)
        val adapter = SurfaceCallbackAdapter(EventRescheduler(store, queue), 0)
        // The second execution finds both events already scheduled, so it adds nothing.
        adapter.execute()
        adapter.execute()
        // Each stored event is scheduled once with attempt 1, in _id order, and the null payload
        // is kept.
        assertEquals(listOf(PendingEvent(1, "a", "1") to 1, PendingEvent(2, "b", null) to 1), queue.scheduled)
    }

    @Test
    fun commitContentIsTakenOnlyByReceivingView() {
        val info = InputContentInfo(Uri.parse("content://images/1"), ClipDescription("image", arrayOf("image/png")), Uri.parse("https://example.org/1"))
        val view = ContentEditText(context)
        // Before any receive listener is set, commitContent returns false.
        assertFalse(SurfaceCallbackAdapter(view, 0).commitContent(ObjectWrapper(InputContent(info)), 0, null))
        val taken = ArrayList<ContentInfo>()
        // Accepts image content, records it, and returns null to signal that everything was
        // consumed.
        view.setOnReceiveContentListener(arrayOf("image/*")) { _, content -> taken.add(content); null }
        // The content is now consumed, so commitContent returns true.
        assertTrue(SurfaceCallbackAdapter(view, 0).commitContent(ObjectWrapper(InputContent(info)), 1, null))
        // The clip's first item carries the content URI of the input info.
        assertEquals(Uri.parse("content://images/1"), taken.single().clip.getItemAt(0).uri)
        assertEquals(Uri.parse("https://example.org/1"), taken.single().linkUri)
        // The original InputContentInfo travels along in the extras under the androidx compat key.
        @Suppress("DEPRECATION")
        assertSame(info, taken.single().extras!!.get("androidx.core.view.extra.INPUT_CONTENT_INFO"))
    }

    @Test
    fun thenCopiesResultOrException() {
        val source = TaskCompletionSource<Any?>()
        // then copies the finished task's result into the source that the adapter wraps.
        SurfaceCallbackAdapter(source, 0).then(Tasks.forResult("result"))
        assertEquals("result", source.task.result)
        val failed = TaskCompletionSource<Any?>()
        val error = Exception("failed")
        // A failed task passes its exact exception object through.
        SurfaceCallbackAdapter(failed, 0).then(Tasks.forException(error))
        assertSame(error, failed.task.exception)
    }

    @Test
    fun applyResolveValueAndGetTargetHandBackTheirValues() {
        val future = object : ObservableFuture {}
        // apply calls the mapper and returns the future it produced.
        assertSame(future, SurfaceCallbackAdapter(Mapper { if (it == "in") future else null }, 0).apply("in"))
        val value = object : ResolvedValue {}
        // resolveValue and getTarget both return the wrapped value itself, whatever context or
        // container is passed.
        assertSame(value, SurfaceCallbackAdapter(value, 0).resolveValue(object : ResolveContext {}))
        assertSame(value, SurfaceCallbackAdapter(value, 0).getTarget(object : InstanceContainer {}))
    }
}

/*
 * Robolectric tests for TaskRunnable. It takes a kind number, a target and an argument, and
 * running it does that kind's job on the target. Each test runs one kind synchronously and checks
 * the target's state or what a Calls recorder was handed. Kinds 0 to 18 each have their own job.
 * Other kinds treat the target as a map entry whose key handles the argument as an event.
 */
package app.camera

import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.media.ImageWriter
import android.util.Base64
import android.view.Surface
import app.camera.runnable.StateNotifier
import app.camera.runnable.TaskRunnable
import appcheck.AppCheckTokenValue
import appcheck.TokenManager
import appcheck.TokenStorage
import camera.CameraEntry
import camera.CameraListException
import camera.SurfaceOutput
import camera2.Camera2Device
import camera2.CaptureResultCheck
import capture.SessionError
import capture.SessionErrorListener
import capture.SessionSettings
import capture.UseCaseState
import channels.StreamSink
import com.google.android.gms.tasks.TaskCompletionSource
import compat.CameraManagerWrapper
import components.LazyCollection
import components.OptionalValueProvider
import config.CameraSelection
import events.Event
import events.EventHandler
import futures.ResultCompleter
import handlers.PendingResultHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.AbstractMap.SimpleEntry
import java.util.concurrent.CountDownLatch
import mapping.BarcodeMapper
import options.StartResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers
import plugin.MethodResult
import plugin.ScanBatch
import presence.CameraPresenceSource
import providers.ProviderHandler
import providers.ValueProvider
import requests.CaptureCallbackSet
import scanner.AlreadyStartedException
import scanner.BarcodeStreamHandler
import scanner.CameraErrorException
import scanner.NoCameraException
import tasks.WriterHandle

/** Records what the host's method result, event sink or completer is handed. */
class Calls : MethodResult, StreamSink, ResultCompleter {
    /**
     * Each call appends in order: values as given, errors as "code: message" strings, and failures
     * as the throwable itself.
     */
    val log = ArrayList<Any?>()
    override fun success(result: Any?) { log.add(result) }
    override fun error(code: String, message: String?, details: Any?) { log.add("$code: $message") }
    override fun complete(value: Any?) { log.add(value) }
    override fun fail(error: Throwable) { log.add(error) }
}

/**
 * Robolectric shadow that makes CameraManager.getCameraIdList throw a CAMERA_ERROR access
 * exception. Tests enable it through Config.
 */
@Implements(CameraManager::class)
class FailingCameraManager {
    @Implementation
    fun getCameraIdList(): Array<String> = throw CameraAccessException(CameraAccessException.CAMERA_ERROR)
}

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val cameraManager = context.getSystemService(CameraManager::class.java)!!

    /**
     * Runs on the calling thread, so every effect is visible as soon as it returns.
     */
    private fun run(kind: Int, target: Any?, arg: Any?) = TaskRunnable(kind, target, arg).run()

    @Test
    fun kind0PassesStatesToListener() {
        val got = ArrayList<List<*>>()
        val states = arrayListOf("OPEN")
        // Kind 0 calls the notifier's listener with the argument as the state list.
        run(0, StateNotifier { got.add(it) }, states)
        assertEquals(listOf(states), got)
    }

    @Test
    fun kind1LoadsStoredTokenAndAlwaysCompletes() {
        val prefs = context.getSharedPreferences("appcheck", 0)
        // Stores the type and the token, runs kind 1 on a fresh manager, and returns whatever
        // token the manager cached; putting a null string removes that key.
        fun load(type: String?, token: String?): AppCheckTokenValue? {
            prefs.edit().clear().putString("com.google.firebase.appcheck.TOKEN_TYPE", type)
                .putString("com.google.firebase.appcheck.APP_CHECK_TOKEN", token).commit()
            val manager = TokenManager(TokenStorage { prefs })
            val source = TaskCompletionSource<Any?>()
            run(1, manager, source)
            // The task always succeeds with a null result, even when nothing could be parsed.
            assertTrue(source.task.isSuccessful)
            assertNull(source.task.result)
            return manager.cachedToken
        }
        // The default type keeps the JSON numbers as stored, with no scaling.
        assertEquals(AppCheckTokenValue("t", 1000, 3600), load("DEFAULT_APP_CHECK_TOKEN", """{"token":"t","receivedAt":1000,"expiresIn":3600}"""))
        // Only the middle segment, the base64url payload, is read by the parser; the first and
        // last segments are placeholders.
        val jwt = "e30." + Base64.encodeToString("""{"iat":100,"exp":160}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
        // iat 100 and exp 160, in seconds, become a receivedAt of 100000 ms and a lifetime of
        // 60000 ms.
        assertEquals(AppCheckTokenValue(jwt, 100_000, 60_000), load("UNKNOWN_APP_CHECK_TOKEN", jwt))
        assertNull(load("DEFAULT_APP_CHECK_TOKEN", "not json"))
        // A missing or unrecognised type caches nothing, even when the JWT is valid.
        assertNull(load(null, jwt))
        assertNull(load("OTHER", jwt))
        // After the run with the unrecognised type both keys are gone, so kind 1 is expected to
        // clear the stored token in that case.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun kind2HandsIntentToBackgroundHandler() {
        val got = ArrayList<Intent>()
        // Replaces the background executor's handler so the intent is captured rather than
        // processed.
        FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.handler = { got.add(it) }
        val intent = Intent("message")
        val latch = CountDownLatch(1)
        // Kind 2 hands the intent to that handler and then counts the latch down once.
        run(2, intent, latch)
        assertEquals(listOf(intent), got)
        assertEquals(0, latch.count)
    }

    @Test
    fun kind3DropsCallbacksThatAcceptTheResult() {
        val set = CaptureCallbackSet()
        val accepts = CaptureResultCheck { true }
        val declines = CaptureResultCheck { false }
        set.callbacks.addAll(listOf(accepts, declines))
        // Each check sees the result; checks that return true are removed, and the rest stay
        // registered.
        run(3, set, TotalCaptureResultBuilder.newBuilder().build())
        assertEquals(setOf(declines), set.callbacks)
    }

    @Test
    fun kind4MarksUseCaseInactiveAndUpdatesSession() {
        val device = Camera2Device()
        val attached = UseCaseState(active = true, attached = true)
        // Three use cases: two attached and active, and one that is active but not attached.
        device.attachInfo.useCases.putAll(mapOf("preview" to attached, "other" to UseCaseState(true, true), "detached" to UseCaseState(true, false)))
        device.updateSession()
        // Kind 4 with an id marks that use case inactive and refreshes the session.
        run(4, device, "preview")
        run(4, device, "detached")
        assertFalse(attached.active)
        // detached, now inactive and never attached, has left the map, while preview stays because
        // it is still attached.
        assertEquals(setOf("preview", "other"), device.attachInfo.useCases.keys)
        // Only other is still both attached and active.
        assertEquals(setOf("other"), device.sessionUseCases)
    }

    @Test
    fun kind5ReportsSurfaceNeedsReset() {
        val got = ArrayList<Any>()
        val settings = SessionSettings()
        // Kind 5 reports the settings paired with the surface-reset error.
        run(5, SessionErrorListener { s, e -> got.addAll(listOf(s, e)) }, settings)
        assertEquals(listOf(settings, SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET), got)
    }

    @Test
    fun kind6ReleasesSurface() {
        val texture = SurfaceTexture(0)
        val surface = Surface(texture)
        // Kind 6 releases the surface, and the texture is passed as the argument.
        run(6, surface, texture)
        assertFalse(surface.isValid)
    }

    @Test
    fun kind7RefreshesCameraList() {
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        shadowOf(cameraManager).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Runnable::run executes posted work inline, so the refresh finishes inside run.
        val source = CameraPresenceSource(CameraManagerWrapper(cameraManager), Runnable::run)
        val completer = Calls()
        run(7, source, completer)
        // Each id becomes its own entry, with a one-id list and a null second field.
        val expected = listOf(CameraEntry(listOf("0"), null), CameraEntry(listOf("1"), null))
        assertEquals(expected, source.cameras)
        // The completer is handed the same list that the source stores.
        assertEquals(listOf(expected), completer.log)
    }

    @Test
    @Config(shadows = [FailingCameraManager::class])
    fun kind7ReportsCameraAccessFailureToBoth() {
        val source = CameraPresenceSource(CameraManagerWrapper(cameraManager), Runnable::run)
        val completer = Calls()
        // The access exception ends up as a CameraListException on the source, the list stays
        // null, and the completer fails with that same error.
        run(7, source, completer)
        assertTrue(source.error is CameraListException)
        assertNull(source.cameras)
        assertEquals(listOf(source.error), completer.log)
    }

    @Test
    fun kind8ReleasesOutputAndClosesWriter() {
        var released = false
        val handle = WriterHandle(ImageWriter.newInstance(Surface(SurfaceTexture(0)), 1))
        // Kind 8 releases the output, sets the handle's open flag to false, and closes the writer.
        run(8, SurfaceOutput { released = true }, handle)
        assertTrue(released)
        assertFalse(handle.open.get())
        // Read reflectively: the writer's own validity field is false once the writer is closed.
        assertFalse(ReflectionHelpers.getField(handle.writer, "mIsWriterValid"))
        // A handle without a writer is expected to run without throwing.
        run(8, SurfaceOutput {}, WriterHandle(null))
    }

    @Test
    fun kind9AcceptsWrappedCameraManager() {
        val manager = CameraManagerWrapper(cameraManager)
        // Kind 9 accepts either a CameraSelection or null as the target.
        run(9, CameraSelection(listOf("0")), CameraPresenceSource(manager, Runnable::run))
        run(9, null, CameraPresenceSource(manager, Runnable::run))
        // A target of any other type fails the cast.
        assertThrows(ClassCastException::class.java) { run(9, "not a selection", CameraPresenceSource(manager, Runnable::run)) }
    }

    @Test
    fun kinds10And11SendValueAndErrorToSink() {
        val sink = Calls()
        // Kind 10 sends the value as a success event, and kind 11 sends an error with code
        // MOBILE_SCANNER_BARCODE_ERROR and the argument as its message.
        run(10, BarcodeStreamHandler(sink), "value")
        run(11, BarcodeStreamHandler(sink), "failed")
        // With no sink, both kinds drop the event without throwing.
        run(10, BarcodeStreamHandler(null), "dropped")
        run(11, BarcodeStreamHandler(null), "dropped")
        assertEquals(listOf("value", "MOBILE_SCANNER_BARCODE_ERROR: failed"), sink.log)
    }

    @Test
    fun kind12SendsMappedBatchToSink() {
        val sink = Calls()
        val batch = ScanBatch(listOf(mapOf("rawValue" to "x")), 4, 3)
        // Kind 12 sends the batch through BarcodeMapper, so the event carries name, data and a
        // nested size.
        run(12, BarcodeStreamHandler(sink), batch)
        assertEquals(listOf(BarcodeMapper.toMap(batch)), sink.log)
    }

    @Test
    fun kinds13And16AnswerPendingResultOnce() {
        val result = Calls()
        val holder = PendingResultHolder(result)
        // Kind 13 answers with an error and clears the holder, so the kind 16 that follows has
        // nothing to answer.
        run(13, holder, "failed")
        run(16, holder, listOf("x"))
        holder.pendingResult = result
        // After the holder is re-armed, kind 16 replies with a map holding only name and data and
        // clears the holder again, so the next kind 13 sends nothing.
        run(16, holder, listOf("x"))
        run(13, holder, "failed")
        assertEquals(listOf("MOBILE_SCANNER_BARCODE_ERROR: failed", mapOf("name" to "barcode", "data" to listOf("x"))), result.log)
    }

    @Test
    fun kind14NestsSizeInStartReply() {
        val result = Calls()
        // Only the texture id 7 and the 640 by 480 size are checked; the other fields just need
        // values.
        run(14, result, StartResult(7, 640.0, 480.0, 0, false, 90, 1, 2, 1))
        val reply = result.log.single() as Map<*, *>
        assertEquals(mapOf("width" to 640.0, "height" to 480.0), reply["size"])
        // The texture id stays a Long in the reply.
        assertEquals(7L, reply["textureId"])
    }

    @Test
    fun kind15MapsExceptionsToCodes() {
        val result = Calls()
        // Kind 15 takes the exception as the target and the result as the argument, and answers
        // with an error.
        for (e in listOf(AlreadyStartedException(), CameraErrorException(), NoCameraException(), RuntimeException())) {
            run(15, e, result)
        }
        // Codes look like MOBILE_SCANNER_NO_CAMERA_ERROR: cutting after the prefix and before
        // _ERROR leaves NO_CAMERA, and an unrecognised exception maps to GENERIC.
        assertEquals(listOf("ALREADY_STARTED", "CAMERA", "NO_CAMERA", "GENERIC"),
            result.log.map { (it as String).substringAfter("MOBILE_SCANNER_").substringBefore("_ERROR") })
    }

    @Test
    fun kind17HandsProviderOnce() {
        val got = ArrayList<ValueProvider>()
        val optional = OptionalValueProvider(ProviderHandler { got.add(it) })
        val provider = ValueProvider { 1 }
        // Kind 17 stores the provider as the delegate and passes it to the handler.
        run(17, optional, provider)
        assertEquals(listOf(provider), got)
        assertSame(provider, optional.delegate)
        // Once a provider is set, a second one is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { run(17, optional, ValueProvider { 2 }) }
    }

    @Test
    fun kind18KeepsProviderUntilResolved() {
        val lazy = LazyCollection()
        val provider = ValueProvider { "v" }
        // While values is null, the provider is queued.
        run(18, lazy, provider)
        assertEquals(listOf(provider), lazy.providers)
        lazy.values = HashSet()
        // Once values exists, the provider's value is added to it.
        run(18, lazy, provider)
        assertEquals(setOf("v"), lazy.values)
    }

    @Test
    fun otherKindsPassEventToHandler() {
        val got = ArrayList<Event>()
        val event = object : Event {}
        // Any kind without its own case, here 19, uses the entry's key as the event handler.
        run(19, SimpleEntry(EventHandler { got.add(it) }, null), event)
        assertEquals(listOf(event), got)
    }
}

/*
 * Runs one of many small deferred actions, chosen by the integer kind given at construction, by
 * casting target and arg to the types that branch expects. Callers build a TaskRunnable and hand
 * it to an executor, handler or thread, and run() does the work there. The branches cover
 * restoring a cached App Check token, starting a Dart callback for a background message,
 * completing Camera2 capture checks, marking use cases inactive, releasing surfaces and writers,
 * refreshing the camera list, and replying to Flutter event sinks or method results. Instances
 * share no state. Each branch touches only the objects passed in.
 */
package app.camera.runnable

import android.content.Intent
import android.content.SharedPreferences
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.util.Log
import android.view.Surface

import appcheck.AppCheckTokenValue
import appcheck.TokenManager
import appcheck.TokenStorage
import appcheck.TokenType

import camera.CameraEntry
import camera.CameraListException
import camera.PresenceObserver
import camera.SurfaceOutput

import camera2.Camera2Device
import camera2.CaptureResultCheck

import capture.SessionError
import capture.SessionErrorListener
import capture.SessionSettings
import capture.UseCaseState

import collections.ArrayCollection
import collections.CollectionUtils
import collections.MapUtils

import com.google.android.gms.tasks.TaskCompletionSource

import compat.CameraAccessFailure
import compat.CameraManagerWrapper

import components.LazyCollection
import components.OptionalValueProvider

import config.CameraSelection

import events.Event
import events.EventHandler

import futures.ResultCompleter

import handlers.PendingResultHolder

import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService

import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

import mapping.BarcodeMapper

import options.StartResult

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

import tuples.NamedValue

/**
 * The three fields are fixed at construction. What target and arg must be at runtime depends
 * entirely on kind, and nothing checks the pairing until run() executes.
 */
class TaskRunnable : Runnable {
    val kind: Int
    val target: Any?
    val arg: Any?
    constructor(kind0: Int, target0: Any?, arg0: Any?){
        kind = kind0
        target = target0
        arg = arg0
    }

    /**
     * Each branch casts unchecked, so a wrong target or arg for a kind fails with
     * ClassCastException when the task runs, not when it is created. Any kind outside 0 to 18
     * falls through to event delivery.
     */
    override fun run() {
        when(kind){
            0->{
                val adapter = target as StateNotifier
                val states = arg as ArrayList<*>
                // The whole list goes to the listener in one call rather than item by item.
                adapter.listener.update(states)
            }
            1->{
                val tokenFetcher = target as TokenManager
                val utility = arg as TaskCompletionSource<Any?>
                // Null means nothing usable was stored, or the stored token type could not be
                // parsed.
                val retrievedTokenResult =
                    retrieveAppCheckToken(tokenFetcher.storage)

                // When nothing was restored, any token already in cachedToken is kept.
                retrievedTokenResult?.let {
                    tokenFetcher.cachedToken = it
                }

                // The source always completes with null, whether or not a token was found, so
                // anyone waiting on its task is released in both cases.
                utility.setResult(null)
            }
            2->{
                val intent = target as Intent
                val latch = arg as CountDownLatch
                // The latch is passed on unchanged, and this branch never counts it down itself.
                FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.executeDartCallbackInBackgroundIsolate(intent, latch)
            }
            3->{
                val callbackSet = target as CaptureCallbackSet
                val result = arg as TotalCaptureResult
                // Matches are gathered first and removed after the loop, because removing from the
                // set while iterating it would throw ConcurrentModificationException.
                val completed = HashSet<CaptureResultCheck>()
                // The cast exposes the device's own set, so removeAll below changes the shared
                // callbacks in place.
                val callbacks = callbackSet.callbacks as HashSet<CaptureResultCheck>
                for (callback in callbacks) {
                    if (callback.check(result)) {
                        completed.add(callback)
                    }
                }
                // Callbacks that accepted the result are done and get dropped
                if (!completed.isEmpty()) {
                    callbacks.removeAll(completed)
                }
            }
            4->{
                val camera = target as Camera2Device
                val cameraId = arg as String
                camera.debugLog(
                    "Use case $cameraId INACTIVE",
                    null
                )
                // Entries are keyed by the arg string. The casts assume the map holds UseCaseState
                // values.
                val infoInternal = camera.attachInfo.useCases as LinkedHashMap<String, UseCaseState>

                if (infoInternal.containsKey(cameraId)) {
                    val useCaseInfo = infoInternal[cameraId]!!
                    useCaseInfo.active = false
                    // An entry survives while it is still attached. For example, active=true and
                    // attached=false becomes inactive and is removed, while attached=true keeps
                    // the entry with active=false.
                    if (!useCaseInfo.attached) {
                        infoInternal.remove(cameraId)
                    }
                }
                // The session is updated even when the key was not in the map.
                camera.updateSession()
            }
            5->{
                val listener = target as SessionErrorListener
                val settings = arg as SessionSettings
                // The same reset error is always reported, paired with the settings given as arg.
                listener.onError(settings, SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET)
            }
            6->{
                val release = target as Surface
                val tex = arg as SurfaceTexture
                // Both objects are released here, so neither may be used by anything after this
                // task runs.
                release.release()
                tex.release()
            }
            7->{
                val callback = target as CameraPresenceSource
                val completer = arg as ResultCompleter
                try{
                    // Each id becomes its own CameraEntry holding a one-element id list. For
                    // example, ids "0" and "1" give two entries.
                    val cameras = (callback.cameraManager as CameraManagerWrapper)
                    val cameraIds = cameras.getCameraIdList()
                    val cameraList = ArrayList<CameraEntry>(cameraIds.size)
                    for (cameraId in cameraIds) {
                        val ids = ArrayList<String>(ArrayCollection(arrayOf(cameraId)))
                        cameraList.add(CameraEntry(ids, null))
                    }
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: " + CollectionUtils.joinToString(cameraList, null, null, null, null, 63))
                    // Observers are updated before the completer on both paths. On failure they
                    // get a null list together with the error.
                    callback.update(cameraList, null)
                    completer.complete(cameraList)
                } catch (cameraAccess: CameraAccessFailure) {
                    // Only CameraAccessFailure is handled here. The same CameraListException is
                    // given to the observers and to the completer.
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", cameraAccess)
                    val error = CameraListException(cameraAccess)
                    callback.update(null, error)
                    completer.fail(error)
                }
            }
            8->{
                val surfaceProc = target as SurfaceOutput
                val factory = arg as WriterHandle
                surfaceProc.release()
                (factory.open as AtomicBoolean).set(false)
                val writer = factory.writer as ImageWriter?
                writer?.close()
            }
            9->{
                val selection = target as CameraSelection?
                val source = arg as CameraPresenceSource
                val items = HashSet<Any?>()
                selection?.let {
                    items.addAll(it.items)
                }
                source.cameraManager as PresenceObserver
            }
            10->{
                val handler = target as BarcodeStreamHandler
                val event = arg
                val sink = handler.sink
                // With no sink attached the event is dropped without any error.
                sink?.success(event)
            }
            11->{
                val handler = target as BarcodeStreamHandler
                val message = arg as String
                val sink = handler.sink
                sink?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
            }
            12->{
                val handler = target as BarcodeStreamHandler
                val batch = arg as ScanBatch
                val sink = handler.sink
                sink?.let {
                    // The batch is turned into a map by BarcodeMapper before it is sent to the
                    // sink.
                    it.success(BarcodeMapper.toMap(batch))
                }
            }
            13->{
                val holder = target as PendingResultHolder
                val message = arg as String
                // The pending result is used at most once. It is cleared after replying so a later
                // reply cannot reach it, and it is cleared even when it was already null.
                val result = holder.pendingResult
                result?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null)
                holder.pendingResult = null
            }
            14->{
                val cCmds = target as MethodResult
                val cse = arg as StartResult
                // The reply is a nested map: size holds width and height, and the other fields sit
                // at the top level.
                cCmds.success(MapUtils.mapOfPairs(
                    NamedValue("textureId", cse.textureId),
                    NamedValue("size", MapUtils.mapOfPairs(
                        NamedValue("width", cse.width),
                        NamedValue("height", cse.height)
                    )),
                    NamedValue("naturalDeviceOrientation", cse.naturalDeviceOrientation),
                    NamedValue("handlesCropAndRotation", cse.handlesCropAndRotation),
                    NamedValue("sensorOrientation", cse.sensorOrientation),
                    NamedValue("currentTorchState", cse.currentTorchState),
                    NamedValue("numberOfCameras", cse.numberOfCameras),
                    NamedValue("cameraDirection", cse.cameraDirection),
                ))
            }
            15->{
                val e = target as Exception
                val cCmdsCallback = arg as MethodResult
                // Only the exception's type picks the code and message. Its own message is not
                // passed on.
                when (e) {
                    is AlreadyStartedException -> {
                        cCmdsCallback.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
                    }
                    is CameraErrorException -> {
                        cCmdsCallback.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null)
                    }
                    is NoCameraException -> {
                        cCmdsCallback.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null)
                    }
                    else -> {
                        cCmdsCallback.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
                    }
                }
            }
            16->{
                val holder = target as PendingResultHolder
                val barcodes = arg as List<*>
                val result = holder.pendingResult
                // The barcodes list is sent unchanged under data, with name fixed to "barcode".
                result?.success(MapUtils.mapOfPairs(NamedValue("name", "barcode"),
                    NamedValue("data", barcodes)))
                holder.pendingResult = null
            }
            17->{
                val provider = target as OptionalValueProvider
                val delegate = arg as ValueProvider
                // The delegate starts as the EMPTY sentinel, so a second call after it has been
                // set throws.
                if (provider.delegate != OptionalValueProvider.EMPTY) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                var handler: ProviderHandler? = null
                // Taking the handler, clearing it and storing the delegate happen under the
                // provider's lock as one step. The handler itself is called after the lock is
                // released.
                synchronized(provider) {
                    handler = provider.handler
                    provider.handler = null
                    provider.delegate = delegate
                }
                handler!!.handle(delegate)
            }
            18->{
                val collection = target as LazyCollection
                val provider = arg as ValueProvider
                // On the resolved path provider.get() runs while the lock is held.
                synchronized(collection) {
                    // Before the values are resolved, providers are kept for later
                    if (collection.values == null) {
                        collection.providers.add(provider)
                    } else {
                        // Once values exist, the provider is evaluated at once instead of being
                        // stored.
                        collection.values!!.add(provider.get())
                    }
                }
            }
            else->{
                // Only the entry's key is used. The value is ignored.
                val entry = target as Map.Entry<EventHandler, *>
                val event = arg as Event
                entry.key.handle(event)
            }
        }
    }

    /**
     * Reads the stored token type and token string from preferences and picks the parser by the
     * type's enum name. Both strings must be present, or the result is null.
     */
    private fun retrieveAppCheckToken(preferencesHelper: TokenStorage) : AppCheckTokenValue? {
        val logTag = TokenStorage.logger.tag
        val prefs = preferencesHelper.prefs
        val savedTokenType = (prefs.get() as SharedPreferences).getString("com.google.firebase.appcheck.TOKEN_TYPE", null)
        val savedToken = (prefs.get() as SharedPreferences).getString("com.google.firebase.appcheck.APP_CHECK_TOKEN", null)

        // A missing value returns null without clearing anything.
        if (savedTokenType == null || savedToken == null) {
            return null
        }

        try {
            // valueOf throws IllegalArgumentException for a name that is not a TokenType constant,
            // and that case is handled below.
            return when (TokenType.valueOf(savedTokenType)) {
                TokenType.DEFAULT_APP_CHECK_TOKEN -> {
                    AppCheckTokenValue.parseDefault(savedToken)
                }
                TokenType.UNKNOWN_APP_CHECK_TOKEN -> {
                    AppCheckTokenValue.parseUnknown(savedToken)
                }
                else -> {
                    // Any other constant is logged and gives null, with the stored values left in
                    // place.
                    Log.e(logTag, "Reached unreachable section in #retrieveAppCheckToken()", null)
                    null
                }
            }
        } catch (e: IllegalArgumentException) {
            Log.e(logTag, "Failed to parse TokenType of stored token  with type [$savedTokenType] with exception: ${e.message}", null)

            (prefs.get() as SharedPreferences).edit()
                .remove("com.google.firebase.appcheck.APP_CHECK_TOKEN")
                .remove("com.google.firebase.appcheck.TOKEN_TYPE")
                .apply()

            return null
        }
    }

}

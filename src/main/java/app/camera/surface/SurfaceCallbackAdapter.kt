/*
 * Wraps a single target object and exposes it through many callback interfaces, where each
 * overridden method casts target to the one type that method needs. The kind field is read only by
 * awaitResult, to choose between a camera-list refresh and forwarding a deferred value. The main
 * flow is analyze, which turns each camera frame into an ML Kit input frame and passes it to the
 * barcode detector. It limits NORMAL speed to one frame at a time and posts a delayed task on the
 * main looper. Other methods feed ZSL images into a queue, give a Flutter surface to a camera
 * surface request, commit IME content into a view, requeue stored events and copy a Task outcome
 * into a TaskCompletionSource.
 */
package app.camera.surface

import android.content.ClipData
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.Image
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.os.SystemClock
import android.util.Log

import app.camera.runnable.TaskRunnable

import barcode.BarcodeDetector

import bitmaps.BitmapTransforms
import bitmaps.FrameBitmaps

import bridge.CompletionForwarder

import callbacks.SurfaceResultListener

import camera.FrameAnalyzer
import camera.FrameProxy
import camera.ImageFrame
import camera.SurfaceDemand
import camera.SurfaceSupplier

import capture.ImageAvailableListener
import capture.ImageReaderHandle

import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.mlkit_vision_common.zzms
import com.google.android.gms.internal.mlkit_vision_common.zzmu
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

import components.InstanceContainer
import components.InstanceFactory

import concurrent.ObservableFuture

import content.CompatContentInfoBuilder
import content.ContentInfoBuilder
import content.ContentReceivers
import content.PlatformContentInfoBuilder

import control.WorkQueue

import coroutines.PendingValue

import detection.Detector

import functions.Mapper

import futures.CompleterAttacher
import futures.ResultCompleter

import input.InputContent

import io.flutter.view.TextureRegistry.SurfaceProducer

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

import listeners.FailureListener
import listeners.SuccessListener

import logging.LogUtil

import options.ScanSpeed

import presence.CameraPresenceSource

import queries.EventQuery

import resolve.ValueResolver

import scanner.ScanSuccessHandler
import scanner.Scanner

import store.EventStoreImpl

import sync.GuardedWork

import tasks.DelayedTask

import transform.AsyncTransform

import transport.PendingEvent

import upload.EventRescheduler

import util.ObjectWrapper

import values.ResolveContext
import values.ResolvedValue

import vision.InputFrame

import widget.ContentEditText

import zsl.ZslController

/**
 * An instance only works for the methods that match what target actually is. Any other method
 * fails on its cast.
 */
class SurfaceCallbackAdapter: GuardedWork, Continuation<Any?, Any?>, ValueResolver, CompleterAttacher, ImageAvailableListener, AsyncTransform, SurfaceSupplier, FrameAnalyzer, InstanceFactory {
    val kind: Int
    val target: Any?
    constructor(target0: Any?, kind0: Int){
        kind = kind0
        target = target0
    }
    /**
     * The renderer becomes target, for configureSurface to use.
     */
    constructor(scanner: Scanner, renderer: SurfaceProducer) {
        kind = 8
        target = renderer
    }
    override fun acquireZslImage(imageReader: ImageReaderHandle) {
        val controlImpl = target as ZslController
        try {
            // A null frame means no image was ready, and then nothing is queued.
            val acquired: ImageFrame? = imageReader.acquireLatestImage()
            if (acquired != null) {
                val zslManager = controlImpl.imageBuffer as WorkQueue
                zslManager.enqueue(acquired)
            }
        } catch (e: IllegalStateException) {
            LogUtil.warn("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
        }
    }

    override fun apply(arg0: Any?): ObservableFuture {
        val fn = target as Mapper
        // The mapper's result must be an ObservableFuture, or the cast throws.
        return fn.invoke(arg0) as ObservableFuture
    }

    override fun awaitResult(completer: ResultCompleter): Any {
        when(kind) {
            4 -> {
                val callback = target as CameraPresenceSource
                val sExecutor = callback.executor as Executor
                // The refresh runs on the presence source's executor through TaskRunnable kind 7.
                // The returned string is only a label.
                sExecutor.execute(TaskRunnable(7, callback, completer))
                return "FetchData for CameraAvailability"
            }
            else -> {
                val deferred = target as PendingValue
                // Completion of the deferred value is forwarded to the completer, and the method
                // returns right away.
                deferred.invokeOnCompletion(CompletionForwarder(completer, deferred))
                return "Deferred.asListenableFuture"
            }
        }
    }

    override fun resolveValue(emitter: ResolveContext): Any {
        // The emitter is ignored and target is returned as it is.
        val onCancel = target as ResolvedValue
        return onCancel
    }

    /**
     * The producer is sized to the demanded resolution before its surface is read. A new
     * single-thread executor is created on every call and handed over for the surface result
     * callback, which shuts it down once the surface is released.
     */
    override fun configureSurface(attachedSurfaceInfo: SurfaceDemand) {
        val renderer = target as SurfaceProducer
        val callbackExecutor = Executors.newSingleThreadExecutor()
        val surfaceListener = ObjectWrapper(attachedSurfaceInfo)
        // The producer's callback wraps the same demand object that receives the surface below.
        renderer.setCallback(surfaceListener)
        renderer.setSize(
            attachedSurfaceInfo.resolution.getWidth(),
            attachedSurfaceInfo.resolution.getHeight()
        )
        val surface = renderer.surface
        attachedSurfaceInfo.provideSurface(
            surface,
            callbackExecutor,
            SurfaceResultListener(surface, callbackExecutor, 4)
        )
    }

    /**
     * The container is ignored, and the same target is returned for every request.
     */
    override fun getTarget(record: InstanceContainer): Any? {
        return target
    }

    /**
     * Returns true only when the view's receiver consumed the content. A failed permission request
     * returns false before anything is delivered.
     */
    fun commitContent(wrapper: ObjectWrapper, flags: Int, bundle: Bundle?): Boolean {
        val view = target as ContentEditText
        var extras = bundle
        val sdk = Build.VERSION.SDK_INT
        // Flag 1 asks for read permission on the committed content URI
        if (sdk >= 25 && (flags and 1) != 0) {
            try {
                (wrapper.wrapped as InputContent).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val parcelable = (wrapper.wrapped as InputContent).unwrap() as Parcelable
            // The incoming bundle is copied, so the caller's bundle never gets the extra entry.
            extras = if (extras == null) {
                Bundle()
            } else {
                Bundle(extras)
            }
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
        }
        val content = wrapper.wrapped as InputContent
        val data = ClipData(content.getDescription(), ClipData.Item(content.getContentUri()))
        val builder: ContentInfoBuilder
        // From API 31 the platform-backed builder is used. Older levels fill a compat builder with
        // the same clip and source.
        if (sdk >= 31) {
            builder = PlatformContentInfoBuilder(data, 2)
        } else {
            val compatBuilder = CompatContentInfoBuilder()
            builder = compatBuilder
            compatBuilder.clip = data
            compatBuilder.source = 2
        }
        builder.setLinkUri(content.getLinkUri())
        builder.setExtras(extras)
        // receiveContent returns whatever part was not consumed, so null means everything was
        // accepted.
        return ContentReceivers.receiveContent(view, builder.build()) == null
    }

    override fun execute(): Any? {
        val rescheduler = target as EventRescheduler
        // Every event the store query returns is handed back to the queue. The method always
        // returns null.
        for (event in (rescheduler.store as EventStoreImpl).inTransaction(EventQuery(7)) as Iterable<PendingEvent>) {
            (rescheduler.queue as WorkQueue).schedule(event, 1, false)
        }
        return null
    }

    override fun analyze(frame: FrameProxy) {
        val info = frame.info
        val scanner = target as Scanner
        val image: Image? = frame.source.getImage()
        // A frame whose image is null is skipped entirely, with no detection and no delayed task.
        if (image != null) {
            val speed = scanner.detectionSpeed
            val normal = ScanSpeed.NORMAL
            // In normal speed only one frame is processed at a time
            if (speed == normal && scanner.isProcessing) {
                frame.close()
                return
            }
            if (speed == normal) {
                scanner.isProcessing = true
            }
            // Holds the processed bitmap for the success handler. It stays null on the image-based
            // path.
            val bitmapRef = Ref.ObjectRef<Bitmap>()
            val inputFrame: InputFrame
            if (scanner.useBitmapInput) {
                val bitmap = FrameBitmaps.toBitmap(frame)
                bitmapRef.element = BitmapTransforms.process(bitmap)
                // The first bitmap is recycled once processed, and only the processed copy is
                // kept.
                bitmap.recycle()
                val processed = bitmapRef.element as Bitmap
                val rotation = info.getRotationDegrees()
                val elapsedRealtime = SystemClock.elapsedRealtime()
                inputFrame = InputFrame(processed, rotation)
                val height = processed.height
                val width = processed.width
                val allocationByteCount = processed.allocationByteCount
                zzmu.zza(zzms.zzb("vision-common"), -1, 1, elapsedRealtime, height, width, allocationByteCount, rotation)
            } else {
                val rotation = info.getRotationDegrees()
                val elapsedRealtime = SystemClock.elapsedRealtime()
                // The rotation is checked before the format checks, so an invalid rotation fails
                // first.
                InputFrame.checkRotation(rotation)
                // 256 is JPEG, 35 is YUV_420_888
                Preconditions.checkArgument(image.format == 256 || image.format == 35,
                    "Only JPEG and YUV_420_888 are supported now")
                val planes = image.planes
                val limit: Int
                if (image.format == 256) {
                    // For JPEG the reported size is the byte length of the single plane.
                    limit = image.planes[0].buffer.limit()
                    Preconditions.checkArgument(image.format == 256, "Only JPEG is supported now")
                    val jpegPlanes = image.planes
                    if (jpegPlanes == null || jpegPlanes.size != 1) {
                        throw IllegalArgumentException("Unexpected image format, JPEG should have exactly 1 image plane")
                    }
                    val buffer = jpegPlanes[0].buffer
                    // Rewinding makes the whole buffer get read, whatever its position was before.
                    buffer.rewind()
                    val remaining = buffer.remaining()
                    val bytes = ByteArray(remaining)
                    buffer.get(bytes)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, remaining)
                    val width = bitmap.width
                    val height = bitmap.height
                    val rotated: Bitmap
                    // The pixels are rotated in the bitmap itself, so the frame is built with
                    // rotation 0. For example, a 640x480 image at 90 degrees becomes a 480x640
                    // bitmap.
                    if (rotation == 0) {
                        rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height)
                    } else {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true)
                    }
                    inputFrame = InputFrame(rotated, 0)
                } else {
                    for (plane in planes) {
                        if (plane.buffer != null) {
                            // Each plane is rewound so the detector reads from the start.
                            plane.buffer.rewind()
                        }
                    }
                    val width = image.width
                    val height = image.height
                    inputFrame = InputFrame(image, width, height, rotation)
                    // The size is reported as the first plane's limit times 3/2. For example, a
                    // limit of 307200 gives 460800.
                    limit = image.planes[0].buffer.limit() * 3 / 2
                }
                val format = image.format
                val height = image.height
                val width = image.width
                zzmu.zza(zzms.zzb("vision-common"), format, 5, elapsedRealtime, height, width, limit, rotation)
            }
            val detector: Detector? = scanner.detector
            if (detector != null) {
                // The frame is not closed on this path. Both the success and failure listeners
                // receive it.
                val task = (detector as BarcodeDetector).process(inputFrame)
                val successHandler = ScanSuccessHandler(scanner, frame, inputFrame, bitmapRef)
                task.addOnSuccessListener(SuccessListener(successHandler, 3)).addOnFailureListener(FailureListener(scanner, frame, 2))
            } else {
                // Without a detector the frame is closed right away.
                frame.close()
            }
            // The delayed task is posted after detectionDelayMs even when no detector was set.
            if (scanner.detectionSpeed == ScanSpeed.NORMAL) {
                val mainLooper = Looper.getMainLooper()
                Handler(mainLooper).postDelayed(DelayedTask(scanner, 24), scanner.detectionDelayMs)
            }
        }
    }

    /**
     * Copies the finished task's result or exception into the source. The return value is always
     * null.
     */
    override fun then(task: Task<Any?>): Any? {
        val source = target as TaskCompletionSource<Any?>
        if (task.isSuccessful) {
            source.setResult(task.result)
        } else {
            source.setException(task.exception!!)
        }
        return null
    }

}

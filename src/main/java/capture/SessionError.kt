/*
 * Capture-session types: one surface-reset error, listeners for session errors and for image
 * readers, and a mutable pair of active and attached flags for each use case.
 */
package capture

import camera.ImageFrame

enum class SessionError { SESSION_ERROR_SURFACE_NEEDS_RESET }

class SessionSettings

fun interface SessionErrorListener {
    fun onError(settings: SessionSettings, error: SessionError)
}

class UseCaseState(var active: Boolean, var attached: Boolean)

interface ImageAvailableListener {
    fun acquireZslImage(imageReader: ImageReaderHandle)
}

fun interface ImageReaderHandle {
    fun acquireLatestImage(): ImageFrame?
}

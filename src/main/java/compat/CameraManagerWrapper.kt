/*
 * Wraps the platform camera manager so that a failure to list camera ids is rethrown as
 * CameraAccessFailure, with the original exception as its cause.
 */
package compat

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import camera.PresenceObserver

class CameraAccessFailure(cause: Throwable) : Exception(cause)

class CameraManagerWrapper(val manager: CameraManager) : PresenceObserver {
    fun getCameraIdList(): Array<String> = try {
        manager.cameraIdList
    } catch (e: CameraAccessException) {
        throw CameraAccessFailure(e)
    }
}

package options

class StartResult(
    val textureId: Long,
    val width: Double,
    val height: Double,
    val naturalDeviceOrientation: Int,
    val handlesCropAndRotation: Boolean,
    val sensorOrientation: Int,
    val currentTorchState: Int,
    val numberOfCameras: Int,
    val cameraDirection: Int
)

/** NORMAL takes one frame at a time; UNRESTRICTED takes every frame. */
enum class ScanSpeed { NORMAL, UNRESTRICTED }

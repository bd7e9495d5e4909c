/*
 * Detector input built from either a bitmap or a platform image, never both. The bitmap form takes
 * its size from the bitmap, and the image form takes its size from the caller. Rotation is stored
 * as given; checkRotation validates it separately.
 */
package vision

import android.graphics.Bitmap
import android.media.Image

class InputFrame private constructor(
    val bitmap: Bitmap?,
    val image: Image?,
    val width: Int,
    val height: Int,
    val rotation: Int
) {
    constructor(bitmap: Bitmap, rotation: Int) : this(bitmap, null, bitmap.width, bitmap.height, rotation)

    constructor(image: Image, width: Int, height: Int, rotation: Int) : this(null, image, width, height, rotation)

    companion object {
        fun checkRotation(rotation: Int) {
            require(rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
                "Invalid rotation. Only 0, 90, 180, 270 are supported currently."
            }
        }
    }
}

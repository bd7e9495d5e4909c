/*
 * Wraps any object as a surface producer callback.
 */
package util

import io.flutter.view.TextureRegistry

class ObjectWrapper(val wrapped: Any?) : TextureRegistry.SurfaceProducer.Callback

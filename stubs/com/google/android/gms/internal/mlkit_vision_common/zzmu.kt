// Stand-in for ML Kit's image logger (vision-common), whose real logger needs ML Kit's component
// registry: zzms.zzb(name) gives a logger, zzmu.zza(...) writes one image's details to the log.
package com.google.android.gms.internal.mlkit_vision_common

import android.os.SystemClock
import android.util.Log

class zzms(val name: String) {
    companion object {
        fun zzb(name: String) = zzms(name)
    }
}

object zzmu {
    fun zza(logger: zzms, format: Int, source: Int, startMs: Long, height: Int, width: Int, size: Int, rotation: Int) {
        Log.d(logger.name, "image format=$format source=$source size=$size ${width}x$height rotation=$rotation " +
            "took ${SystemClock.elapsedRealtime() - startMs} ms")
    }
}

/*
 * Logger holding a tag, with a static warn that writes a warning log line.
 */
package logging

import android.util.Log

class LogUtil(val tag: String) {
    companion object {
        fun warn(tag: String, message: String) {
            Log.w(tag, message)
        }
    }
}

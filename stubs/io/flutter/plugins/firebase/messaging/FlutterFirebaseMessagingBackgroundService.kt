// Stand-in for the Flutter messaging plugin's background service: flutterBackgroundExecutor is its
// background executor, whose handler stands for the Dart background isolate.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    class BackgroundExecutor {
        var handler: ((Intent) -> Unit)? = null

        /** Hands the intent to the background handler, then counts the latch down. */
        fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch) {
            handler?.invoke(intent)
            latch.countDown()
        }
    }

    companion object {
        @JvmField
        val flutterBackgroundExecutor = BackgroundExecutor()
    }
}

/*
 * A runnable that clears the scanner's processing flag, and a holder that pairs an optional image
 * writer with an open flag.
 */
package tasks

import android.media.ImageWriter
import java.util.concurrent.atomic.AtomicBoolean
import scanner.Scanner

class DelayedTask(val scanner: Scanner, val kind: Int) : Runnable {
    override fun run() {
        scanner.isProcessing = false
    }
}

class WriterHandle(val writer: ImageWriter?) {
    val open = AtomicBoolean(true)
}

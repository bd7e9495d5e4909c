package control

import camera.ImageFrame

class WorkQueue(val capacity: Int) {
    val frames = ArrayDeque<ImageFrame>()
    val scheduled = ArrayList<Pair<Any, Int>>()

    /** Keeps the newest frames up to the capacity, closing the one it drops. */
    fun enqueue(frame: ImageFrame) {
        frames.addLast(frame)
        if (frames.size > capacity) {
            frames.removeFirst().close()
        }
    }

    /** Queues the event for its next attempt unless it is queued already; force queues it anyway. */
    fun schedule(event: Any, attempt: Int, force: Boolean) {
        if (force || scheduled.none { it.first == event }) {
            scheduled.add(event to attempt)
        }
    }
}

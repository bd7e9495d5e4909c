package coroutines

/** A value that completes later, handed in by the caller. */
interface PendingValue {
    val value: Any?
    fun invokeOnCompletion(handler: (Throwable?) -> Unit)
}

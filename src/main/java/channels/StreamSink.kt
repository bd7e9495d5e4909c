package channels

/** The host's event sink. */
interface StreamSink {
    fun success(event: Any?)
    fun error(code: String, message: String?, details: Any?)
}

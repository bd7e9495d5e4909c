package futures

/** The future's completer, handed in by the caller. */
interface ResultCompleter {
    fun complete(value: Any?)
    fun fail(error: Throwable)
}

interface CompleterAttacher {
    fun awaitResult(completer: ResultCompleter): Any
}

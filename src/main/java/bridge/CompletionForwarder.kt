/*
 * On completion, completes the completer with the pending value, or fails it with the non-null
 * cause.
 */
package bridge

import coroutines.PendingValue
import futures.ResultCompleter

class CompletionForwarder(val completer: ResultCompleter, val value: PendingValue) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        if (cause == null) completer.complete(value.value) else completer.fail(cause)
    }
}

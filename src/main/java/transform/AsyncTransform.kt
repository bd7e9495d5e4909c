/*
 * Maps one untyped argument to an observable future.
 */
package transform

import concurrent.ObservableFuture

interface AsyncTransform {
    fun apply(arg: Any?): ObservableFuture
}

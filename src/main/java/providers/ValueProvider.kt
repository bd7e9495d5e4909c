/*
 * A supplier of one untyped value, and a handler that receives providers.
 */
package providers

fun interface ValueProvider {
    fun get(): Any?
}

fun interface ProviderHandler {
    fun handle(provider: ValueProvider)
}

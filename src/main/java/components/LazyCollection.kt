/*
 * Provider holders: a collection that queues providers until its values exist, and an optional
 * provider that starts as an empty provider returning null.
 */
package components

import providers.ProviderHandler
import providers.ValueProvider

class LazyCollection {
    /** Null until the values are resolved. */
    var values: MutableSet<Any?>? = null
    val providers = ArrayList<ValueProvider>()
}

class OptionalValueProvider(var handler: ProviderHandler?) {
    var delegate: ValueProvider = EMPTY

    companion object {
        val EMPTY = ValueProvider { null }
    }
}

interface InstanceContainer

interface InstanceFactory {
    fun getTarget(record: InstanceContainer): Any?
}

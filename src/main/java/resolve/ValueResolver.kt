/*
 * Resolves a non-null value from a resolve context.
 */
package resolve

import values.ResolveContext

interface ValueResolver {
    fun resolveValue(context: ResolveContext): Any
}

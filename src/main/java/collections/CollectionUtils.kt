/*
 * Collection helpers: a read-only collection view over an array, a joinToString whose defaults are
 * picked by null or by mask bits, and a map built from name and value pairs.
 */
package collections

import tuples.NamedValue

class ArrayCollection<T>(private val array: Array<T>) : AbstractCollection<T>() {
    override val size: Int get() = array.size

    override fun iterator(): Iterator<T> = array.iterator()
}

/**
 * For example, mask 5 with separator "; " and postfix "]" still yields ", " as separator and no
 * postfix, because bits 1 and 4 are set.
 */
object CollectionUtils {
    /** A null argument, or a set bit of mask (1, 2, 4, 8 in argument order), takes the default. */
    fun joinToString(
        items: Iterable<*>,
        separator: CharSequence?,
        prefix: CharSequence?,
        postfix: CharSequence?,
        transform: ((Any?) -> CharSequence)?,
        mask: Int
    ): String = items.joinToString(
        if (separator == null || mask and 1 != 0) ", " else separator,
        if (prefix == null || mask and 2 != 0) "" else prefix,
        if (postfix == null || mask and 4 != 0) "" else postfix,
        transform = if (mask and 8 != 0) null else transform
    )
}

object MapUtils {
    /**
     * A repeated name keeps only the last pair's value, because associate overwrites earlier keys.
     */
    fun mapOfPairs(vararg pairs: NamedValue): Map<String, Any?> = pairs.associate { it.name to it.value }
}

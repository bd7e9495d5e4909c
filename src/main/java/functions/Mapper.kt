/*
 * Single-method function from one untyped value to another.
 */
package functions

fun interface Mapper {
    fun invoke(arg: Any?): Any?
}

/*
 * A unit of work whose execute returns an untyped result.
 */
package sync

interface GuardedWork {
    fun execute(): Any?
}

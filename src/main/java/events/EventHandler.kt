/*
 * An event marker type and a single-method handler that receives events.
 */
package events

interface Event

fun interface EventHandler {
    fun handle(event: Event)
}

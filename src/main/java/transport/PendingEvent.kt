/*
 * One event row: its id, its name and an optional payload text.
 */
package transport

data class PendingEvent(val id: Long, val name: String, val payload: String?)

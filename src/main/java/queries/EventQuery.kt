/*
 * Reads every events row in _id order and closes the cursor even if reading fails.
 */
package queries

import android.database.sqlite.SQLiteDatabase
import transport.PendingEvent

/** Kind 7 loads every pending event. */
class EventQuery(val kind: Int) {
    fun run(db: SQLiteDatabase): List<PendingEvent> =
        db.query("events", arrayOf("_id", "name", "payload"), null, null, null, null, "_id").use { c ->
            List(c.count) {
                // Each moveToNext steps forward one row, so list item n holds row n.
                c.moveToNext()
                PendingEvent(c.getLong(0), c.getString(1), c.getString(2))
            }
        }
}

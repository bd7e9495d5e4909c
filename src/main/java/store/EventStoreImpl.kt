/*
 * SQLiteOpenHelper for a single events table at schema version 1. It runs queries inside a write
 * transaction.
 */
package store

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import queries.EventQuery

/** Pending events kept in a SQLite file, so that they outlive the process. */
class EventStoreImpl(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, payload TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Committing depends on setTransactionSuccessful being called before endTransaction. If the
     * query throws, that call is skipped, so the finally block rolls the transaction back and the
     * exception propagates.
     */
    fun inTransaction(query: EventQuery): Any? {
        val db = writableDatabase
        db.beginTransaction()
        try {
            val result = query.run(db)
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}

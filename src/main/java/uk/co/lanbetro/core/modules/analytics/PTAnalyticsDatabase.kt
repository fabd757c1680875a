/*
 * A SQLite queue stores each analytics event as a JSON string, with a sending flag on every row.
 * addEvent inserts rows with the flag at 0. unsentEvents sets the flag on every row and returns
 * their JSON. deleteSentEvents removes the flagged rows. The calls go in this order: unsentEvents,
 * deliver, then deleteSentEvents. A row added between those steps keeps 0 and waits for the next
 * round.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.google.gson.Gson

class PTAnalyticsDatabase(context: Context) : SQLiteOpenHelper(context, "ptanalytics", null, 1) {

    companion object {
        private const val TABLE = "event"

        private const val ATTR_JSON = "json"
        private const val ATTR_SENDING = "sending"
    }

    val gson = Gson()

    /**
     * The map is serialised with Gson, so a map of a to 1 is stored as {"a":"1"} with sending 0.
     * If the insert throws, only a debug line is logged and the event is dropped.
     */
    fun addEvent(data: Map<String, String>) {
        val json = gson.toJson(data)
        val values = ContentValues()
        values.put(ATTR_JSON, json)
        values.put(ATTR_SENDING, 0)
        try {
            writableDatabase.insert(TABLE, null, values)
            PTAnalyticsService.debug("Added event to database")
        } catch (e: Exception) {
            PTAnalyticsService.debug("Failed to add event database, event discarded")
        }
    }

    fun unsentEvents(): List<PTAnalyticsDatabaseEvent> {
        // Mark all events as sending
        val values = ContentValues()
        values.put(ATTR_SENDING, 1)
        // An empty where clause matches every row. Rows flagged in an earlier round but never
        // deleted are therefore returned again.
        writableDatabase.update(TABLE, values, "", arrayOf())
        // Get all events marked as sending
        val cursor = readableDatabase.rawQuery("SELECT $ATTR_JSON FROM $TABLE WHERE $ATTR_SENDING = 1", arrayOf())
        val events = mutableListOf<PTAnalyticsDatabaseEvent>()
        try {
            if (cursor.moveToFirst()) {
                do {
                    val json = cursor.getString(0)
                    events.add(PTAnalyticsDatabaseEvent(json, 1))
                } while (cursor.moveToNext())
            }
            PTAnalyticsService.debug("${events.size} events to send")
        } catch (e: Exception) {
            PTAnalyticsService.debug("Failure to get events from database")
        } finally {
            if (!cursor.isClosed) {
                cursor.close()
            }
        }
        return events
    }

    fun deleteSentEvents() {
        try {
            // This removes only flagged rows, so it must follow unsentEvents for the same batch.
            // Rows added after that call keep sending 0 and are not deleted.
            writableDatabase.delete(TABLE, "$ATTR_SENDING = 1", arrayOf())
            PTAnalyticsService.debug("Deleted sent events")
        } catch (e: Exception) {
            PTAnalyticsService.debug("Failed to Delete sent events")
        }
    }

    override fun onCreate(db: SQLiteDatabase?) {
        PTAnalyticsService.debug("Initialising database")
        db?.execSQL("CREATE TABLE IF NOT EXISTS $TABLE (id INTEGER PRIMARY KEY AUTOINCREMENT, $ATTR_JSON TEXT NOT NULL, $ATTR_SENDING INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }
}

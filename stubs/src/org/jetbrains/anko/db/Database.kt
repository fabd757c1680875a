// Stand-in for the unserved Anko SQLite library: only the members this app calls.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * An SQLiteOpenHelper whose database is opened for the span of the outermost [use] call and
 * closed when it ends.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory? = null,
    version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {

    private var openCount = 0

    /**
     * The lock is held for the whole of each use call, so a caller on another thread waits until f
     * returns; Anko itself guards only the opening and closing of the database.
     */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        openCount++
        try {
            return writableDatabase.f()
        } finally {
            if (--openCount == 0) close()
        }
    }
}

/** A column type, with modifiers joined by `+`, e.g. INTEGER + PRIMARY_KEY. */
class SqlType(val definition: String) {
    operator fun plus(other: SqlType) = SqlType("$definition ${other.definition}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")
val UNIQUE = SqlType("UNIQUE")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNotExistsText`$tableName` (", ")") {
        "`${it.first}` ${it.second.definition}"
    })
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any?>): Int {
    val where = WhereClause(whereClause, args)
    return delete(tableName, where.sql, where.args)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) =
    SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var where: WhereClause? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>): UpdateQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    fun exec(): Int = db.update(tableName, values.toContentValues(), where?.sql, where?.args)
}

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var where: WhereClause? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any?>): SelectQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val cursor = db.query(tableName, if (columns.isEmpty()) null else arrayOf(*columns),
            where?.sql, where?.args, null, null, null)
        return cursor.use { it.f() }
    }
}

interface MapRowParser<out T> {
    fun parseRow(columns: Map<String, Any?>): T
}

/** Reads every row as column name to value: Long, Double, String, ByteArray or null. */
fun <T : Any> Cursor.parseList(parser: MapRowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    while (moveToNext()) {
        val row = HashMap<String, Any?>(columnCount)
        for (i in 0 until columnCount) {
            row[getColumnName(i)] = when (getType(i)) {
                Cursor.FIELD_TYPE_INTEGER -> getLong(i)
                Cursor.FIELD_TYPE_FLOAT -> getDouble(i)
                Cursor.FIELD_TYPE_STRING -> getString(i)
                Cursor.FIELD_TYPE_BLOB -> getBlob(i)
                else -> null
            }
        }
        list.add(parser.parseRow(row))
    }
    return list
}

/**
 * A where clause whose {name} placeholders become ? with the named values bound as arguments;
 * a null value is written as NULL.
 */
private class WhereClause(clause: String, namedArgs: Array<out Pair<String, Any?>>) {
    val sql: String
    val args: Array<String>

    init {
        val values = namedArgs.toMap()
        val bound = ArrayList<String>()
        sql = Regex("\\{(\\w+)\\}").replace(clause) { match ->
            val name = match.groupValues[1]
            if (!values.containsKey(name)) throw IllegalStateException("Can't find a value for key $name")
            val value = values[name]
            if (value == null) {
                "NULL"
            } else {
                // Each non-null value is bound as a string argument to a ? placeholder here; Anko
                // itself writes the values into the SQL text as literals, quoting strings.
                bound.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
                "?"
            }
        }
        args = bound.toTypedArray()
    }
}

private fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type ${value.javaClass.name}")
        }
    }
    return values
}

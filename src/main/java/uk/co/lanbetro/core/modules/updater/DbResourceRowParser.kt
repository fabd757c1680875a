/*
 * Turns one database row, handed over by Anko's MapRowParser as a column-name-to-value map, into a
 * MagnusDbResource. Three typed helpers read the columns and give null when a value is missing or
 * has another type.
 */
package uk.co.lanbetro.core.modules.updater

import java.util.Date
import org.jetbrains.anko.db.MapRowParser

class DbResourceRowParser: MapRowParser<MagnusDbResource> {
	fun string(columns: Map<String, Any?>, key: String): String? {
		val col = columns[key]
		return if (col is String) col else null
	}

	/**
	 * Reads a Long column as epoch milliseconds; a date stored as text or as an Int gives null
	 * rather than an error.
	 */
	fun date(columns: Map<String, Any?>, key: String): Date? {
		val col = columns[key]
		return if (col is Long) Date(col) else null
	}

	fun long(columns: Map<String, Any?>, key: String): Long? {
		val col = columns[key]
		return if (col is Long) col else null
	}

	/**
	 * Reads action and section too, although createFrom leaves both unset.
	 */
	override fun parseRow(columns: Map<String, Any?>): MagnusDbResource {
		return MagnusDbResource().apply {
			path = string(columns, "path")
			magnusId = string(columns, "magnusId")
			type = string(columns, "type")
			size = long(columns, "size")
			lastUpdated = date(columns, "lastUpdated")
			parent = string(columns, "parent")
			action = string(columns, "action")
			section = string(columns, "section")
			url = string(columns, "url")
		}
	}
}

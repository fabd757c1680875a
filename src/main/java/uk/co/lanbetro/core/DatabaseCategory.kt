/*
 * Immutable category record holding its own id, a parent id, a name and a place count.
 */
package uk.co.lanbetro.core

class DatabaseCategory(
    val id: String,
    val parentId: String,
    val name: String,
    val places: Int
)

/*
 * Immutable image record for an associated id, where fileSize and downloaded may be null.
 */
package uk.co.lanbetro.core

import java.util.Date

class DatabaseBundleImage(
    val associatedId: String,
    val type: String,
    val url: String,
    val size: String,
    val relativePath: String,
    val fileSize: Int?,
    val downloaded: Date?
)

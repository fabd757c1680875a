/*
 * Holds a storage volume's label, root directory, free bytes and removability.
 */
package uk.co.lanbetro.core.storage

import java.io.File

class Storage(val name: String, val path: File, val freeSpace: Long, val isRemovable: Boolean)

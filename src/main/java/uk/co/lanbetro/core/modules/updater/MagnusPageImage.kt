/*
 * An image URL with an optional caption, which is null when absent.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusPageImage internal constructor(val url: String, val caption: String? = null)

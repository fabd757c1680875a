/*
 * Groups five text attributes of a section as read-only string values.
 */
package uk.co.lanbetro.core.modules.updater

class MagnusSectionData(
    val theme: String,
    val length: String,
    val terrain: String,
    val totalAscent: String,
    val time: String
) {

}

/*
 * Holds optional settings for one entry; every field is nullable.
 */
package uk.co.lanbetro.core.cms

data class BundleData(val twoColumns: Boolean?,
                 val youtubeId: String?,
                 val open: String?,
                 val close: String?,
                 val caption: String?)

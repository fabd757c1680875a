/*
 * Value record of a feed's identifier, title, three nullable format fields and limit.
 */
package uk.co.lanbetro.core.modules.home

data class Feed(val feedIdentifier: String, val title: String, val rss10: String?, val rss09: String?, val atom10: String?, val limit: Int) {

}

/*
 * One row that unsentEvents reads back: the stored JSON and its sending flag.
 */
package uk.co.lanbetro.core.modules.analytics

class PTAnalyticsDatabaseEvent(val json: String, val sending: Int)

/*
 * Callback through which BaseApi reports whether a delivery succeeded.
 */
package uk.co.lanbetro.core.model

interface ApiListener {
    fun deliveryCompleted(success: Boolean)
}

/*
 * Wraps a BundlesDataWrapper in a single data property as the outer container.
 */
package uk.co.lanbetro.core.cms

data class BundlesWrapper(val data: BundlesDataWrapper)

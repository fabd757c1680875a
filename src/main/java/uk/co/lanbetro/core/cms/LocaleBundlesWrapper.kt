/*
 * Wraps a LocaleBundlesDataWrapper in a single data property as the outer container.
 */
package uk.co.lanbetro.core.cms

class LocaleBundlesWrapper(val data: LocaleBundlesDataWrapper)

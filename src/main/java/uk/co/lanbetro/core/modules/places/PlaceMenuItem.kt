/*
 * Pairs a localisation key for a menu title with its selection action.
 */
package uk.co.lanbetro.core.modules.places

class PlaceMenuItem(val titleIdentifier: String, val onSelected: () -> Unit)

/*
 * Pairs a bundle id with a timestamp that defaults to the moment the object is created.
 */
package uk.co.lanbetro.core.audio

import java.util.Date

data class AudioTrigger (val bundleId: String, val date: Date = Date())

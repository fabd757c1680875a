/*
 * Holds one filter tag's name, drawable resource id and display label.
 */
package uk.co.lanbetro.core.modules.destinatorselector

internal class TrailFilterTag (val tagName: String, val icon: Int, val localisedLabel: String)

package uk.co.lanbetro.core.cms

/**
 * The type of item within the narrative.
 */
enum class BodyItemType() {
    HTML,
    COLLAPSE,
    IMAGE,
    GALLERY,
    AUDIO,
    VIDEO,
    YOUTUBE,
    DOCUMENT,
    FADER,
    FILTER,
    UNSUPPORTED
}

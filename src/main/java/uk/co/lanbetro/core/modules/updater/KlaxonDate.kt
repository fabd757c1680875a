package uk.co.lanbetro.core.modules.updater

/**
 * Marks a Date field for the date converter MagnusUpdater registers with Klaxon.
 */
@Target(AnnotationTarget.FIELD)
annotation class KlaxonDate

/*
 * A callback that reports whether an update succeeded, as one Boolean.
 */
package uk.co.lanbetro.core.wordpress

interface OnWordPressUpdateCompletedListener {
    fun onWordPressUpdateCompleted(success: Boolean)
}

/*
 * Declares block kinds visible only inside this module, with FOR_LOOP as its sole value.
 */
package uk.co.lanbetro.core.cms

internal enum class BlockType {
    FOR_LOOP
}

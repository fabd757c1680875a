/*
 * Named text styles that Theme maps to brace-wrapped font descriptors.
 */
package uk.co.lanbetro.core.theme;

public enum FontStyle {
    REGULAR,
    BOLD,
    ITALIC,
    HEADING
}

/*
 * Converts hex colour strings: to Android colour ints, to black or white text for a given
 * background, and to a white fallback for malformed input. The three methods are independent and
 * keep no state.
 */
package uk.co.lanbetro.core.utils

import android.graphics.Color

class ColorUtils {
    companion object {

        /**
         * A missing '#' is added, so "FF0000" and "#FF0000" give the same int; Color.parseColor
         * throws IllegalArgumentException for strings it can't parse.
         */
        fun parseColor(hex: String): Int {
            return if (!hex.startsWith("#")) {
                Color.parseColor("#$hex")
            } else {
                Color.parseColor(hex)
            }
        }

        fun contrastingColor(hex: String): String {

            // Short input returns black with no '#', even when the input began with one.
            if (hex.isEmpty() || hex.length < 6) {
                return "000000"
            }

            var prefix = ""
            if (hex.startsWith("#")) {
                prefix = hex.substring(0, 1)
            }

            var rgb = hex.substring(prefix.length)

            return try {
                // Only the first six hex digits after the prefix are read; any further characters
                // are ignored.
                val red = Integer.parseInt(rgb.substring(0, 2), 16)
                val green = Integer.parseInt(rgb.substring(2, 4), 16)
                val blue = Integer.parseInt(rgb.substring(4, 6), 16)

                // Weighted brightness: FF0000 gives 255*0.299 ≈ 76.2, not above 186, so white;
                // FFFF99 gives 76.2+149.7+17.4 ≈ 243.4, so black.
                val yiq = (red * 0.299) + (green * 0.587) + (blue * 0.114)

                if (yiq > 186.0) prefix + "000000" else prefix + "FFFFFF"
            } catch (e: NumberFormatException) {
                "${prefix}000000"
            } catch (e: IndexOutOfBoundsException) {
                "${prefix}000000"
            }

        }

        /**
         * Returns the input unchanged when it passes both checks; otherwise white, with '#' if the
         * input had one or else defaultPrefix.
         */
        fun ensureValidColor(hex: String, defaultPrefix: String = ""): String {
            var prefix = defaultPrefix
            if (hex.startsWith("#")) {
                prefix = hex.substring(0, 1)
            }

            if (hex.isEmpty() || hex.length < 6) {
                return "${prefix}FFFFFF"
            }

            // The pattern allows '#' anywhere and any length, so this checks characters only, not
            // layout.
            if (!hex.matches("^[#0-9A-Fa-f]+$".toRegex())) {
                return "${prefix}FFFFFF"
            }

            return hex
        }
    }
}

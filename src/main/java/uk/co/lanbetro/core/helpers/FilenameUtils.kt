package uk.co.lanbetro.core.helpers

class FilenameUtils {
    companion object {

        /**
         * Drops the extension of the last path segment, e.g. "a/b_fade.jpg" gives "a/b_fade". A
         * name without one is returned unchanged.
         */
        fun removeExtention(filename: String): String {
            val dot = filename.lastIndexOf('.')
            return if (dot > filename.lastIndexOf('/')) filename.substring(0, dot) else filename
        }
    }
}

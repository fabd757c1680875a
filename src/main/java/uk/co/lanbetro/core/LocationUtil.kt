package uk.co.lanbetro.core

import android.location.Location

class LocationUtil {
    companion object {

        private const val TWO_MINUTES = 1000 * 60 * 2

        /**
         * Whether the new fix should replace the current best one: anything beats no fix, a fix
         * over two minutes newer wins and one over two minutes older loses; otherwise the more
         * accurate wins, a newer one of equal accuracy wins, and a newer one that is less accurate
         * by up to 200 m wins only when it comes from the same provider.
         */
        @JvmStatic
        fun isBetterLocation(location: Location, currentBestLocation: Location?): Boolean {
            if (currentBestLocation == null) {
                return true
            }

            val timeDelta = location.time - currentBestLocation.time
            val isSignificantlyNewer = timeDelta > TWO_MINUTES
            val isSignificantlyOlder = timeDelta < -TWO_MINUTES
            val isNewer = timeDelta > 0

            if (isSignificantlyNewer) {
                return true
            } else if (isSignificantlyOlder) {
                return false
            }

            val accuracyDelta = (location.accuracy - currentBestLocation.accuracy).toInt()
            val isLessAccurate = accuracyDelta > 0
            val isMoreAccurate = accuracyDelta < 0
            val isSignificantlyLessAccurate = accuracyDelta > 200
            val isFromSameProvider = location.provider == currentBestLocation.provider

            return when {
                isMoreAccurate -> true
                isNewer && !isLessAccurate -> true
                isNewer && !isSignificantlyLessAccurate && isFromSameProvider -> true
                else -> false
            }
        }
    }
}

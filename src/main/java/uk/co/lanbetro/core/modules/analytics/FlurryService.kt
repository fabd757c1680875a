/*
 * A no-op analytics service: setup and event only print a disabled message, and isEnabled always
 * returns false.
 */
package uk.co.lanbetro.core.modules.analytics

import android.content.Context

class FlurryService : AnalyticsService {

    companion object {
        fun isEnabled(): Boolean = false
    }

    fun setup(context: Context) {
        System.out.print("Flurry disabled")
    }

    override fun event(event: AnalyticsEvent) {
        System.out.print("Flurry disabled")
    }
}

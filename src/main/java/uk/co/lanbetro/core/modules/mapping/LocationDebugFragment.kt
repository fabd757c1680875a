/*
 * On a button tap, reads the app's last known location, picks the nearest place bundle that has no
 * beacon id, and reports in four text views whether that place would fire a GPS trigger.
 * setupContentLayout binds the lateinit views and must run before update, which reads them. update
 * moves through location, nearest place, optional active-trail check, trigger radius check and
 * visited-today check, stopping early at each failing step. Early returns can leave text from an
 * earlier tap in the views they don't set.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.app.BaseApplication
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.CheckInManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.services.LocationService
import uk.co.lanbetro.core.theme.Theme

class LocationDebugFragment : BaseFragment() {

    override fun getContentLayout(): Int = R.layout.activity_location_debug

    private lateinit var locationTextView: TextView
    private lateinit var nearestPlaceTextView: TextView
    private lateinit var placeToTriggerTextView: TextView
    private lateinit var triggeredTodayTextView: TextView

    /**
     * contentView must be non-null: the !! throws otherwise, and the casts fail if the layout ids
     * are not TextViews.
     */
    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        locationTextView = contentView!!.findViewById<View>(R.id.txtLocation) as TextView
        nearestPlaceTextView = contentView.findViewById<View>(R.id.txtNearestPlace) as TextView
        placeToTriggerTextView = contentView.findViewById<View>(R.id.txtPlaceToTrigger) as TextView
        triggeredTodayTextView = contentView.findViewById<View>(R.id.txtTriggeredToday) as TextView

        val btnUpdate = contentView.findViewById<Button>(R.id.btnUpdate)
        // This listener is the only caller of update here, so the views change only when the
        // button is tapped.
        btnUpdate.setOnClickListener { update() }
    }

    private fun update() {
        // If the fragment has no context, it returns without touching any view.
        val context = context ?: return
        val lastKnownLocation = BaseApplication.mLastKnownLocation
        // Only the location view is updated here; the other three keep whatever they showed
        // before.
        if (lastKnownLocation == null) {
            locationTextView.text = "No location set"
            return
        }
        locationTextView.text = "Lat ${lastKnownLocation.latitude} lon ${lastKnownLocation.longitude}"

        val pageBundles = LanbeTroBundleManager.getBundles(
            context, "PageBundles", "place", PageBundle::class.java
        ) as List<PageBundle>
        var nearestPlace: PageBundle? = null
        val checkInManager = CheckInManager(context)
        for (pageBundle in pageBundles) {
            // Places with a beacon id are never candidates, so a beacon-only list gives "no
            // eligible places".
            if (pageBundle.beaconId != null) {
                continue
            }
            // The first eligible place seeds the search without measuring distance.
            if (nearestPlace == null) {
                nearestPlace = pageBundle
            } else {
                // See if this place is nearer than the last nearest place
                val location = Location("fake")
                location.latitude = pageBundle.latitude
                location.longitude = pageBundle.longitude

                val nearestLocation = Location("fake")
                nearestLocation.latitude = nearestPlace.latitude
                nearestLocation.longitude = nearestPlace.longitude

                val distance = lastKnownLocation.distanceTo(location)
                val nearestDistance = lastKnownLocation.distanceTo(nearestLocation)
                // This is a strict comparison, so on a tie the earlier place wins: with two places
                // both 120m away, the first in list order stays nearest.
                if (distance < nearestDistance) {
                    nearestPlace = pageBundle
                }
            }
        }
        // This happens only when the list is empty or every place has a beacon id.
        if (nearestPlace == null) {
            nearestPlaceTextView.text = "No places which are eligible for GPS trigger"
            placeToTriggerTextView.text = ""
            triggeredTodayTextView.text = ""
            return
        }

        if (Theme.getInstance().getBoolean("modules.location_alerts.active_trail_only")) {
            // Only the single nearest place is checked. A farther place on the active trail is not
            // considered, and the other two views keep their old text.
            if (!LocationService.isPlaceRelatedToActiveTrail(context, nearestPlace)) {
                nearestPlaceTextView.text = "${nearestPlace.title} is the nearest place but not on the active trail"
                return
            }
        }

        val location = Location("fake")
        location.latitude = nearestPlace.latitude
        location.longitude = nearestPlace.longitude

        // distanceTo gives metres, which matches the "m away" label.
        val distance = lastKnownLocation.distanceTo(location)
        nearestPlaceTextView.text = "${nearestPlace.title}, ${distance}m away"
        // At exactly the radius the place does not trigger: with a radius of 50, 49.9 triggers but
        // 50.0 does not.
        if (distance < nearestPlace.triggerRadius) {
            placeToTriggerTextView.text = "This place would trigger"
            if (checkInManager.visitedToday(nearestPlace)) {
                val timeSinceVisit = checkInManager.timeSinceLastVisit(nearestPlace)
                // The value is divided by 1000 and shown as seconds.
                triggeredTodayTextView.text = "Already triggered today ${timeSinceVisit / 1000}s ago"
            } else {
                triggeredTodayTextView.text = "Should show notification"
            }
        } else {
            placeToTriggerTextView.text = "Place too far away to trigger (trigger distance ${nearestPlace.triggerRadius}, my distance $distance)"
            triggeredTodayTextView.text = ""
        }
    }
}

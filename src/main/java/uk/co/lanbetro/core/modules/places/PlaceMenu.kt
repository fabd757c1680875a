/*
 * Builds and shows a dialog of actions for one place page, with most entries switched on or off by
 * theme boolean flags. show() collects PlaceMenuItem entries in display order, turns their title
 * keys into localised strings for the dialog, and runs the chosen entry's callback by its index.
 * Each callback starts an activity: a share chooser, the online map, the main activity (for a
 * trail or a fresh start), or driving directions.
 */
package uk.co.lanbetro.core.modules.places

import android.app.Activity
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import uk.co.lanbetro.core.activities.base.MainActivity
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailCompletionManager
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity
import uk.co.lanbetro.core.modules.richcontent.DrivingDirections
import uk.co.lanbetro.core.theme.Theme

class PlaceMenu(private val activity: Activity) {

    private val theme = Theme.getInstance()

    fun show(place: PageBundle) {
        val menuItems = mutableListOf<PlaceMenuItem>()

        if (theme.getBoolean("modules.page.place_menu_share"))
            menuItems.add(PlaceMenuItem("PlaceMenuShareTitle") { sharePlaceVisit(place) })

        // When the theme flag is set, the trail lookup is skipped and no TrailCompletionManager is
        // created.
        val activeTrailId = if (theme.getBoolean("modules.map.disable_page_show_on_active_trail")) null else activeTrailIdFeaturingPlace(place)
        if (activeTrailId != null)
            menuItems.add(PlaceMenuItem("PageShowOnActiveTrail") { showTrail(activeTrailId) })
        // This entry has no flag, so the dialog always has at least one item.
        menuItems.add(PlaceMenuItem("PageShowLocationOnMap") { showLocationOnMap(place) })

        if (!theme.getBoolean("modules.map.hide_driving_directions")) {
            menuItems.add(PlaceMenuItem("PageShowDirections") { showDrivingDirections(place) })
        }
        
        if (theme.getBoolean("modules.map.place_menu_explore_all_trails")) {
            menuItems.add(PlaceMenuItem("PageShowExploreAllTrails") { restartApp() })
        }
        
        AlertDialog.Builder(activity)
            .setItems(menuItems.map { Localiser.stringForIdentifier(it.titleIdentifier) }.toTypedArray()) { _, i ->
	            if (i != -1) {
		            menuItems[i].onSelected()
	            }
            }
            .show()
    }
    
    private fun restartApp() {
    	val i = Intent(activity, MainActivity::class.java)
	    // CLEAR_TASK with NEW_TASK clears the current task, so MainActivity starts as its only
	    // activity.
	    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    	activity.startActivity(i)
    }

    private fun showDrivingDirections(place: PageBundle) {
	    DrivingDirections(place).openInGoogleMaps(activity)
    }

    private fun showLocationOnMap(place: PageBundle) {
        val intent = Intent(activity, OnlineMapActivity::class.java)
        intent.putExtra("uk.co.lanbetro.core.activities.PageActivity.EXTRA_PAGE_ID", place.bundleId)
        activity.startActivity(intent)
    }

    private fun sharePlaceVisit(place: PageBundle) {
        // Without a localised share text, sharing stops and nothing is launched.
        val shareText = Localiser.stringForIdentifier("PlaceMenuShareText") ?: return
        val shareTextWithPlaceTitle = shareText.replace("%PLACE%", place.title) ?: return
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_TEXT, shareTextWithPlaceTitle)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, null)
        activity.startActivity(shareIntent)
    }

    private fun showTrail(trailId: String) {
        val intent = Intent(activity, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("ROUTE_URL", "wt://trail/${trailId}")
        intent.putExtra("SHOW_INTENT_FRAGMENT", true)
        activity.startActivity(intent)
    }

    private fun activeTrailIdFeaturingPlace(place: PageBundle): String? {
        val completionManager = TrailCompletionManager(activity)
        // Returns null when the place is not linked to the active trail, which hides the trail
        // entry in show().
        if (!completionManager.placeIDLinkedToActiveTrail(place.bundleId)) return null
        return completionManager.activeTrail()
    }

}

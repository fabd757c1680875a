package uk.co.lanbetro.core.modules.richcontent

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import java.net.URI
import java.util.Locale

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle

class DrivingDirections(
    val latitude: Double,
    val longitude: Double
) {

    /**
     * Copies only the bundle's latitude and longitude; the bundle itself is not kept.
     */
    constructor(place: PageBundle): this(
        latitude=place.latitude,
        longitude=place.longitude
    )

    /**
     * This will open google maps with driving directions to this place
     */
    fun openInGoogleMaps(context: Context) {
        // Locale.US keeps '.' as the decimal separator in the coordinates
        val uri = String.format(Locale.US, "google.navigation:q=%f,%f", latitude, longitude)
        val gmmIntentUri = Uri.parse(uri)
        val gmmIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        // Restricting the intent to the Google Maps package means that, when the app is absent,
        // startActivity throws ActivityNotFoundException rather than offering another map app, and
        // that exception shows the dialog below.
        gmmIntent.setPackage("com.google.android.apps.maps")
        try {
            context.startActivity(gmmIntent)
        } catch (e: ActivityNotFoundException) {
            // The only button is a neutral OK with a null listener, so tapping it just dismisses
            // the alert.
            AlertDialog.Builder(context)
                .setMessage(
                    Localiser.stringForIdentifier(
                        "place_google_maps_not_installed"
                    )
                )
                .setNeutralButton(
                    Localiser.stringForIdentifier(
                        "BaseOK"
                    ), null).show()
        }
    }

    companion object {
        fun createFromUrl(
            context: Context,
            url: URI,
            relatedBundleId: String?
        ): DrivingDirections? {
            if (url.scheme == "wt" && url.host == "driving") {
                val bundleId = when {
                    url.path == "" -> {
                        // no bundle id in the url, so use the related bundle
                        relatedBundleId
                    }
                    // The path must be longer than two characters: "/place_7" gives "place_7",
                    // while "/" or "/a" fall to the else branch and give null.
                    url.path.length > 2 && url.path.startsWith("/") -> {
                        // bundle id is the rest of the url (minus the leading slash)
                        url.path.drop(1)
                    }
                    else -> null
                }

                // A null id (no related bundle, or a path that is too short) skips the lookup
                // entirely.
                bundleId?.let {
                    val place: PageBundle? = when {
                        // The id prefix picks where to look: "place…" ids are read straight from
                        // PageBundles as place bundles.
                        it.startsWith("place") -> {
                            LanbeTroBundleManager.getBundle(
                                context,
                                it,
                                "PageBundles",
                                "place",
                                PageBundle::class.java
                            )
                        }
                        it.startsWith("trail") -> {
                            val trail = LanbeTroBundleManager.getBundle(
                                context,
                                it,
                                "Trails",
                                null,
                                TrailBundle::class.java
                            )
                            // A missing trail, an empty linked-waypoint list or a missing place
                            // bundle all give null here.
                            trail?.placeIdsWithLinkedWaypoints?.firstOrNull()?.let { placeId ->
                                // just take 1st place (if there is one)
                                LanbeTroBundleManager.getBundle(
                                    context,
                                    placeId,
                                    "PageBundles",
                                    "place",
                                    PageBundle::class.java
                                )
                            }
                        }
                        else -> null
                    }

                    // The return inside let leaves createFromUrl itself with the new instance.
                    place?.let { place ->
                        return DrivingDirections(place)
                    }
                }
            }
            // Reached for unsupported URLs, unresolved ids and missing bundles alike.
            return null
        }
    }
}

/*
 * Builds AR photo nodes for a list of place ids. It loads each place's page bundle and reads its
 * AR width, height, elevation and orientation metadata, plus the path of its first image. Places
 * missing any of these are dropped, so the result may be shorter than placeIds. It also returns a
 * gallery starting position, taken from the bundles that supply all four start fields. Each node's
 * anchor starts as null.
 */
package uk.co.lanbetro.core.modules.ar

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import pro.streem.ar.sceneform.AnchorNode
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle

class PhotoNode(val frontImagePath: String, val backImageId: Int, val location: LatLng, val width: Float, val height: Float, val elevation: Float, val orientation: Float, val place: PageBundle) {
    var node: AnchorNode? = null

    companion object {
        fun photoNodes(context: Context, placeIds: List<String>): Pair<List<PhotoNode>, ArPhotoGalleryPosition?> {
            var initialPosition: ArPhotoGalleryPosition? = null
            val bundleNodes = placeIds.mapNotNull { placeId ->
                val bundle = LanbeTroBundleManager.getBundle(context, placeId, "PageBundles", "place", PageBundle::class.java)

                val width = bundle?.metadata?.float("ar_width")
                val height = bundle?.metadata?.float("ar_height")
                val elevation = bundle?.metadata?.float("ar_elevation")
                val orientation = bundle?.metadata?.float("ar_orientation")
                val startLatitude = bundle?.metadata?.float("ar_gallery_start_latitude")
                val startLongitude = bundle?.metadata?.float("ar_gallery_start_longitude")
                val startBearing = bundle?.metadata?.float("ar_gallery_start_bearing")
                val startDescription = bundle?.metadata?.string("ar_gallery_start_description")
                // Each bundle with a full start position overwrites the last one, so with several
                // such bundles the last in placeIds order wins.
                if (startLatitude != null && startLongitude != null && startBearing != null && startDescription != null) {
                    initialPosition = ArPhotoGalleryPosition(startLatitude, startLongitude, startBearing, startDescription)
                }
                val imageItem = bundle?.contentItems?.firstOrNull { it.type == ContentType.IMAGE }
                // A bundle is skipped if any AR value is missing or its first image item has no
                // data.
                if (bundle == null || width == null || height == null || elevation == null || orientation == null || imageItem == null || imageItem.data.isEmpty()) null
                else PhotoNode(bundle.getImagePath(imageItem.data[0]).absolutePath, 0, bundle.getLatLonPoint(), width, height, elevation, orientation, bundle)
            }
            return Pair(bundleNodes, initialPosition)
        }
    }
}

/*
 * Holds an image path or name together with its caption, and builds lists of these from page
 * bundles. souvenirPhotos reads two metadata keys per bundle and skips any bundle missing either
 * one. souvenirPhotosFromUrl loads the single bundle named by a path and collects its content
 * items. The two list helpers split a photo list back into parallel name and caption lists in the
 * same order.
 */
package uk.co.lanbetro.core.modules.souvenirphoto

import android.content.Context

import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle

class SouvenirPhoto(val imageName: String, val imageDescription: String) {

    companion object {

        fun imageNames(photosArray: List<SouvenirPhoto>) : List<String> = photosArray.map { it.imageName }

        fun imageDescriptions(photosArray: List<SouvenirPhoto>) : List<String> = photosArray.map { it.imageDescription }

        fun souvenirPhotos(pageBundles: List<PageBundle>): List<SouvenirPhoto> =
            pageBundles.mapNotNull {
                val imageName = it.metadata.string("souvenir_imagename")
                val imageDescription = it.metadata.string("souvenir_description")
                if (imageName != null && imageDescription != null) {
                    SouvenirPhoto(imageName, imageDescription)
                } else null
            }

        fun souvenirPhotosFromUrl(context: Context, urlPath: String?): List<SouvenirPhoto> {
            // A null path gives an empty list.
            val pathString = urlPath ?: return emptyList()
            val photosArray = arrayListOf<SouvenirPhoto>()
            // Only paths that start with page- or place- are read; any other path gives an empty
            // list. For example, "place-7/gallery" splits into ["place-7", "gallery"]. That loads
            // bundle place-7 with type place and keeps the items whose first data entry is
            // "gallery".
            if (pathString.startsWith("page-") || pathString.startsWith("place-")) {
                val comps = pathString.split("/")
                if (comps.isNotEmpty()) {
                    val pageBundle = LanbeTroBundleManager.getBundle(context, comps[0], "PageBundles", if (pathString.startsWith("place-")) "place" else "page", PageBundle::class.java)
                    if (pageBundle != null) {
                        // With no second component, every item whose data has exactly two entries
                        // is taken, and the second entry is used as the image name.
                        if (comps.size == 1) {
                            for (contentItem in pageBundle.contentItems) {
                                if (contentItem.data.size == 2) {
                                    // The cast expects data[1] to be a String; any other type
                                    // throws ClassCastException.
                                    val image = pageBundle.getImagePath(contentItem.data[1] as String).toString()
                                    // A missing caption becomes an empty description rather than
                                    // dropping the photo.
                                    val description = contentItem.caption ?: ""
                                    photosArray.add(SouvenirPhoto(image, description))
                                }
                            }
                        } else if (comps.size == 2) {
                            // With a second component, an item is kept when it has at least two
                            // data entries and its first entry equals that component. Paths with
                            // three or more components yield nothing.
                            for (contentItem in pageBundle.contentItems) {
                                if (contentItem.data.size >= 2 && contentItem.data[0] == comps[1]) {
                                    val image = pageBundle.getImagePath(contentItem.data[1] as String).toString()
                                    val description = contentItem.caption ?: ""
                                    photosArray.add(SouvenirPhoto(image, description))
                                }
                            }
                        }
                    }
                }
            }
            return photosArray
        }

    }

}

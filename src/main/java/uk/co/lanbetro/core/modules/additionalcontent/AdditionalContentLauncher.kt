/*
 * Opens an additional-content item in the screen or outside app that shows it, choosing the route
 * by the item's type. launchFirstAvailableItem passes the first item whose isAvailable() is true
 * to launch, which sends it to one launcher per type. Each launcher builds an Intent from the
 * item's resource string and starts it on the held context. The AR-gallery, sound-image and
 * souvenir routes read page bundles through LanbeTroBundleManager. The sound-image and souvenir
 * routes return without starting anything when the bundle yields no matching badge group or no
 * photos.
 */
package uk.co.lanbetro.core.modules.additionalcontent

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.google.ar.core.ArCoreApk

import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.additionalcontent.AdditionalContentItem.ContentItemType
import uk.co.lanbetro.core.modules.animated.AnimatedImageActivity
import uk.co.lanbetro.core.modules.ar.ArPhotoGalleryActivity
import uk.co.lanbetro.core.modules.soundimage.SoundImageActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirActivity
import uk.co.lanbetro.core.modules.souvenirphoto.SouvenirPhoto
import uk.co.lanbetro.core.theme.Theme

class AdditionalContentLauncher(private val context: Context) {

    /**
     * An empty list, or one where no item is available, launches nothing.
     */
    fun launchFirstAvailableItem(content: AdditionalContent) {
        val item = content.items.firstOrNull { it.isAvailable() }
        item?.let { launch(it) }
    }

    fun launch(item: AdditionalContentItem) {
        when (item.type) {
            // AR items start no activity; a message is only printed to standard output.
            ContentItemType.AR -> print("AR not supported")
            ContentItemType.URL -> launchURL(item)
            ContentItemType.VIDEO -> launchVideo(item)
            ContentItemType.GIF -> launchGif(item)
            ContentItemType.AR_GALLERY -> launchArGallery(item)
            ContentItemType.SOUND_IMAGE -> launchSoundImage(item)
            ContentItemType.SOUVENIR -> launchSouvenir(item)
        }
    }

    fun launchURL(item: AdditionalContentItem) {
        // The resource is used as a complete URI, and ACTION_VIEW lets the system pick the app
        // that handles it.
        val webpage = Uri.parse(item.resource)
        val intent = Intent(Intent.ACTION_VIEW, webpage)
        context.startActivity(intent)
    }

    fun launchVideo(item: AdditionalContentItem) {
        val url = "file:///android_asset/" + item.resource
        val intent = Intent(context, VideoPlayerActivity::class.java)
        intent.putExtra(VideoPlayerActivity.EXTRA_URL, url)
        context.startActivity(intent)
    }

    fun launchGif(item: AdditionalContentItem) {
        val intent = Intent(context, AnimatedImageActivity::class.java)
        // The name travels under the literal key "IMAGE_NAME", so the receiving activity has to
        // read that same key.
        intent.putExtra("IMAGE_NAME", item.resource) // TODO: improve type safety
        context.startActivity(intent)
    }

    fun launchArGallery(item: AdditionalContentItem) {
        val arCoreAvail = ArCoreApk.getInstance().checkAvailability(context)
        // Only a device reported as not capable gets the dialog. Every other availability result
        // goes on to open the gallery.
        if (arCoreAvail == ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            // The neutral button only closes the dialog; the positive button opens a localised
            // link in whatever app handles it.
            AlertDialog.Builder(context)
                .setTitle(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedTitle"))
                .setMessage(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedBody"))
                .setNeutralButton(Localiser.stringForIdentifier("BaseOK"), null)
                .setPositiveButton(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedLinkButton")) { _, _ ->
                    val uri = Uri.parse(Localiser.stringForIdentifier("AdditionalContent.GalleryUnsupportedLink"))
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    context.startActivity(intent)
                }
                .show()
        } else {
            // The resource is a comma-separated list of badge groups. For example, "a,b" gives
            // ["a","b"]; split does no trimming, so "a, b" gives "a" and " b".
            val badgeGroups = item.resource.split(",")
            val bundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java)
                .map { it as PageBundle } // TODO: fix generics
            // For example, with resource "a", a bundle with groups ["a","_argallery"] is kept,
            // while ["a"] or ["b","_argallery"] is dropped.
            val arBundles = bundles.filter {
                it.badgeGroups.intersect(badgeGroups).isNotEmpty() && // shares a badge group with the item, AND
                    it.badgeGroups.contains("_argallery") // is marked for the AR gallery
            }

            val intent = ArPhotoGalleryActivity.createIntent(context, arBundles)
            context.startActivity(intent)
        }
    }

    fun launchSoundImage(item: AdditionalContentItem) {
        // Here the resource names one page bundle rather than a list of badge groups.
        val bundle = LanbeTroBundleManager.getBundle(context, item.resource, "PageBundles", "place", PageBundle::class.java) as PageBundle // TODO: improve type-safety
        val theme = Theme.getInstance()
        // Takes the first badge group that has a theme key "modules.soundimage.<group>". For
        // example, with groups ["x","y"] and only modules.soundimage.y in the theme, y is chosen.
        // If no group matches, the method returns without launching.
        val badgeGroup = bundle.badgeGroups.firstOrNull { theme.has("modules.soundimage.$it") } ?: return
        val intent = SoundImageActivity.createIntent(context, badgeGroup)
        context.startActivity(intent)
    }

    fun launchSouvenir(item: AdditionalContentItem) {
        val bundle = LanbeTroBundleManager.getBundle(context, item.resource, "PageBundles", "place", PageBundle::class.java) as PageBundle // TODO: improve type-safety
        val photos = SouvenirPhoto.souvenirPhotos(listOf(bundle))
        // A bundle with no souvenir photos opens nothing.
        if (photos.isEmpty()) return
        val intent = Intent(context, SouvenirActivity::class.java)
        // Names and descriptions are both derived from the same photos list and sent as two
        // parallel string lists.
        intent.putStringArrayListExtra("IMAGE_NAMES", ArrayList(SouvenirPhoto.imageNames(photos)))
        intent.putStringArrayListExtra("DESCRIPTIONS", ArrayList(SouvenirPhoto.imageDescriptions(photos)))
        context.startActivity(intent)
    }
}

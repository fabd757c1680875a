package uk.co.lanbetro.core.modules.gallery

import android.os.Bundle
import android.view.View

import androidx.fragment.app.FragmentManager

import com.veinhorn.scrollgalleryview.ScrollGalleryView

import java.io.File

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.model.ContentItem
import uk.co.lanbetro.core.model.ContentType
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.modules.BaseFragment

/**
 * The full-screen image gallery, opened at ARG_POSITION of the image files in ARG_IMAGE_PATHS.
 * A page's gallery holds the first file of each of its IMAGE content items, in content order, so
 * a position in the page's own gallery (setupGallery) is the same position here.
 */
class GalleryFragment : BaseFragment() {

    companion object {
        const val ARG_IMAGE_PATHS = "IMAGE_PATHS"
        const val ARG_POSITION = "POSITION"

        /**
         * Fills galleryView with pageBundle's images. With hideIfEmpty, a page with no images (or
         * no page) gives null, so the caller can hide the view.
         */
        fun setupGallery(galleryView: ScrollGalleryView, fragmentManager: FragmentManager, hideIfEmpty: Boolean, pageBundle: PageBundle?): ScrollGalleryView? {
            val paths = pageBundle?.let {
                imagePaths(it.contentItems, File(it.pathToBundleContent, "images").absolutePath)
            } ?: emptyList()
            if (hideIfEmpty && paths.isEmpty()) return null

            galleryView.setFragmentManager(fragmentManager)
            paths.forEach { galleryView.addImage(it) }
            return galleryView
        }

        /**
         * Arguments for the gallery of a page's images, found under imagesPath, opened at
         * position.
         */
        fun createBundle(contentItems: List<ContentItem>?, imagesPath: String, position: Int): Bundle =
            Bundle().apply {
                putStringArrayList(ARG_IMAGE_PATHS, ArrayList(imagePaths(contentItems, imagesPath)))
                putInt(ARG_POSITION, position)
            }

        /**
         * Arguments for a gallery of the single image file at path.
         */
        fun createBundle(path: String): Bundle =
            Bundle().apply { putStringArrayList(ARG_IMAGE_PATHS, arrayListOf(path)) }

        private fun imagePaths(contentItems: List<ContentItem>?, imagesPath: String): List<String> =
            (contentItems ?: emptyList())
                .filter { it.type == ContentType.IMAGE }
                .mapNotNull { it.data.firstOrNull() }
                .map { File(imagesPath, it).absolutePath }
    }

    override fun getContentLayout(): Int = R.layout.fragment_gallery

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val gallery = contentView?.findViewById<ScrollGalleryView>(R.id.gallery_view) ?: return
        gallery.setFragmentManager(childFragmentManager)
        getArgumentStringList(ARG_IMAGE_PATHS).forEach { gallery.addImage(it) }
        gallery.setCurrentItem(getArgumentInt(ARG_POSITION, 0))
    }
}

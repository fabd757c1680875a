/*
 * Holds one resource record in which every field is nullable, so a row that lacks a column still
 * loads. createFrom fills a record from a downloadable asset: it places the asset's path under a
 * base directory and maps the content type to a short type string.
 */
package uk.co.lanbetro.core.modules.updater

import java.io.File
import java.util.Date
import uk.co.lanbetro.core.cms.DownloadableAsset

class MagnusDbResource {
	var path: String? = null
	var magnusId: String? = null
	var type: String? = null
	var size: Long? = null
	var lastUpdated: Date? = null
	var parent: String? = null
	var action: String? = null
	var section: String? = null
	var url: String? = null

	companion object {
		fun createFrom(asset: DownloadableAsset, path: String): MagnusDbResource {
			val resource = MagnusDbResource()

			// Joins the two parts as File paths, so "/data" and "img/a.png" give
			// "/data/img/a.png".
			resource.path = File(path, asset.path).toString()
			resource.magnusId = asset.resourceId
			// This when has no else branch, so a new ContentType value stops compiling until it
			// gets a mapping here.
			resource.type = when (asset.contentType) {
				DownloadableAsset.ContentType.Image -> "image"
				DownloadableAsset.ContentType.TopGalleryImage -> "gallery"
				DownloadableAsset.ContentType.Audio -> "audio"
				DownloadableAsset.ContentType.Video -> "video"
				DownloadableAsset.ContentType.KML -> "kml"
				DownloadableAsset.ContentType.Icon -> "icon"
				DownloadableAsset.ContentType.Trail -> "trail"
				DownloadableAsset.ContentType.Page -> "page"
				DownloadableAsset.ContentType.Document -> "document"
			}
			resource.size = asset.size
			resource.lastUpdated = asset.lastUpdated
			resource.parent = asset.parent
			resource.url = asset.url

			return resource
		}
	}
}

/*
 * Converts CMS body items and downloadable assets into ContentItem lists, and moves those lists to
 * and from org.json arrays by way of Gson. contentItemsFromBodyItems does the mapping: top gallery
 * images come first, then body items in their original order, with data-block placeholders and
 * unhandled types dropped. jsonArrayFromBodyItems serialises that result, and fromJsonArray reads
 * such an array back. Both directions rely on the SerializedName strings of ContentType.
 */
package uk.co.lanbetro.core.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.DownloadableAsset

class ContentItemCollection {
    companion object {
        fun jsonArrayFromBodyItems(bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): JSONArray {
            val gson = Gson()

            // Gson writes the list as a JSON string, which JSONArray then parses again; type
            // values appear as their SerializedName strings, such as "image".
            return JSONArray(gson.toJson(contentItemsFromBodyItems(bodyItems, assets)))
        }

        fun contentItemsFromBodyItems(bodyItems: List<BundleBodyItem>, assets: List<DownloadableAsset>): List<ContentItem> {
            var output = mutableListOf<ContentItem>()

            // Each top gallery asset becomes a single-image item with the asset's own caption,
            // which may stay null. These items come before every body item.
            for (asset in assets) {
                if (asset.getContentType() == DownloadableAsset.ContentType.TopGalleryImage) {
                    output.add(ContentItem(listOf(asset.relativePath), ContentType.IMAGE, asset.caption, null))
                }
            }

            // mapNotNull removes body items that map to null and keeps the rest in order.
            output.addAll(bodyItems.mapNotNull { bodyItem ->
                // Collect the relative paths of the item's assets
                val files = bodyItem.assets.map { asset -> asset.relativePath }

                return@mapNotNull when (bodyItem.type) {
                    BodyItemType.HTML -> {
                        // Ignore HTML blocks that are data block placeholders
                        if (!bodyItem.data.contains("%%BLOCK_DATA%%")) {
                            ContentItem(listOf(bodyItem.data), ContentType.HTML, null, null)
                        } else {
                            null
                        }
                    }
                    BodyItemType.IMAGE -> {
                        // Media items get an empty caption instead of null when the body item has
                        // none.
                        ContentItem(files, ContentType.IMAGE, bodyItem.caption ?: "", null)
                    }
                    BodyItemType.AUDIO -> {
                        ContentItem(files, ContentType.AUDIO, bodyItem.caption ?: "", null)
                    }
                    BodyItemType.VIDEO -> {
                        ContentItem(files, ContentType.VIDEO, bodyItem.caption ?: "", null)
                    }
                    BodyItemType.FILTER -> {
                        // For filters the url is stored in the data field and comes before the assets
                        var files = listOf(bodyItem.data).toMutableList()
                        files.addAll(bodyItem.assets.map { asset -> asset.relativePath })
                        ContentItem(files, ContentType.FILTER, bodyItem.caption ?: "", null)
                    }
                    else -> null // ignore everything else
                }
            })

            return output
        }

        fun fromJsonArray(jsonArray: JSONArray): List<ContentItem> {
            val gson = Gson()
            val type = object : TypeToken<List<ContentItem>>() {}.type

            // The anonymous TypeToken keeps the generic element type, so Gson builds ContentItem
            // objects instead of maps.
            return gson.fromJson(jsonArray.toString(), type)
        }
    }
}

/*
 * Turns noticeboard JSON into a Noticeboard. The two load overloads map the JSON straight onto
 * Noticeboard with Gson. loadV2 reads the V2 shape instead: it flattens each item's link into one
 * string, parses the item's dates and picks a localised title and summary through translate before
 * building NoticeboardItem objects. Both JSONObject entry points catch every exception and return
 * null, so a bad document reaches callers only as a missing noticeboard.
 */
package uk.co.lanbetro.core.modules.noticeboard

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson
import org.json.JSONObject
import uk.co.lanbetro.core.localisation.Localiser
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class NoticeboardLoader {
    companion object{
        fun load(data: String): Noticeboard? {
            val gson = Gson()
            return gson.fromJson(data)
        }

        fun load(json: JSONObject): Noticeboard? {
            val gson = Gson()
            var noticeboard: Noticeboard? = null
            try {
                noticeboard = gson.fromJson(json.toString())
            } catch (e: Exception) {
            }
            return noticeboard
        }

        /**
         * Loads a Noticeboard from JSONObject :
         *
         *   {
         *       "data": [
         *           {
         *               "id": {id},
         *               "name": "Hello world",
         *               "summary": "This is an example news item",
         *               "image": "https://example.com/example.png",
         *               "start": "2020-01-20T00:00:00.000+00:00",
         *               "end": null,
         *               "link": {
         *                   "typeId": 1234,
         *                   "type": "news",
         *                   "customLink": null
         *               },
         *               "type": "info"
         *           }
         *       ]
         *   }
         *
         */
        fun loadV2(json: JSONObject): Noticeboard? {
            val gson = Gson()
            var noticeboard: Noticeboard? = null
            try {
                // One bad item, such as an unparsable date, throws out of the loop and discards
                // the whole noticeboard, not just that item.
                val data = gson.fromJson<NoticeboardV2>(json.toString())
                val items = ArrayList<NoticeboardItem>()

                // The pattern expects milliseconds and an ISO 8601 zone suffix; SimpleDateFormat
                // is not thread-safe, so it is kept local to this call.
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX", Locale.UK)

                for (item in data.data) {
                    var link: String? = null
                    if (item.link != null) {
                        if (item.link.type == "custom") {
                            link = item.link.customLink
                        } else {
                            if (!item.link.typeId.isNullOrEmpty()) {
                                //We have a specific id
                                link =
                                    "wt://${item.link.type}/${item.link.type}-${item.link.typeId}"
                            } else {
                                link = "wt://${item.link.type}"
                            }
                        }
                    }

                    // The item gets the current time as its start if parsing yields null, while a
                    // null end stays null.
                    val start = format.parse(item.start)
                    val end = if (item.end != null) format.parse(item.end) else null

                    // The title falls back to the untranslated name, and the summary falls back to
                    // its own text or an empty string.
                    val title = translate("title", item.translationIds, item.translations, item.name)
                    val summary =
                        translate("summary", item.translationIds, item.translations, item.summary ?: "")
                    items.add(
                        NoticeboardItem(
                            item.id,
                            item.image,
                            title,
                            summary,
                            start ?: Date(),
                            end,
                            item.type,
                            link
                        )
                    )
                }

                noticeboard = Noticeboard(items)
            } catch (e: Exception) {
            }
            return noticeboard
        }

        /**
         * Returns defaultValue unless both maps exist and translationIds has an entry for
         * identifier. Only then is the entry for identifier in the current language's map used.
         * For example, with identifier title and no map for the current language, the item's name
         * comes back.
         */
        fun translate(identifier: String, translationIds: Map<String, String>?, translations: Map<String, Map<String, NoticeboardTranslation>>?, defaultValue: String): String {
            if (translationIds == null || translations == null || translationIds[identifier] == null) {
                return defaultValue
            }
            return translations[Localiser.currentLanguage]?.get(identifier)?.value ?: defaultValue
        }
    }
}

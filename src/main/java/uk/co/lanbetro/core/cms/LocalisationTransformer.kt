/*
 * Turns the CMS localisation payload into a BundlesWrapper by resolving each place, page and trail
 * field through a Translations lookup. getLocalisedData cleans both JSON strings with
 * NewApiBundleCreator, parses the localisation one with Gson and builds the Translations from the
 * other, then hands the parsed lists to three private mappers. Each mapper walks its list in order
 * and builds output records, leaving out items whose required translations are missing. Any
 * exception along the way makes the whole result null.
 */
package uk.co.lanbetro.core.cms

import com.google.gson.Gson

class LocalisationTransformer {

    /**
     * Returns null instead of throwing when parsing or mapping fails, so callers cannot tell a bad
     * localisation payload from a bad translations payload.
     */
    fun getLocalisedData(
        localisationJson: String,
        translationsJson: String
    ): BundlesWrapper? {
        val newBundleCreator = NewApiBundleCreator
        val gson = Gson()
        try {
            // Deserialize the JSON data into LocaleBundlesWrapper object
            val localesWrapper = gson.fromJson(
                newBundleCreator.sanitisedData(localisationJson),
                LocaleBundlesWrapper::class.java
            )
            // Built once before any mapping, so all three mappers share one lookup.
            val translations = Translations(
                newBundleCreator.sanitisedData(translationsJson)
            )

            val places = localisedPlaces(localesWrapper.data.places, translations)
            val pages = localisedPages(localesWrapper.data.pages, translations)
            val trails = localisedTrails(localesWrapper.data.trails, translations)
            // lastModified is copied as is from the source; only the three lists are localised.
            val localisedData = BundlesDataWrapper(
                lastModified = localesWrapper.data.lastModified,
                places = places,
                pages = pages,
                trails = trails
            )
            return BundlesWrapper(data = localisedData)
        } catch (e: Exception) {
            // Handle JSON deserialization error
            val errorMessage = "Error parsing JSON: $e"
            print(errorMessage)
            return null
        }
    }

    // Function to perform data transformation
    private fun localisedPlaces(
        places: List<LocalePlaceBundleData>,
        translations: Translations
    ): List<PlaceBundleData> {
        val localisedPlaces: MutableList<PlaceBundleData> = mutableListOf()
        for (place in places) {
            // The ?: continue inside the argument list jumps to the next place before anything is
            // appended, so a place whose name or content does not resolve is left out entirely,
            // while tags that do not resolve are only dropped from its tag list.
            localisedPlaces += PlaceBundleData(
                id = place.id,
                name = translations.getString(place.name) ?: continue,
                active = place.active,
                tags = place.tags.mapNotNull { tag -> translations.getString(tag) },
                created = place.created,
                updated = place.updated,
                triggerRadius = place.triggerRadius,
                location = place.location,
                pin = place.pin,
                content = translations.getContentItems(place.content) ?: continue,
                disablePlacePage = place.disablePlacePage,
                disableTriggering = place.disableTriggering,
                icon = place.icon
            )
        }
        return localisedPlaces
    }

    private fun localisedPages(
        pages: List<LocalePageBundleData>,
        translations: Translations
    ): List<PageBundleData> {
        val localisedPages: MutableList<PageBundleData> = mutableListOf()
        for (page in pages) {
            // Pages follow the same rule as places: a missing name or content drops the whole
            // page.
            localisedPages += PageBundleData(
                id = page.id,
                name = translations.getString(page.name) ?: continue,
                active = page.active,
                tags = page.tags.mapNotNull { tag -> translations.getString(tag) },
                created = page.created,
                updated = page.updated,
                content = translations.getContentItems(page.content) ?: continue
            )
        }
        return localisedPages
    }

    private fun localisedTrails(
        trails: List<LocaleTrailBundleData>,
        translations: Translations
    ): List<TrailBundleData> {
        val localisedTrails: MutableList<TrailBundleData> = mutableListOf()
        for (trail in trails) {
            // A trail is dropped only when its name does not resolve; the text fields below fall
            // back to an empty string instead.
            val name = translations.getString(trail.name) ?: continue
            val waypoints = translations.trailWaypoints(trail.waypoints)
            // audioFile goes through getString and may stay null, unlike youtubeCaption, which
            // becomes an empty string when it does not resolve.
            localisedTrails += TrailBundleData(
                id = trail.id,
                name = name,
                active = trail.active,
                tags = trail.tags.mapNotNull { tag -> translations.getString(tag) },
                created = trail.created,
                updated = trail.updated,
                summary = translations.getString(trail.summary) ?: "",
                information = translations.getString(trail.information) ?: "",
                distance = translations.getString(trail.distance) ?: "",
                timeToComplete = translations.getString(trail.timeToComplete) ?: "",
                waypoints = waypoints,
                pin = trail.pin,
                headerImage = trail.headerImage,
                color = trail.color,
                kmlFiles = trail.kmlFiles,
                audioFile = translations.getString(trail.audioFile),
                youtubeId = trail.youtubeId,
                youtubeCaption = translations.getString(trail.youtubeCaption) ?: "",
                sortOrder = trail.sortOrder,
                fixedOrder = trail.fixedOrder,
                veerAlarm = trail.veerAlarm,
                colors = trail.colors

            )
        }
        return localisedTrails
    }
}

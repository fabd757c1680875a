/*
 * Builds page, place, trail and badge bundles from CMS JSON, writing them to disk and to the
 * bundle database and gathering the assets that still have to be downloaded. The public
 * createBundles sanitises and parses the JSON into a BundlesWrapper, while createTranslatedBundles
 * gets one from LocalisationTransformer. Both hand it to the private createBundles, which runs
 * trails, pages, places, badge groups and cleanup inside one CmsDatabaseUpdater session. Each
 * page, place and trail goes through its writer, has its asset paths resolved by updateAssets, and
 * adds its ID to createdBundleIds and its assets to allAssets, which the completion callback
 * receives. Place asset records use the built trail bundles to mark premium-only content optional,
 * and cleanup deletes bundle folders not recorded in the run.
 */
package uk.co.lanbetro.core.cms

import android.content.Context

import com.github.salomonbrys.kotson.fromJson
import com.google.gson.Gson

import java.io.File

import kotlin.time.TimeSource

import org.json.JSONArray
import org.json.JSONObject

import trikita.log.Log

import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.CmsDatabaseUpdater
import uk.co.lanbetro.core.cms.BundleWriter.PathType
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.trails.TrailInformationHtmlBuilder
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils

/**
 * An instance holds state between calls: the three writers, the IDs created and the collected
 * assets. All three writers share the given fileManager and start with DEFAULT_LANGUAGE.
 */
class NewApiBundleCreator(private val context: Context, fileManager: FileManager) {

    private val pageBundleWriter = PageBundleWriter(fileManager).apply {
        language = DEFAULT_LANGUAGE
    }
    private val trailBundleWriter = TrailBundleWriter(fileManager).apply {
        language = DEFAULT_LANGUAGE
    }
    private val badgeBundleWriter = BadgeBundleWriter(fileManager).apply {
        language = DEFAULT_LANGUAGE
    }

    /**
     * Reuses the existing BundleDatabase instance, or sets one up with this context when there is
     * none. Only cleanUpOldBundles uses it, to drop records of folders it has deleted.
     */
    private val database = BundleDatabase.getInstance() ?: BundleDatabase.setup(context)

    /**
     * A single updater serves every build: each run is wrapped in startUpdates and endUpdates, and
     * every page, place and trail update goes through it in between.
     */
    private val cmsDatabaseUpdater = CmsDatabaseUpdater()

    /**
     * Holds each bundle ID written in a run, and cleanUpOldBundles deletes any folder in the page
     * or trail roots whose name is missing from it. Nothing here clears the list, so IDs from
     * earlier calls on the same instance also protect their folders.
     */
    private val createdBundleIds: MutableList<String> = mutableListOf()

    /**
     * Assets collected while creating the bundles, passed to the completion callback.
     */
    private val allAssets: MutableList<DownloadableAsset> = mutableListOf()

    /**
     * Theme value for modules.updater.place_icons_optional.
     * Set to true if Icons in a place bundle with optional content should also be treated as optional downloads.
     */
    private val placeIconsOptional = Theme.getInstance().getBoolean("modules.updater.place_icons_optional")


    /**
     * Parses the CMS JSON and builds every bundle. A parse failure, a build failure or a failure
     * storing the app version reaches the catch here. On failure the completion still receives
     * whatever assets were collected.
     */
    fun createBundles(json: String, progress: (String) -> Unit, completion: (success: Boolean, assetList: List<DownloadableAsset>) -> Unit) {
        val gson = Gson()
        // The try is an expression, so success is its last value: true after a full build, or
        // false from the catch. Either way completion runs exactly once.
        val success = try {
            val startTime = TimeSource.Monotonic.markNow()
            // Runs before Gson so that an empty "data" array reaches the parser as an empty
            // object.
            val sanitisedJson = sanitisedData(json)
            val bundles = gson.fromJson<BundlesWrapper>(sanitisedJson)
            val endOfJsonParsing = TimeSource.Monotonic.markNow()
            createBundles(bundles)
            val endOfCreateBundles = TimeSource.Monotonic.markNow()

            Log.d("NewApiBundleCreator JSON Parsing = ${(endOfJsonParsing - startTime).inWholeMilliseconds}, create bundles = ${(endOfCreateBundles - endOfJsonParsing).inWholeMilliseconds}")

            // Reached only when parsing and every build step finished without an exception.
            AppUpdatedHelper(context).storeCurrentAppVersion()
            true
        }
        catch (e: Exception) {
            print("Error parsing bundles JSON: $e")
            false
        }

        // Nothing here clears allAssets, so it also holds assets gathered by earlier calls on this
        // instance.
        completion(success, allAssets)
    }

    fun createTranslatedBundles(localisationJson: String, translationJson: String, language: String,  progress: (String) -> Unit, completion: (success: Boolean, assetList: List<DownloadableAsset>) -> Unit) {
        // The new language stays set on all three writers after this call, so any later build by
        // this instance also uses it.
        listOf<BundleWriter>(pageBundleWriter, trailBundleWriter, badgeBundleWriter).forEach {
            it.language = language
        }

        // A null result means the build is skipped entirely and completion gets false with an
        // empty list, not the collected assets.
        val localisedBundles = LocalisationTransformer().getLocalisedData(localisationJson, translationJson)

        if (localisedBundles != null) {
            val success = try {
                createBundles(localisedBundles)
                true
            } catch (e: Exception) {
                Log.e("Error creating translated bundles: $e")
                false
            }
            // On failure the completion still receives whatever assets were collected before the
            // exception.
            completion(success, allAssets)
        }
        else {
            completion(false, emptyList())
        }
    }

    /**
     * Order matters here. Trails are built first because places need the trail bundles to decide
     * which assets are optional and which premium trail IDs they link to. Badge groups are read
     * back from disk, so they follow pages and places. Cleanup runs last so every ID from this run
     * is already recorded. Any exception stops the remaining steps, skips cleanup and ends the
     * updates with success false; it is then rethrown.
     */
    private fun createBundles(bundlesWrapper: BundlesWrapper) {
        // Opens the update session. Both the normal path and the catch close it with endUpdates
        // before leaving.
        cmsDatabaseUpdater.startUpdates()
        var success = false
        try {
            // Places are passed in as well, so that each trail waypoint can take the name and
            // location of the place with the same id.
            val trailBundles = createTrails(bundlesWrapper.data.trails, bundlesWrapper.data.places)
            createPages(bundlesWrapper.data.pages)
            createPlaces(bundlesWrapper.data.places, trailBundles)
            createBadgeGroups()

            // Runs only after every earlier step succeeded, because an exception jumps straight to
            // the catch.
            cleanUpOldBundles()

            success = true
        } catch (e: Exception) {
            Log.e("Error creating bundles: $e")
            // success is always still false here, so the session ends as failed before the
            // exception is rethrown.
            cmsDatabaseUpdater.endUpdates(success)
            throw e
        }

        cmsDatabaseUpdater.endUpdates(success)
    }

    private fun createPages(pages: List<PageBundleData>) {
        pages.forEach {
            createPage(it)
        }
    }

    private fun createPage(pageData: PageBundleData) {
        // The ID argument joins the type and the CMS id, for example "page-12" for id 12.
        val (bundle, contentItems) = createPageBundle("page", pageData.id, pageData.name, pageData.tags, pageData.content)
        writePagePlace(bundle, contentItems, emptyList(), emptyList())
        // Recorded only after writing, so this page's folder survives cleanUpOldBundles.
        createdBundleIds.add(bundle.bundleId)
    }

    private fun createPlaces(places: List<PlaceBundleData>, trails: List<TrailBundle>) {
        for (placeData in places) {
            createPlace(placeData, trails)
        }
    }

    private fun createPlace(placeData: PlaceBundleData, trails: List<TrailBundle>) {
        // For example, tags ["history", "_pinonly"] give pinOnly true and badge groups
        // ["history"].
        val pinOnly = placeData.tags.contains("_pinonly")
        val tags = placeData.tags.filter { it != "_pinonly" }
        val (placeBundle, bodyItems) = createPageBundle("place", placeData.id, placeData.name, tags, placeData.content)
        // Coordinates and flags are set before writePagePlace so that the written bundle and its
        // database record carry them.
        placeBundle.triggerRadius = placeData.triggerRadius.toDouble()
        placeBundle.latitude = placeData.location.lat
        placeBundle.longitude = placeData.location.lng
        placeBundle.isIncludeInDefaultMap = true
        placeBundle.isPinOnly = pinOnly
        placeBundle.disablePlacePage = placeData.disablePlacePage
        placeBundle.disableTriggering = placeData.disableTriggering

        val additionalAssets = mutableListOf<DownloadableAsset>()

        // Returns null when the pin is empty or no filename can be extracted from it, and then no
        // pin is set.
        val pinAsset = assetForMediaLibraryPin(placeData.pin)
        if (pinAsset != null) {
            pinAsset.setIsMediaLibraryAsset(true)
            placeBundle.mediaLibraryPin = pinAsset.relativePath
            additionalAssets.add(pinAsset)
        }

        val iconUrl = placeData.icon
        if (iconUrl != null) {
            // An explicit icon is stored as badge.png. Its presence stops writePagePlace from
            // deriving an icon from the body images.
            val assetForIcon = DownloadableAsset(ICON_FILENAME_PNG, iconUrl, DownloadableAsset.ContentType.Icon)
            additionalAssets.add(assetForIcon)
        }

        // The ID is recorded before writing, unlike createPage. Either order keeps the folder out
        // of cleanup, because cleanup runs after all places.
        createdBundleIds.add(placeBundle.bundleId)
        writePagePlace(placeBundle, bodyItems, additionalAssets, trails)
    }

    private fun writePagePlace(bundle: PageBundle, bodyItems: List<BundleBodyItem>, additionalAssets: List<DownloadableAsset>, trails: List<TrailBundle>) {
        // Collects every asset the page needs: the assets of each body item first, then the extra
        // pin and icon assets.
        val assets = mutableListOf<DownloadableAsset>()
        bodyItems.forEach {
            assets.addAll(it.assets)
        }
        assets.addAll(additionalAssets)

        // Make sure place icons exist. If not, create from first image/gallery/fader item asset
        if (additionalAssets.none { it.contentType == DownloadableAsset.ContentType.Icon }) {
            val firstImageBodyItem = bodyItems.firstOrNull {
                it.type == BodyItemType.IMAGE || it.type == BodyItemType.GALLERY || it.type == BodyItemType.FADER
            }
            firstImageBodyItem?.assets?.let { imageAssets ->
                for (asset in imageAssets) {
                    val icon = DownloadableAsset(ICON_FILENAME_PNG, asset.url, DownloadableAsset.ContentType.Icon)
                    // Adding to a mutable list always returns true, so only the first asset of the
                    // first image, gallery or fader item becomes the icon.
                    if (assets.add(icon)) {
                        break
                    }
                }
            }
        }

        // writeBundle returns one path per PathType. These are re-keyed by folder name, because
        // updateAssets looks folders up by name.
        val pathsMappedByTypeFolder = pageBundleWriter.writeBundle(bundle, bodyItems, assets).let {
            convertBundlePaths(it)
        }

        // Built from the same asset list that was written, so the stored content items match the
        // files on disk.
        bundle.contentItems = ContentItemCollection.contentItemsFromBodyItems(bodyItems, assets)
        cmsDatabaseUpdater.updateBundle(bundle, true)

        // updateAssets sets each asset's path in place. writeAssetRecordForBundle reads those
        // paths, so it has to run after this call.
        val thisBundleAssets = updateAssets(assets, pathsMappedByTypeFolder)
        allAssets.addAll(thisBundleAssets)

        // Trails are passed so that place assets can be marked optional and linked to premium
        // trails. Pages pass an empty list, so none of their assets are optional.
        writeAssetRecordForBundle(bundle, assets, trails)
    }

    private fun convertBundlePaths(bundlePaths: Map<PathType, String>): Map<String, String> {
        // Keys are folder names. If two PathTypes share a folder, toMap keeps the path of the
        // later one.
        return bundlePaths.map {
            it.key.folder to it.value
        }.toMap()
    }

    private fun createPageBundle(type: String, id: String, title: String, tags: List<String>, contentItems: List<BundleContentItem>): Pair<PageBundle, List<BundleBodyItem>> {
        // Every page and place bundle lives under "PageBundles", whose root cleanUpOldBundles
        // sweeps.
        val bundle = PageBundle(context, "$type-$id", "PageBundles")
        // Only "page" gets the normal type; any other type string, including "place", gets the
        // place type.
        bundle.type = if (type == "page") BUNDLE_TYPE_NORMAL else BUNDLE_TYPE_PLACE
        bundle.title = title
        bundle.badgeGroups = tags.toTypedArray()

        val bodyItems = mutableListOf<BundleBodyItem>()

        contentItems.forEach {
            // Unknown types, and items that lack what their type needs (media, youtubeId, links,
            // an open title), give null and are dropped.
            val bodyItem = when (it.type) {
                "text" -> BundleBodyItemFactory.htmlItem(it.html)
                "text-collapsible" -> it.data.open?.let { openTitle ->
                    val closeTitle = it.data.close ?: Localiser.stringForIdentifier("TapToClose") ?: "Tap to close"
                    // Falls back first to the localised "TapToClose" string, then to the literal
                    // English text.
                    BundleBodyItemFactory.textCollapseItem(openTitle, closeTitle, it.html)
                }
                "photo-filter" -> BundleBodyItemFactory.photoFilterItem(
                    it.id, it.media.ifEmpty {
                        // When a photo-filter item has no media, a single placeholder media entry
                        // is used instead, so the item is never built without media.
                        listOf(
                            MediaItem(
                                "https://media-assets.example/images/placeholder.jpg",
                                "Hello!",
                                null,
                                null
                            )
                        )
                    }
                )
                "image" -> it.media.firstOrNull()?.let { image -> BundleBodyItemFactory.imageItem(image.mediaId, image.altText, image.caption) }
                "image-gallery" -> BundleBodyItemFactory.imageGalleryItem(it.media)
                "image-compare" -> BundleBodyItemFactory.imageCompareItem(it.media, it.data.caption)
                "pdf" -> it.media.firstOrNull()?.let { pdf -> BundleBodyItemFactory.pdfItem(it.title.ifEmpty { pdf.caption ?: "Unnamed document" }, pdf.mediaId) }
                "audio" -> it.media.firstOrNull()?.let { audio -> BundleBodyItemFactory.audioItem(audio.mediaId, audio.caption) }
                "video" -> it.media.firstOrNull()?.let { audio -> BundleBodyItemFactory.videoItem(audio.mediaId, audio.caption) }
                "youtube" -> it.data.youtubeId?.let { youtubeId -> BundleBodyItemFactory.youtubeItem(youtubeId, it.title) }
                "button" -> if (it.links.isNotEmpty()) BundleBodyItemFactory.buttonItem(it.links) else null
                else -> null
            }

            // A missing gpsLock counts as unlocked.
            if(bodyItem != null) {
                bodyItem.gpsLock = it.gpsLock ?: false
            }

            if (bodyItem != null) {
                bodyItems.add(bodyItem)
            }
        }

        // The body items are returned separately because the writer, the content items and the
        // asset list all need them.
        return bundle to bodyItems
    }

    private fun createTrails(trails: List<TrailBundleData>, places: List<PlaceBundleData>): List<TrailBundle> {
        // The list index becomes the sort order, so trailData.sortOrder is ignored on this path.
        // For example, the third trail gets order 2.
        return trails.mapIndexed { index, trailBundleData ->
            createTrail(trailBundleData, places, index)
        }
    }

    private fun createTrail(trailData: TrailBundleData, placesData: List<PlaceBundleData>, sortOrder: Int? = null): TrailBundle {
        val assets = mutableListOf<DownloadableAsset>()

        val trailBundle = TrailBundle(context, "trail-${trailData.id}", "Trails")

        trailBundle.setTitle(trailData.name)
        trailBundle.setBadgeGroups(trailData.tags.toTypedArray())
        trailBundle.setSummary(trailData.summary)
        trailBundle.setDescription(trailData.information)
        trailBundle.setDistance(trailData.distance)
        trailBundle.setTimeTaken(trailData.timeToComplete)
        trailBundle.setPin(trailData.pin)
        // trailData.sortOrder is used only when no sortOrder is passed in.
        trailBundle.setOrder(sortOrder ?: trailData.sortOrder)
        trailBundle.fixedOrder = trailData.fixedOrder
        trailBundle.veerAlarm = trailData.veerAlarm

        // A null colors list is passed through as a null array.
        trailBundle.setTrackColors(trailData.colors?.toTypedArray())

        // A trail pin is treated like a place pin: it is marked as a media-library asset and
        // recorded by its relative path.
        val pinAsset = assetForMediaLibraryPin(trailData.pin)
        if (pinAsset != null) {
            pinAsset.setIsMediaLibraryAsset(true)
            trailBundle.setMediaLibraryWaypointPinName(pinAsset.relativePath)
            assets.add(pinAsset)
        }

        // Both colours are set only for a non-empty colour string. The secondary colour is derived
        // from the raw string, not from the validated primary.
        if (trailData.color != null && trailData.color.isNotEmpty()) {
            trailBundle.primaryColor = trailData.color.let { ColorUtils.ensureValidColor(it) }
            trailBundle.secondaryColor = ColorUtils.contrastingColor(trailData.color)
        }

        // Waypoints whose id matches no place are dropped. For example, waypoints [a, x, b] with
        // no place x give two defined waypoints, a and b.
        val definedWaypoints = trailData.waypoints.mapNotNull { waypoint ->
            placesData.find { place -> place.id == waypoint.id }?.let {
                DefinedWaypoint(
                    it.name,
                    waypoint.description,
                    it.location.lat,
                    it.location.lng
                ).apply {
                    // The "place-" prefix matches the ID form used for place bundles, which lets
                    // places find the trails that link to them.
                    placeBundleId = "place-${it.id}"
                }
            }
        }

        // This is set before reading definedWaypoints back on the next line.
        trailBundle.setDefinedWaypoints(definedWaypoints)

        // The trail takes the position of its first defined waypoint. With none, latitude and
        // longitude are left unset.
        trailBundle.definedWaypoints.firstOrNull()?.let {
            trailBundle.latitude = it.latitude
            trailBundle.longitude = it.longitude
        }

        // Unlike the defined waypoints, this map keeps every waypoint. For [a, x, b] it gives {0:
        // "place-a", 1: "place-x", 2: "place-b"}.
        trailBundle.setWaypointPlaceMap(trailData.waypoints.mapIndexed { index, waypoint -> index to "place-${waypoint.id}" }.toMap())

        // Assets
        if (trailData.headerImage != null && trailData.headerImage.isNotEmpty()) {
            // The local filename comes from the URL, and the banner refers to it by its relative
            // path.
            val headerImage = DownloadableAsset(BundleBodyItem.filenameFromUrlString(trailData.headerImage), trailData.headerImage, DownloadableAsset.ContentType.Image)
            assets.add(headerImage)
            trailBundle.setBannerImageName(headerImage.relativePath)
        }

        var kmlWritten = false
        // Each KML file is named by its position, for example trail-0.kml and trail-1.kml, so a
        // trail can carry several.
        trailData.kmlFiles.forEachIndexed { index, file ->
            val kmlAsset = DownloadableAsset("trail-$index.kml", file, DownloadableAsset.ContentType.KML)
            assets.add(kmlAsset)
            kmlWritten = true
        }
        // kmlCount always equals the number of URLs, whether or not anything is later downloaded.
        trailBundle.kmlCount = trailData.kmlFiles.size
        if (!kmlWritten) {
            // The trail has no KML files, so remove any KML left from a previous download.
            val previousTrailKml = File(trailBundle.localizedPathToBundle, "trail.kml")
            // Both "trail.kml" and the indexed "trail-N.kml" names are removed. A failed delete or
            // a SecurityException is ignored.
            if (previousTrailKml.exists()) {
                try {
                    previousTrailKml.delete()
                } catch (e: SecurityException) { }
            }
            // The regex matches trail-0.kml and trail-12.kml, but not trail.kml, which is handled
            // above.
            previousTrailKml.parentFile?.listFiles { f -> f.name.matches(Regex("trail-\\d+\\.kml")) }?.forEach {
                try {
                    it.delete()
                } catch (e: SecurityException) { }
            }
        }

        // This picks the first Image asset: the pin if one was added, otherwise the header image.
        val trailImage = assets.firstOrNull { it.contentType == DownloadableAsset.ContentType.Image }
        trailImage?.let {
            // Trail icons are named icon.png, while page and place icons use ICON_FILENAME_PNG.
            assets.add(DownloadableAsset("icon.png", it.url, DownloadableAsset.ContentType.Icon))
        }

        // Add YouTube and audio content as body items & download assets if present
        val bodyItems = mutableListOf<BundleBodyItem>()
        // An empty YouTube id adds no item. Its caption is used only together with the id.
        trailData.youtubeId?.let {
            if (it.isNotEmpty()) {
                val youTubeBodyItem = BundleBodyItem(
                    BodyItemType.YOUTUBE,
                    trailData.youtubeId,
                    emptyList(),
                    trailData.youtubeCaption,
                    null
                )
                bodyItems.add(youTubeBodyItem)
            }
        }
        trailData.audioFile?.let {
            if (it.isNotEmpty()) {
                // The audio asset goes both into the body item, so the HTML can refer to it, and
                // into the download list.
                val audioAsset = DownloadableAsset(BundleBodyItem.filenameFromUrlString(trailData.audioFile), trailData.audioFile, DownloadableAsset.ContentType.Audio)
                val audioBodyItem = BundleBodyItem(
                    BodyItemType.AUDIO,
                    "",
                    listOf(audioAsset),
                    trailData.name,
                    null
                )
                bodyItems.add(audioBodyItem)
                assets.add(audioAsset)
            }
        }

        // The information HTML always comes last, after the optional YouTube and audio items.
        val informationHtml = TrailInformationHtmlBuilder(trailData.information).build()
        bodyItems.add(BundleBodyItem(BodyItemType.HTML, informationHtml, emptyList(), null, null))

        // The HTML is stored on the bundle before writeBundle, which receives only the bundle
        // itself.
        trailBundle.html = PageBundleWriter.generateHtml(trailBundle.bundleId, bodyItems, assets, trailBundle)

        // As for pages, the returned PathType paths are re-keyed by folder name for updateAssets.
        val pathsMappedByTypeFolder = trailBundleWriter.writeBundle(trailBundle).let {
            convertBundlePaths(it)
        }

        cmsDatabaseUpdater.updateTrail(trailBundle, true)

        // Trails resolve and collect their assets, but no assets.json record is written for them.
        val thisBundleAssets = updateAssets(assets, pathsMappedByTypeFolder)
        allAssets.addAll(thisBundleAssets)

        // An exception in any earlier step leaves this ID unrecorded, but it also means cleanup
        // never runs.
        createdBundleIds.add(trailBundle.bundleId)

        // The returned bundles are later handed to createPlaces to decide optional place assets.
        return trailBundle
    }

    private fun createBadgeGroups() {
        // The cache is cleared so that reading from disk includes the bundles written earlier in
        // this run.
        LanbeTroBundleManager.clearCache()
        val pageBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java).toList()
        val placeBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java).toList()
        val allPageBundles = pageBundles + placeBundles

        // A set keeps each tag only once, in the order it is first seen. Tags ["a", "b"] and ["b"]
        // give two entries, a then b.
        val badgeSet = mutableSetOf<String>()
        allPageBundles.forEach {
            for (badgeGroup in it.badgeGroups ?: emptyArray()) {
                badgeSet.add(badgeGroup)
            }
        }

        val badgeGroupsJson = JSONArray()
        badgeSet.forEach {
            // The tag is used as its own display name, and every group gets the same "tbd.png"
            // filename.
            val obj = mapOf("tag" to it, "tagName" to it, "filename" to "tbd.png")
            badgeGroupsJson.put(JSONObject(obj))
        }

        // Only the place bundles are passed, together with the groups built from both pages and
        // places.
        badgeBundleWriter.writeBundle(placeBundles, badgeGroupsJson, true)
    }

    private fun cleanUpOldBundles() {
        // Only the page and trail roots are swept. Badge bundles are never deleted here.
        val cacheDirs = listOf(
            pageBundleWriter.fileManager.fileFromRelativePath(pageBundleWriter.bundlesRootPath),
            trailBundleWriter.fileManager.fileFromRelativePath(trailBundleWriter.bundlesRootPath)
        )
        cacheDirs.forEach { cacheDir ->
            cacheDir.list()?.forEach { filename ->
                if (!filename.startsWith(".") && !filename.endsWith("__") && !createdBundleIds.contains(filename)) {
                    // The database record is removed only when the whole folder was deleted. A
                    // partial delete keeps the record.
                    val result = File(cacheDir, filename).deleteRecursively()
                    if (result) {
                        database.deleteBundle(filename, true)
                    }
                }
            }
        }
    }

    private fun assetForMediaLibraryPin(named: String?): DownloadableAsset? {
        if (named == null || named == "") {
            return null
        }

        // Check this URL looks sensible by extracting the filename
        return MediaLibrary.urlStringToName(named)?.let {
            DownloadableAsset(it, named, DownloadableAsset.ContentType.Image)
        }
    }

    private fun updateAssets(assets: List<DownloadableAsset>, rootFolders: Map<String, String>): List<DownloadableAsset> {
        val completeAssets = mutableListOf<DownloadableAsset>()

        // Icons and KML both go to the EnBase folder. Any type not listed here gets no path.
        val assetPathMap = mapOf(
            DownloadableAsset.ContentType.KML to PathType.EnBase.folder,
            DownloadableAsset.ContentType.Image to PathType.Images.folder,
            DownloadableAsset.ContentType.TopGalleryImage to PathType.Images.folder,
            DownloadableAsset.ContentType.Audio to PathType.Audio.folder,
            DownloadableAsset.ContentType.Video to PathType.Video.folder,
            DownloadableAsset.ContentType.Icon to PathType.EnBase.folder,
            DownloadableAsset.ContentType.Document to PathType.Documents.folder
        )

        // Resolved paths are the bundles root, then the writer's folder, then the asset's relative
        // path.
        val bundlesRootPath = LanbeTroBundleManager.rootBundlesPath(context)

        assets.forEach { asset ->

            if (asset.path != null) {
                // The path is already known
                completeAssets.add(asset)
            } else if (asset.url != null) {
                // Work out the path
                if (asset.isMediaLibraryAsset) {
                    // Media-library paths ignore the writer's folders and come from MediaLibrary
                    // by name.
                    val imagePath = asset.relativePath.let {
                        MediaLibrary.pathForImageNamed(it)?.absolutePath
                    }
                    // The path may be null if MediaLibrary cannot place the name. The asset is
                    // still returned.
                    imagePath.let {
                        asset.path = it
                    }
                } else {
                    val contentPathType = asset.contentType?.let {
                        assetPathMap[it]
                    }

                    // Example: an Image asset named a.jpg, whose Images folder maps to F, gets the
                    // absolute path of root/F/a.jpg. A missing folder leaves the path null.
                    contentPathType?.let { typeFolder ->
                        rootFolders[typeFolder]?.let { folder ->
                            val path = File(bundlesRootPath, folder)
                            val file = File(path, asset.relativePath)
                            asset.path = file.absolutePath
                        }
                    }
                }

                // Assets with a URL are kept even when no path was found. Assets with neither a
                // path nor a URL are dropped.
                completeAssets.add(asset)
            }
        }

        return completeAssets
    }

    private fun writeAssetRecordForBundle(bundle: LanbeTroBundle, assets: List<DownloadableAsset>, trails: List<TrailBundle>) {
        // Used as a string prefix, so resolved paths that start with it can be cut down to a
        // root-relative form.
        val bundlesRootPath = LanbeTroBundleManager.rootBundlesPath(context).absolutePath

        val bundleAssets = assets.mapNotNull { asset ->

            val url = asset.url
            // Assets without a URL cannot be downloaded, so they get no record.
            if (url == null || url == "") {
                return@mapNotNull null
            }

            val isMediaLibraryAsset = asset.isMediaLibraryAsset

            // Media library assets are recorded by their relative path, other assets by their path relative to the bundles root.
            val path = if (isMediaLibraryAsset) {
                asset.relativePath
            } else {
                // Example: with root /r, the path /r/PageBundles/x/a.jpg becomes
                // /PageBundles/x/a.jpg.
                asset.path?.drop(bundlesRootPath.length)
            }

            // Non-library assets with no resolved path get no record.
            if (path == null) {
                return@mapNotNull null
            }

            // An asset is optional only in a place whose linked trails are all premium. There,
            // images, gallery images, audio, video and documents are optional, while icons are
            // optional only when placeIconsOptional is true.
            val isOptional = when (bundle) {
                is PageBundle -> {
                    val assetContentType = asset.contentType

                    val bundleId = bundle.bundleId
                    when {
                        !bundleId.startsWith(prefix = "place") -> {
                            false
                        }
                        // A place with no linked trails, or with any linked trail that is not
                        // premium, needs every asset.
                        !isPlaceContentOptionalDownload(bundleId, trails) -> {
                            false
                        }
                        placeIconsOptional && assetContentType == DownloadableAsset.ContentType.Icon -> {
                            true
                        }
                        assetContentType == DownloadableAsset.ContentType.Image ||
                                assetContentType == DownloadableAsset.ContentType.TopGalleryImage ||
                                assetContentType == DownloadableAsset.ContentType.Audio ||
                                assetContentType == DownloadableAsset.ContentType.Video ||
                                assetContentType == DownloadableAsset.ContentType.Document
                        -> {
                            true
                        }
                        else -> {
                            false // otherwise assumes required download. Includes Kml.
                        }
                    }
                }
                else -> {
                    false
                }
            }

            // Only places list premium trail IDs. Pages and other bundle types get an empty list.
            val linkedPremiumTrailBundleIds = when (bundle) {
                is PageBundle -> {
                    val bundleId = bundle.bundleId
                    when {
                        bundleId.startsWith(prefix = "place") -> {
                            linkedPremiumTrailBundleIds(bundleId, trails)
                        }
                        else -> {
                            emptyList()
                        }
                    }
                }
                else -> {
                    emptyList()
                }
            }

            BundleAsset(url, path, isMediaLibraryAsset, isOptional, linkedPremiumTrailBundleIds)
        }

        // The whole list is serialised at once and overwrites any earlier assets.json in the
        // bundle's folder.
        val json = Gson().toJson(bundleAssets)
        val assetInfoFile = File(bundle.pathToBundle, "assets.json")
        assetInfoFile.writeText(json)
    }

    companion object {
        private const val DEFAULT_LANGUAGE = "en"

        private const val BUNDLE_TYPE_NORMAL = 0
        private const val BUNDLE_TYPE_PLACE = 1

        /**
         * The filename given to icons made for pages and places.
         */
        private const val ICON_FILENAME_PNG = "badge.png"

        /**
         * A badge group such as "_premium_trail-7" links to the bundle ID "trail-7". A group equal
         * to "_od" links to the trail that carries it.
         */
        private const val GROUPKEY_PREFIX_PREMIUM = "_premium_"
        private const val GROUPKEY_OD = "_od"

        /**
         * Replaces empty "data":[] entries with "data":{} so they parse as objects.
         *
         * @return A sanitised JSON String where the data parameter for any bundles corrected to {}
         * from [], if present.
         */
        fun sanitisedData(json: String): String = json.replace("\"data\":[]", "\"data\":{}")
    }

    /**
     *
     * @return true if all content linked to the given place is premium content. False if this place has non-premium content, or no linked content.
     */
    private fun isPlaceContentOptionalDownload(placeBundleId: String, trails: List<TrailBundle>): Boolean {
        // An empty list returns false, because all() on an empty list would otherwise be true.
        val linkedTrails = trailsLinkedToPlace(placeBundleId, trails)
        return if (linkedTrails.isEmpty()) {
            false
        } else {
            // Example: trails with ["_premium_x"] and ["_od"] give true. Adding a trail with only
            // ["walks"] makes the result false.
            linkedTrails.all { trail ->
                trail.badgeGroups.any { group ->
                    group.startsWith(GROUPKEY_PREFIX_PREMIUM) || group == GROUPKEY_OD
                }
            }
        }
    }

    /**
     * Example: a linked trail "trail-3" with groups ["_premium_trail-7", "_od", "walks"] gives
     * ["trail-7", "trail-3"]. Duplicates across trails are kept.
     */
    private fun linkedPremiumTrailBundleIds(placeBundleId: String, trails: List<TrailBundle>): List<String> {
        val linkedTrails = trailsLinkedToPlace(placeBundleId, trails)
        return linkedTrails.flatMap { trail ->
            trail.badgeGroups.mapNotNull { group ->
                when {
                    group.startsWith(GROUPKEY_PREFIX_PREMIUM) -> {
                        group.drop(GROUPKEY_PREFIX_PREMIUM.length)
                    }
                    group == GROUPKEY_OD -> {
                        trail.bundleId
                    }
                    else -> {
                        null
                    }
                }
            }
        }
    }

    /**
     * Matches the place's bundle ID against each trail's placeIdsWithLinkedWaypoints, so both
     * sides have to use the same "place-" form.
     */
    private fun trailsLinkedToPlace(placeBundleId: String, trails: List<TrailBundle>): List<TrailBundle> {
        return trails.filter { trail ->
            trail.placeIdsWithLinkedWaypoints.contains(placeBundleId)
        }
    }
}

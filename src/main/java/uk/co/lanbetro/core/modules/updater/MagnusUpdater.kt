/*
 * Downloads a JSON description of trails, places, map markers, pages, FAQs and icons, and turns it
 * into on-disk bundles through the page, trail and badge writers. It also records each bundle's
 * downloadable assets in MagnusUpdaterDatabase. useRemoteData compares the server's last-update
 * date with the stored one, then downloadLatestJson fetches the data and parses it with Klaxon on
 * a background coroutine. handleMagnusData first deletes bundles the data no longer names, then
 * writes everything else and clears the bundle manager cache. Change detection goes through
 * PreferencesBundleRegistry, which keeps each bundle id's modified-date string; status() reads it
 * and the handle methods register new strings.
 */
package uk.co.lanbetro.core.modules.updater

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.Html
import com.beust.klaxon.Converter
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.StringReader
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import uk.co.lanbetro.core.cms.BadgeBundleWriter
import uk.co.lanbetro.core.cms.BodyItemType
import uk.co.lanbetro.core.cms.BundleBodyItem
import uk.co.lanbetro.core.cms.BundleWriter
import uk.co.lanbetro.core.cms.DownloadableAsset
import uk.co.lanbetro.core.cms.FileManager
import uk.co.lanbetro.core.cms.PageBundleWriter
import uk.co.lanbetro.core.cms.PreferencesBundleRegistry
import uk.co.lanbetro.core.cms.RemoteBundleDownloader
import uk.co.lanbetro.core.cms.TrailBundleWriter
import uk.co.lanbetro.core.model.AppPreferences
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.theme.Theme

/**
 * The single fileManager is shared by all three writers. Every path through useRemoteData ends in
 * exactly one listener call, which is skipped when the listener is null.
 */
class MagnusUpdater(private val context: Context, fileManager: FileManager, val listener: MagnusUpdaterListener?) {

	/**
	 * Derived only by status(): NEW when the registry has no entry for the id, MODIFIED when the
	 * stored date string differs, otherwise UNCHANGED.
	 */
	enum class BundleStatus { NEW, MODIFIED, UNCHANGED }
	interface MagnusUpdaterListener {
		fun bundleCreationFailed(reason: String)
		fun bundleCreationSuccess()
		fun bundlesUpToDate()
	}

	/**
	 * When true, useRemoteData downloads without asking the server for its date, and the current
	 * time is stored as the server update date.
	 */
	var skipUpdateCheck: Boolean = false

	private val pageBundleWriter = PageBundleWriter(fileManager)
	private val trailBundleWriter = TrailBundleWriter(fileManager)
	private val badgeBundleWriter = BadgeBundleWriter(fileManager)
	private val db = MagnusUpdaterDatabase(context)
	/**
	 * Only the download URL comes from the theme key; the same downloader serves both the date
	 * check and the data download.
	 */
	private val downloader = RemoteBundleDownloader(
			"", "", "", Theme.getInstance().getString("modules.updater.download_url"), "")
	private val bundleRegistry = PreferencesBundleRegistry(context)

	init {
		// The registry must be loaded before any status() call, otherwise every bundle would read
		// as NEW and be rewritten.
		bundleRegistry.load()
		listOf(pageBundleWriter, trailBundleWriter, badgeBundleWriter).forEach { it.language = "en" }
	}

	private val testBeaconMap = mapOf(
			"24317 01" to "24317 57",
			"24317 02" to "24317 58",
			"24317 13" to "24317 59",
			"24317 04" to "24317 60",
			"24317 06" to "24317 61")

	/**
	 * Entry point. Both branches finish through the listener, so callers wait for a callback
	 * rather than a return value.
	 */
	fun useRemoteData() {
		if (skipUpdateCheck) {
			downloadLatestJson(Date())
		}
		else {
			downloader.checkForWhenDataLastUpdated { serverLastUpdated: Date?, reason: String?, _ ->
				if (serverLastUpdated == null) {
					listener?.bundleCreationFailed(reason.orEmpty())
				} else {
					// An equal or older server date means nothing is downloaded and
					// bundlesUpToDate fires.
					if (isUpdateRequired(serverLastUpdated)) {
						downloadLatestJson(serverLastUpdated)
					} else {
						listener?.bundlesUpToDate()
					}
				}
			}
		}
	}

	/**
	 * Parsing and writing run on GlobalScope's default dispatcher, while success and parse
	 * failures are posted back on the main dispatcher.
	 */
	private fun downloadLatestJson(serverLastUpdated: Date) {
		downloader.simpleDownloadData { json: JSONObject?, reason: String?, _ ->
			if (json != null) {
				GlobalScope.launch {
					try {
						handleJson(json)
						// The date is stored only after handleJson returns without throwing, so a
						// failed parse leaves the old date and the next check downloads again.
						setUpdateDate(serverLastUpdated)
						GlobalScope.launch(Dispatchers.Main) {
							listener?.bundleCreationSuccess()
						}
					} catch (e: Exception) {
						GlobalScope.launch(Dispatchers.Main) {
							listener?.bundleCreationFailed(e.toString())
						}
					}
				}
			} else {
				// A download failure is reported directly from the downloader callback, not
				// through Dispatchers.Main.
				listener?.bundleCreationFailed(reason.orEmpty())
			}
		}
	}

	private fun isUpdateRequired(serverLastUpdated: Date): Boolean {
		// The comparison is strict. For example, a server date equal to the stored one returns
		// false.
		return serverLastUpdated > AppPreferences(context).lastUpdatedOnServer
	}

	/**
	 * Besides the date, this is where the registry is saved, so the bundle registrations made by
	 * the handle methods during handleMagnusData are persisted only here.
	 */
	internal fun setUpdateDate(serverLastUpdated: Date) {
		AppPreferences(context).lastUpdatedOnServer = serverLastUpdated
		bundleRegistry.updateLastModifiedDate(serverLastUpdated)
		bundleRegistry.save()
	}

	private fun handleJson(json: JSONObject) = handleJson(json.toString())

	/**
	 * Fields marked with KlaxonDate are parsed with a UK-locale pattern that ends in a zone. A
	 * missing or unparseable string throws KlaxonException, which downloadLatestJson turns into
	 * bundleCreationFailed.
	 */
	private fun handleJson(data: String) {
		val converter = object: Converter {
			override fun canConvert(cls: Class<*>) = cls == Date::class.java
			override fun fromJson(jv: JsonValue) = jv.string?.let { SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:sszzz", Locale.UK).parse(it) } ?:
					throw KlaxonException("Couldn't parse date: ${jv.string}")
			override fun toJson(value: Any) = """ { "date": $value } """
		}

		Klaxon().run {
			fieldConverter(KlaxonDate::class, converter)
			// The data is parsed to a JsonObject first and then converted, so the field converter
			// applies during fromJsonObject. A null result skips handleMagnusData without raising
			// an error.
			val x = parser(MagnusData::class).parse(StringReader(data)) as JsonObject
			(fromJsonObject(x, MagnusData::class.java, MagnusData::class) as MagnusData?)?.apply {
				handleMagnusData(this)
			}
		}
	}

	/**
	 * Deletion runs before writing, so stale bundles and their database rows are gone before new
	 * ones appear. Each section's list position becomes its trail order. The cache is cleared last
	 * so later reads see the new files.
	 */
	private fun handleMagnusData(data: MagnusData) {
		deleteDefunctBundles(data.sections)
		deleteDefunctPages(data.pages)

		data.pages.forEach { handlePage(it) }

		data.sections.forEachIndexed { index, section ->
			handleSection(section, index)
		}

		writeBadgeGroups(data.sections)
		writeBeacons(data.sections)
		handleFaqs(data.faqs)
		handleIcons(data.icons)
		LanbeTroBundleManager.clearCache()
	}

	/**
	 * A place bundle survives if its id matches a current location id or a current marker id, and
	 * a trail survives if it matches a section id. For example, section "a" with two markers keeps
	 * placemarker-a-0 and placemarker-a-1.
	 */
	private fun deleteDefunctBundles(sections: List<MagnusSection>) {
		val locationBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "place", PageBundle::class.java) as List<PageBundle>
		val trailBundles = LanbeTroBundleManager.getBundles(context, "Trails", null, TrailBundle::class.java) as List<TrailBundle>

		val locationIds = sections.flatMap { it.locations?.map {l -> bundleId(l)} ?: emptyList() }
		// Marker indices restart for each section, matching handleSection
		val markerIds = sections.flatMap { s -> s.markers?.mapIndexed { index, marker -> bundleId(marker, s, index) } ?: emptyList() }

		val defunctLocationBundles: List<PageBundle> = locationBundles.filter { !locationIds.contains(it.bundleId) && !markerIds.contains(it.bundleId) }
		val defunctTrailBundles: List<TrailBundle> = trailBundles.filter { t -> !sections.any { s -> bundleId(s) == t.bundleId } }

		defunctLocationBundles.forEach {
			it.pathToBundle.deleteRecursively()
			// Database rows are removed by parent bundle id for places, but by section for trails.
			db.deleteAllWithParent(it.bundleId)
		}

		defunctTrailBundles.forEach {
			it.pathToBundle.deleteRecursively()
			db.deleteAllInSection(it.section)
		}
	}

	/**
	 * Page bundles whose id ends in "_" are never deleted here, which keeps bundles such as
	 * faqsBundleId that do not come from data.pages.
	 */
	private fun deleteDefunctPages(pages: List<MagnusPage>) {
		val pageBundles = LanbeTroBundleManager.getBundles(context, "PageBundles", "page", PageBundle::class.java) as List<PageBundle>
		val pageIds = pages.map { bundleId(it) }
		val defunctBundles = pageBundles.filter { it.bundleId !in pageIds && !it.bundleId.endsWith("_") }

		defunctBundles.forEach {
			it.pathToBundle.deleteRecursively()
			db.deleteAllWithParent(it.bundleId)
		}
	}

    /**
     * One badge group is made per section. For example, id "north-loop" gives tagName "North loop"
     * and filename "badge_north_loop". Every location gets a minimal PageBundle tagged with its
     * section, whatever its change status.
     */
    private fun writeBadgeGroups(sections: List<MagnusSection>) {
        val badgeGroups = sections.map {
            mapOf(
                    "tag" to it.id ,
                    "tagName" to badgeGroupNameForSection(it),
                    "filename" to "badge_${it.id.replace("-", "_")}")
        }

        val bundles = mutableListOf<PageBundle>()
		sections.forEach { section ->
			section.locations?.forEach { location ->
				bundles.add(PageBundle(null, bundleId(location), 0, 0L, false).apply {
					type = 1
					this.badgeGroups = arrayOf(section.id)
				} )
			}
		}

		badgeBundleWriter.writeBundle(bundles, JSONArray(Klaxon().toJsonString(badgeGroups)), true)
	}

    private fun badgeGroupNameForSection(section: MagnusSection): String =
            section.id.replace("-"," ").capitalize().replace(" To ", " to ")


	/**
	 * Runs only when MediaLibrary has a media bundle. Each icon file is named from its id plus its
	 * URL's extension, so "map-pin" with ".../pin.png" gives "map_pin.png".
	 */
	private fun handleIcons(icons: List<MagnusIcon>) {
		MediaLibrary.mediaBundle?.also { mediaBundle ->
			val assets = icons.map {
				val ext = File(it.icon).extension
				DownloadableAsset("${it.id.replace("-", "_")}.$ext",
						it.icon,
						DownloadableAsset.ContentType.Image).apply {
					lastUpdated = it.modified
					resourceId = it.id
				}
			}
			val paths = pageBundleWriter.writeBundle(mediaBundle, emptyList(), assets)
			db.update(update(assets, paths, mediaBundle), mediaBundle, "__media")
		}
	}

	private val faqsBundleId = "pagefaqs_"
	/**
	 * Rebuilt on every run without a status check. Each group gives an h1 followed by an h2 and a
	 * paragraph for each question and answer, all in one HTML body item.
	 */
	private fun handleFaqs(faqs: List<MagnusFaqs>) {
		val body = HtmlBody()
		faqs.forEach { group -> body.add(HtmlElement("h1", group.subject, "")).apply {
			group.faqs.forEach {
				body.add(HtmlElement("h2", it.q, "")).add(HtmlElement.p(it.a))
			}
		} }

		val bi = BundleBodyItem(BodyItemType.HTML, body.string(), emptyList(), null, null)
		val bundle = PageBundle(context, faqsBundleId, "page").apply {
			title = "FAQs"
		}
		pageBundleWriter.writeBundle(bundle, listOf(bi), emptyList())
	}

	/**
	 * Markers are rewritten on every call. The trail is rebuilt when the section or any of its
	 * locations is not UNCHANGED, and then every location is rewritten as well.
	 */
	private fun handleSection(section: MagnusSection, order: Int) {
		val sectionBundleId = bundleId(section)
		val sectionStatus = status(sectionBundleId, section.modified)
		val anyLocationsHaveChanged = section.locations.orEmpty().map { status(bundleId(it), it.modified) }
				.any { it != BundleStatus.UNCHANGED }

		section.markers?.forEachIndexed { index, marker ->
			handleMarker(marker, section, index)
		}

		if (sectionStatus == BundleStatus.UNCHANGED && !anyLocationsHaveChanged) {
            section.locations.orEmpty().forEach {
                // With addToAllPlacesOnly true, handleLocation writes only locations whose own
                // status is not UNCHANGED.
                handleLocation(it, section, true)
            }

			return
		}
		val bundle = TrailBundle(context, sectionBundleId, 1, 0L).apply {
			title = Html.escapeHtml(section.title)
			description = HtmlBody().add(HtmlElement.p(section.intro)).string()

			summary = HtmlBody().add(HtmlElement.raw(section.content)).string()
			// Distance and time come from the section's "Length" and "Time" entries, and are empty
			// strings when absent.
			distance = section.data["Length"].orEmpty()
			timeTaken = section.data["Time"].orEmpty()

			this.section = section.id
			this.order = order
			// The trail's coordinates are taken from its first location.
			section.locations?.firstOrNull()?.also {
				latitude = it.lat
				longitude = it.lng
			}
			pin = section.id
			badgeGroups = arrayOf(section.id)
		}

		val assets = mutableListOf<DownloadableAsset>()
		section.pdf?.also {
			assets.add(DownloadableAsset("trail.pdf", it, DownloadableAsset.ContentType.Document).apply {
				lastUpdated = section.modified
				resourceId = "${section.id}-pdf" }) }

		// The trail file and its assets are written only when locations is non-null, but the
		// section is registered at the end either way.
		section.locations?.also {
			bundle.definedWaypoints = it.map { location -> handleLocation(location, section, false) }
			// Add waypoint place map if all waypoints have a place id
			if (bundle.definedWaypoints.none { w -> w.placeBundleId == null }) {
				bundle.waypointPlaceMap = bundle.definedWaypoints.mapIndexed { index, waypoint -> Pair(index, waypoint.placeBundleId!!) }.toMap()
			}

			assets.add(DownloadableAsset("trail.kml", section.route, DownloadableAsset.ContentType.KML).apply {
				lastUpdated = section.modified
				resourceId = "${section.id}-kml" })

			assets.add(DownloadableAsset("banner.png", section.banner, DownloadableAsset.ContentType.Image).apply {
				lastUpdated = section.modified
				resourceId = "${section.id}-banner" })

			// The icon uses the banner URL and is cropped after download.
			assets.add(DownloadableAsset("icon@2x.png", section.banner, DownloadableAsset.ContentType.Icon).apply {
				lastUpdated = section.modified
				resourceId = "${section.id}-icon"
				action = DownloadableAsset.ContentAction.DownloadThenCropToIcon })

			val paths = trailBundleWriter.writeBundle(bundle)
			db.update(update(assets, paths, bundle).toMutableList(), bundle, section.id)
		}

		// Registering Date.toString() matches the string that status() compares against on the
		// next run.
		bundleRegistry.registerBundle(bundle.bundleId, section.modified.toString())
	}

	private fun handlePage(page: MagnusPage) {
		val pageBundleId = bundleId(page)

		// A page with no modified date is checked against the current time and registered as
		// "null", so it reads as MODIFIED and is rewritten on every run.
		if (status(pageBundleId, page.modified ?: Date()) == BundleStatus.UNCHANGED) {
			return
		}

		val bundle = PageBundle(context, pageBundleId, 1, 0L, false).apply {
			title = page.title
			type = 0
		}

		val bodyItems = mutableListOf<BundleBodyItem>()
		val assets = mutableListOf<DownloadableAsset>()
		// Content types map to HTML body items in their original order, and unknown types are
		// dropped. Only "images" adds assets, through htmlForPageGallery.
		page.content.forEach { content ->
			val item = when(content.type) {
				"images" -> BundleBodyItem(BodyItemType.HTML, content.images?.let{ htmlForPageGallery(page, it, assets) } ?: "", emptyList(), null, null)
				"embed" -> BundleBodyItem(BodyItemType.HTML, content.text ?: "", emptyList(), null, null)
				"table" -> BundleBodyItem(BodyItemType.HTML, content.rows?.let{ htmlForTable(it) } ?: "", emptyList(), null, null)
				"content" -> BundleBodyItem(BodyItemType.HTML, content.text ?: "", emptyList(), null, null)
				else -> null
			}
			item?.also { bodyItems.add(it) }
		}

		val paths = pageBundleWriter.writeBundle(bundle, bodyItems, assets)
		db.update(update(assets, paths, bundle).toMutableList(), bundle, "_pages")
		bundleRegistry.registerBundle(bundle.bundleId, page.modified.toString())
	}

	/**
	 * Cell text is inserted as HTML as it stands. For example, [["a","b"]] gives
	 * <table><tr><td>a</td><td>b</td></tr></table>.
	 */
	private fun htmlForTable(rows: List<List<String>>) : String {
		val builder = StringBuilder("<table>")
		rows.forEach { row ->
			builder.append("<tr>")
			row.forEach { item -> builder.append("<td>$item</td>") }
			builder.append("</tr>")
		}
		builder.append("</table>")
		return builder.toString()
	}

	private fun htmlForPageGallery(page: MagnusPage, images: List<MagnusPageImage>, assets: MutableList<DownloadableAsset>) : String {
		var html = "<div class='gallery-slider'><ul>"
		images.forEach {
			// An image whose URL has no last path segment is left out of both the HTML and the
			// asset list.
			val fileName = Uri.parse(it.url).lastPathSegment ?: return@forEach
			val imageAsset = DownloadableAsset(fileName, it.url, DownloadableAsset.ContentType.Image).apply {
				lastUpdated = page.modified ?: Date()
				// relativePath here refers to the asset being built, so the id combines the page
				// id with that asset's own path.
				resourceId = "${page.id}-$relativePath"
				action = DownloadableAsset.ContentAction.Download
				parent = bundleId(page) }

			// The alt text is wrapped in single quotes, so apostrophes in the caption become
			// &apos;.
			val alt = it.caption.takeIf { c -> !c.isNullOrEmpty() }?.let { c -> "alt='${c.replace("'", "&apos;")}'" } ?: ""
			html += "<li><a href='images/$fileName'><img $alt src='images/$fileName'></a></li>"
			assets.add(imageAsset)
		}
		html+="</ul></div>"

		return html
	}

	/**
	 * The id depends on the marker's position within its section, so reordering markers changes
	 * their ids. Markers get no registry entry and are written as pin-only map places, with HTML
	 * stripped from the title and summary.
	 */
	private fun handleMarker(marker: MagnusMarker, section: MagnusSection, index: Int) {
		val markerBundleId = bundleId(marker, section, index)
		val bundle = PageBundle(context, markerBundleId, 1, 0L, false).apply {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				title = Html.fromHtml(marker.title, Html.FROM_HTML_MODE_LEGACY).toString()
				subtitle = Html.fromHtml(marker.summary, Html.FROM_HTML_MODE_LEGACY).toString()
			} else {
				title = Html.fromHtml(marker.title).toString()
				subtitle = Html.fromHtml(marker.summary).toString()
			}
			type = 1
			latitude = marker.lat
			longitude = marker.lng
			this.pinName = marker.iconType
			this.isPinOnly = true
			this.isIncludeInDefaultMap = true
			badgeGroups = arrayOf()
		}

		pageBundleWriter.writeBundle(bundle, emptyList(), emptyList())
	}

	/**
	 * Always returns a waypoint pointing at the place bundle. Files, database rows and the
	 * registry entry are written only when forced or when the location's status is not UNCHANGED.
	 */
	private fun handleLocation(location: MagnusLocation, section: MagnusSection, addToAllPlacesOnly: Boolean): DefinedWaypoint {
		val locationBundleId = bundleId(location)
		val locationStatus = status(locationBundleId, location.modified)
		val bundle = PageBundle(context, locationBundleId, 1, 0L, false).apply {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				title = Html.fromHtml(location.title, Html.FROM_HTML_MODE_LEGACY).toString()
			} else {
				title = Html.fromHtml(location.title).toString()
			}
			latitude = location.lat
			longitude = location.lng
			// Hyphens are removed before parsing, so "3-2" becomes 32. A null or non-numeric value
			// gives Int.MAX_VALUE.
			order = location.beaconOrder?.replace("-","")?.toIntOrNull() ?: Int.MAX_VALUE
			type = 1
			beaconId = location.beaconID
			this.section = section.id
			badgeGroups = arrayOf(section.id)
			isIncludeInDefaultMap = true
		}

		if (!addToAllPlacesOnly || locationStatus != BundleStatus.UNCHANGED) {
			val bundleBodyItems = mutableListOf<BundleBodyItem>()
			val assets = mutableListOf<DownloadableAsset>()
			assets.addAll(galleryImagesFromResources(location.resources))

			// The badge icon is cropped from the first photo resource, because gallery images are
			// the first assets added.
			assets.firstOrNull()?.also {
				it.url?.also { url ->
					assets.add(DownloadableAsset("badge.png", url, DownloadableAsset.ContentType.Icon).apply {
						this.lastUpdated = location.modified
						this.resourceId = "${location.id}-icon"
						this.action = DownloadableAsset.ContentAction.DownloadThenCropToIcon
					})
				}
			}
			bundleBodyItems.add(BundleBodyItem(BodyItemType.HTML, HtmlBody().add(HtmlElement("p", location.summary, "")).string(), emptyList(), null, null))
			val (resourceBundleItems, additionalAssets) = bodyItemsFromResources(location.resources)
			bundleBodyItems.addAll(resourceBundleItems)
			// Assets from audio and document items are collected here. additionalAssets is needed
			// because the collapse item carries an empty asset list.
			assets.addAll(bundleBodyItems.filter { it.assets.isNotEmpty() }.flatMap { it.assets })
			assets.addAll(additionalAssets)


			val paths = pageBundleWriter.writeBundle(bundle, bundleBodyItems, assets)
			db.update(update(assets, paths, bundle).toMutableList(), bundle, section.id)

			bundleRegistry.registerBundle(bundle.bundleId, location.modified.toString())
		}

		return definedWaypoint(location, locationBundleId)
	}

	private val categoryHeadings = mapOf(
			"advice" to "Advice →",
			"landscape" to "Landscape ↓",
			"historical" to "Historical ←",
			"response" to "Response ↑",
			"reflective" to "Reflective →←",
			"engagement" to "Engagement ←→",
			"prayer" to "Prayer ⚬")

	/**
	 * Walks the fixed category order and adds a heading, then audio, then documents, only for
	 * categories that have items. Resources marked additional are gathered across all categories
	 * into one COLLAPSE item built from each item's toHtml(null).
	 */
	private fun bodyItemsFromResources(resources: List<MagnusResource>) : Pair<List<BundleBodyItem>, List<DownloadableAsset>> {
		val bundleBodyItems = mutableListOf<BundleBodyItem>()

		listOf("advice", "landscape", "historical", "response", "reflective", "engagement", "prayer").forEach { category ->
			val audioItems = resources.filter { it.type == "audio" && it.category == category && !it.additional }.map {
				BundleBodyItem(BodyItemType.AUDIO, "", listOf(DownloadableAsset("audio_${it.id}.mp3", it.url,
						DownloadableAsset.ContentType.Audio, it.id, it.modified)), it.summary, null)
			}

			val documentItems = resources.filter { it.type == "document" && it.category == category && !it.additional }.map {
				BundleBodyItem(BodyItemType.DOCUMENT, it.summary, listOf(DownloadableAsset("document_${it.id}.pdf", it.url,
						DownloadableAsset.ContentType.Document, it.id, it.modified)), it.title, null)
			}

			val title = categoryHeadings[category] ?: category.capitalize()
			val sectionHeading = BundleBodyItem(BodyItemType.HTML, "<h1 class='resource-section'>$title</h1>", emptyList(), null, null)

			if (audioItems.isNotEmpty() || documentItems.isNotEmpty()) {
				bundleBodyItems.add(sectionHeading)
				bundleBodyItems.addAll(audioItems)
				bundleBodyItems.addAll(documentItems)
			}

		}

		val additional = resources.filter { listOf("audio", "document").contains(it.type) && it.additional }
				.map {
					if (it.type == "audio") {
						BundleBodyItem(BodyItemType.AUDIO, "", listOf(DownloadableAsset("audio_${it.id}.mp3", it.url,
								DownloadableAsset.ContentType.Audio, it.id, it.modified)), it.summary, null)
					}
					else {
						BundleBodyItem(BodyItemType.DOCUMENT, it.summary, listOf(DownloadableAsset("document_${it.id}.pdf", it.url,
								DownloadableAsset.ContentType.Document, it.id, it.modified)), it.title, null)
					}
				}

		if (additional.isNotEmpty()) {
			val collapseBodyItem = BundleBodyItem(BodyItemType.COLLAPSE,
					additional.mapNotNull { it.toHtml(null) }.joinToString(""),
					emptyList(), null, null,
					mutableMapOf("revealHeader" to "Show additional resources", "hideHeader" to "Hide additional resources"))

			bundleBodyItems.add(collapseBodyItem)
		}

		return Pair(bundleBodyItems, additional.flatMap { it.assets })
	}

	/**
	 * The index counts only photo resources. For example, a third photo at ".../view_fade.png"
	 * becomes "gallery_2_fade.png". A URL with no extension gets "jpg", and a malformed URL
	 * throws, which fails the whole update.
	 */
	private fun galleryImagesFromResources(resources: List<MagnusResource>) : List<DownloadableAsset> {
		return resources.filter { it.type == "photo" }.mapIndexed { index, resource ->
			val suffix = if (File(URL(resource.url).path).nameWithoutExtension.endsWith("_fade")) "_fade" else ""
			val extension = File(URL(resource.url).path).extension.let { if (it == "") "jpg" else it }
			DownloadableAsset("gallery_${index}$suffix.$extension", resource.url, DownloadableAsset.ContentType.TopGalleryImage).apply {
				resourceId = resource.id
				lastUpdated = resource.modified
			}
		}
	}

	/**
	 * Drops assets without a URL and mutates the rest in place. An asset with no path is placed
	 * under the folder for its content type. For example, an Audio asset with relative path
	 * "audio_5.mp3" lands under PathType.Audio's folder. Icon, KML and other unmapped types keep
	 * the relative path. parent is always overwritten with this bundle's id.
	 */
	fun update(assets: List<DownloadableAsset>, paths: Map<BundleWriter.PathType, String>, bundle: LanbeTroBundle): List<DownloadableAsset> {
		return assets.filter { it.url != null }.map { asset ->
			if (asset.path == null) {
				listOf(
						DownloadableAsset.ContentType.Image to BundleWriter.PathType.Images,
						DownloadableAsset.ContentType.TopGalleryImage to BundleWriter.PathType.Images,
						DownloadableAsset.ContentType.Audio to BundleWriter.PathType.Audio,
						DownloadableAsset.ContentType.Video to BundleWriter.PathType.Video,
						DownloadableAsset.ContentType.Document to BundleWriter.PathType.Documents
				).associate { Pair(it.first, it.second) }[asset.contentType]?.also {
					asset.path = File(it.folder, asset.relativePath).path
				} ?: run {
					asset.path = asset.relativePath
				}
			}
			asset.parent = bundle.bundleId
			asset
		}
	}

	private fun writeBeacons(sections: List<MagnusSection>) {
	}

	/**
	 * These prefixes are shared by writing, registry lookups and defunct-bundle matching, so
	 * changing one breaks all three.
	 */
	fun bundleId(section: MagnusSection) = "trail-${section.id}"

	fun bundleId(location: MagnusLocation): String {
		return "place-${location.id}"
	}

	fun bundleId(marker: MagnusMarker, section: MagnusSection, index: Int): String {
		return "placemarker-${section.id}-$index"
	}

	fun bundleId(page: MagnusPage): String {
		return "page-${page.id}"
	}

	fun definedWaypoint(location: MagnusLocation, placeBundleId: String): DefinedWaypoint {
		return DefinedWaypoint(location.title, location.summary, location.lat, location.lng).apply {
			this.placeBundleId = placeBundleId
		}
	}

	/**
	 * The registry check comes first, so a bundle that was never registered is NEW even if its
	 * date string would match.
	 */
	fun status(bundleId: String, lastModified: Date): BundleStatus {
		return if (bundleRegistry.isBundleNew(bundleId)) {
			BundleStatus.NEW
		} else if (bundleRegistry.hasBundleChanged(bundleId, lastModified.toString())) {
			BundleStatus.MODIFIED
		} else {
			BundleStatus.UNCHANGED
		}
	}
}

/*
 * Turns CMS JSON sections (pages, places, trails, a link screen, rewards, tours, treasure hunts
 * and tags) into bundle objects. Per-type writers store them on disk through a shared FileManager,
 * and every remote file the bundles need is gathered as a DownloadableAsset. parse drives the
 * whole run: it loads the BundleRegistry, parses and writes each section, saves the registry,
 * deletes installed bundles the CMS no longer lists, then removes duplicate assets by local path
 * and hands them to the StreamingContentDownloader. Page, place and trail bundles are rewritten
 * only when the hash of their JSON has changed and their date passes isBundleEligibleForUpdate.
 * Results reach the caller through BundleCreatorListener, which must be set before parse, because
 * the nothing-to-download branch and the downloader callbacks dereference it with !!.
 */
package uk.co.lanbetro.core.cms

import android.content.Context
import android.text.TextUtils
import android.util.Log
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import uk.co.lanbetro.core.BundleDatabase
import uk.co.lanbetro.core.CmsDatabaseUpdater
import uk.co.lanbetro.core.cms.BundleWriter.PathType
import uk.co.lanbetro.core.cms.DownloadableAsset.ContentType
import uk.co.lanbetro.core.helpers.AppUpdatedHelper
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundle
import uk.co.lanbetro.core.model.ContentItemCollection
import uk.co.lanbetro.core.model.ContentThemeBundle
import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.LinkScreenBundle
import uk.co.lanbetro.core.model.PageBundle
import uk.co.lanbetro.core.model.Reward
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.model.TreasureHuntBundle
import uk.co.lanbetro.core.model.TreasureHuntItem
import uk.co.lanbetro.core.modules.home.Feed
import uk.co.lanbetro.core.modules.home.HomeScreenGroup
import uk.co.lanbetro.core.modules.home.HomeScreenItem
import uk.co.lanbetro.core.modules.updater.MediaLibrary
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.ColorUtils
import uk.co.lanbetro.core.wordpress.WordPressHTML

/**
 * This class is the downloader's listener, so download progress and completion reach mListener
 * through it. The two localisation objects supply translated body arrays by key, system language
 * first and English second. mSystemLanguage is copied onto every writer at the start of each
 * parse.
 */
class BundleCreator(
    private val context: Context,
    private val mFileManager: FileManager,
    private val mBundleRegistry: BundleRegistry,
    val mSystemLanguageLocalisationData: JSONObject?,
    val mEnglishLocalisationData: JSONObject?,
    val mSystemLanguage: String
) : StreamingContentDownloader.StreamingContentDownloaderListener {
    /**
     * Stays null until setListener is called; parse and the downloader callbacks use it with !!,
     * so calling them before setListener throws.
     */
    private var mListener: BundleCreatorListener? = null

    /**
     * Every writer shares the same FileManager, and cleanUpOldBundles deletes bundles of all types
     * through mPageBundleWriter's file manager.
     */
    val mPageBundleWriter = PageBundleWriter(mFileManager)
    val mTrailBundleWriter = TrailBundleWriter(mFileManager)
    /**
     * Passes this creator as the listener, so progress and downloadsFinished below receive the
     * downloader's callbacks.
     */
    val mContentDownloader = StreamingContentDownloader(context, mFileManager, this)
    val mBadgeBundleWriter = BadgeBundleWriter(mFileManager)
    val mLinkScreenWriter = LinkScreenBundleWriter(mFileManager)
    val mRewardWriter = RewardWriter(mFileManager)
    val mTourWriter = TourBundleWriter(mFileManager)
    val mTreasureHuntWriter = TreasureHuntBundleWriter(mFileManager)

    /**
     * Parses lastModified and updated strings made of a weekday, day, month name, year, time and
     * numeric zone offset; Locale.UK keeps English day and month names parseable whatever the
     * device locale is.
     */
    private val mDateFormatter = SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss ZZZZ", Locale.UK)
    private val cmsDatabaseUpdater = CmsDatabaseUpdater()

    /**
     * Stays null unless the theme declares a bundled content date and the default language is in
     * use; while it is null, isBundleEligibleForUpdate accepts every bundle.
     */
    private var mBundledContentDate: Date? = null

    /**
     * The bundled date is only honoured in the default language, so in other languages every
     * bundle passes the date check and is written whenever its hash has changed.
     */
    init {
        if (Theme.getInstance().has("modules.updater.bundled_content") && Localiser.isDefaultLanguage()) {
            mBundledContentDate =
                Theme.getInstance().getDate("modules.updater.bundled_content")
        }
    }

    /**
     * Decides whether a CMS item is newer than the content shipped with the app. It returns true
     * when there is no bundled date, when neither lastModified nor updated holds a usable value (a
     * JSON null read through getString arrives as the text "null"), or when parsing throws.
     * Otherwise it compares dates. For example, a bundled date at noon against a lastModified one
     * hour later gives true, and the same instant gives false, because before is strict.
     */
    fun isBundleEligibleForUpdate(bundleDict: JSONObject): Boolean {
        val bundledDate = mBundledContentDate ?: return true
        try {
            // lastModified takes precedence; updated is only read when lastModified is absent or
            // null.
            val bundleDate: Date = if (bundleDict.has("lastModified")
                && bundleDict.getString("lastModified") != "null"
            ) {
                mDateFormatter.parse(bundleDict.getString("lastModified"))
            } else if (bundleDict.has("updated")
                && bundleDict.getString("updated") != "null"
            ) {
                mDateFormatter.parse(bundleDict.getString("updated"))
            } else {
                return true
            }
            return bundledDate.before(bundleDate)
        } catch (e: Exception) {
            // no op
        }

        // the bundle's date couldn't be read; include it rather than skip it
        return true
    }

    /**
     * Entry point for one update run. The order matters: the registry is loaded before any hash
     * check, pages and places fill pageBundles before the badge writer reads it, the registry is
     * saved after all registrations, and cleanup runs only after apiBundlePaths lists every bundle
     * the CMS still sends. Each array is optional, and a null one is skipped. Asset paths are
     * resolved as each section is written, and then the download starts.
     */
    @Throws(JSONException::class)
    fun parse(
        placesTrailsJsonArray: JSONArray?,
        tagJsonArray: JSONArray?,
        linkScreenDict: JSONObject?,
        rewardsJsonArray: JSONArray?,
        pagesJsonArray: JSONArray?,
        toursJsonArray: JSONArray?,
        treasureHuntsJsonArray: JSONArray?
    ) {
        // Used only to set the language; the writers are still called individually below.
        val bundleWriters = listOf<BundleWriter>(
            mPageBundleWriter, mTrailBundleWriter,
            mBadgeBundleWriter, mLinkScreenWriter, mRewardWriter, mTourWriter,
                mTreasureHuntWriter
            )

        for (bundleWriter in bundleWriters) {
            bundleWriter.language = mSystemLanguage
        }


        // Filled with the id of every page, place or trail bundle that is registered during this
        // run.
        val registeredBundleIds = ArrayList<String>()

        val bundleContent = ArrayList<DownloadableAsset>()

        // loop through all our places and create a page bundle out of each one
        val pageBundles = ArrayList<PageBundle>()
        // Collects the on-disk base path of every bundle the CMS still provides; cleanUpOldBundles
        // keeps exactly these paths.
        val apiBundlePaths = ArrayList<String>()

        // Must come before parseBundles, which asks the registry whether each bundle's hash has
        // changed.
        mBundleRegistry.load()

        // The link screen has no hash or date check, so it is rewritten on every run in which it
        // is present.
        if (linkScreenDict != null) {
            val linkScreenBundle = parseLinkScreenBundle(linkScreenDict, bundleContent)
            val pathsDict = mLinkScreenWriter.writeBundle(linkScreenBundle)
            updateContent(bundleContent, pathsDict)
            // Each writer must return a PathType.Base entry, otherwise the !! throws a
            // NullPointerException.
            apiBundlePaths.add(pathsDict[PathType.Base]!!)
        }

        // Pages and then places and trails share pageBundles, apiBundlePaths and the asset list;
        // the trail order counter restarts for each call.
        if (pagesJsonArray != null) {
            parseBundles(pageBundles, apiBundlePaths, registeredBundleIds, bundleContent, pagesJsonArray)
        }

        if (placesTrailsJsonArray != null) {
            parseBundles(
                pageBundles, apiBundlePaths, registeredBundleIds,
                bundleContent, placesTrailsJsonArray
            )
        }

        // Rewards are filtered by date inside parseRewardBundle but written with a single writer
        // call, so their assets are resolved against one set of reward paths.
        if (rewardsJsonArray != null) {
            val rewards = parseRewardBundle(rewardsJsonArray, bundleContent)
            val pathsDict = mRewardWriter.writeBundle(rewards)
            updateContent(bundleContent, pathsDict)
            apiBundlePaths.add(pathsDict[PathType.Base]!!)
        }

        if (toursJsonArray != null) {
            apiBundlePaths.addAll(parseToursThemesBundle(toursJsonArray, bundleContent))
        }

        if (treasureHuntsJsonArray != null) {
            apiBundlePaths.addAll(
                parseTreasureHuntBundles(
                    treasureHuntsJsonArray,
                    bundleContent
                )
            )
        }

        // pageBundles holds every page and place that was parsed, changed or not, because
        // parseBundles adds each one before checking the registry.
        if (tagJsonArray != null) {
            mBadgeBundleWriter.writeBundle(pageBundles, tagJsonArray, false)
        }
        if (tagJsonArray != null) {
            addDownloadItemsForBadges(tagJsonArray, bundleContent)
        }

        // Saved after all registerBundle calls, so the new hashes are on disk before cleanup
        // queries isBundleNew.
        mBundleRegistry.save()

        // clean up old bundles
        cleanUpOldBundles(apiBundlePaths)

        // With WordPress configured, images the bundle database still needs are added to the same
        // download queue.
        if (Theme.getInstance().has("modules.wordpress.urls")) {
            // see if we have any images in the DB that need downloading from WP
            var bundledWaypoints = BundleDatabase.getInstance()?.queryImagesToDownload(
                mPageBundleWriter
            )
            if (bundledWaypoints != null) {
                bundleContent.addAll(bundledWaypoints)
            }
        }

        // start downloading the assets
        if (bundleContent.size > 0) {
            // make sure they're unique
            val urlsAlreadyProcessed = HashSet<String?>()
            val uniqueAssets = ArrayList<DownloadableAsset>()
            for (asset in bundleContent) {
                if (urlsAlreadyProcessed.add(asset.getPath())) {
                    uniqueAssets.add(asset)
                }
            }

            mContentDownloader.downloadContent(uniqueAssets)
        } else {
            //if nothing to download, mark as completed
            val appUpdatedHelper = AppUpdatedHelper(context)
            appUpdatedHelper.storeCurrentAppVersion()
            mListener!!.parsingFinished(true, false)
        }
    }

    /**
     * Handles an array that mixes page, place and trail items. Each item's id is its type followed
     * by its JSON id, for example "place" and 12 give "place12", and its change key is the MD5 of
     * its JSON text. Page and place items are always parsed, so the badge writer sees them, but
     * they are written only when changed and eligible; trails are parsed only in that case. A
     * JSONException skips just that item.
     */
    private fun parseBundles(
        pageBundles: ArrayList<PageBundle>, apiBundlePaths: ArrayList<String>,
        registeredBundleIds: ArrayList<String>, bundleContent: ArrayList<DownloadableAsset>,
        dataArr: JSONArray
    ) {
        // position among the supported bundles, used as the trail order
        var order = 0
        for (i in 0 until dataArr.length()) {
            try {
                val bundleDict = dataArr.getJSONObject(i) ?: continue
                val bundleType = bundleDict.getString("type")
                var bundle: LanbeTroBundle? = null
                // Reading the id with get rather than getString accepts both numeric and string
                // ids in the JSON.
                val bundleId = String.format("%s%s", bundleType, bundleDict["id"])
                var pathsDict: Map<PathType, String>? = null
                val dictHash = hashForJSONObject(bundleDict)
                val localBundleContent = ArrayList<DownloadableAsset>()

                // Evaluated once per item; the decisions below and the unchanged-bundle branch all
                // rely on this single answer.
                val bundleChanged = mBundleRegistry.hasBundleChanged(bundleId, dictHash)

                if (bundleType == BUNDLE_PLACE || bundleType == BUNDLE_PAGE) {
                    bundle = parsePagePlaceBundle(bundleDict, localBundleContent)
                    bundle.setBundleId(bundleId)
                    pageBundles.add(bundle as PageBundle)

                    // A changed place or page is still skipped when its date is not newer than the
                    // bundled content; pathsDict then stays null.
                    if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) {
                        val bodyItems =
                            parseBodyItems(
                                bundleDict,
                                localBundleContent
                            ).toMutableList()
                        // The favourites button is appended only to places, and only when the
                        // theme turns favourites on.
                        if (bundleType == BUNDLE_PLACE && Theme.getInstance()
                                .getBoolean("modules.favourites.enabled")
                        ) {
                            bodyItems.add(
                                BundleBodyItem.fromHTML(
                                    WordPressHTML.htmlForFavouritesButton()
                                )
                            )
                        }
                        pathsDict = mPageBundleWriter.writeBundle(
                            bundle, bodyItems, localBundleContent)

                        // queue up the icon to be downloaded
                        if (bundleDict.has("icon")) {
                            val iconUrl = bundleDict.getString("icon")
                            if (iconUrl != null) {
                                localBundleContent.add(
                                    DownloadableAsset(
                                        "badge@2x.png",
                                        iconUrl,
                                        ContentType.Icon
                                    )
                                )
                            }
                        }

                        (bundle as? PageBundle)?.setContentItems(
                            ContentItemCollection.contentItemsFromBodyItems(
                                bodyItems,
                                localBundleContent
                            )
                        )

                        cmsDatabaseUpdater.updateBundle(bundle as PageBundle)
                    }
                } else if (bundleType == BUNDLE_TRAIL) {
                    if (bundleChanged && isBundleEligibleForUpdate(bundleDict)) {
                        bundle = parseTrailBundle(bundleDict, localBundleContent)
                        bundle.setBundleId(bundleId)
                        // order is the position among supported items so far in this array; in
                        // [page, unknown, trail] the trail gets order 1.
                        bundle.setOrder(order)
                        pathsDict = mTrailBundleWriter.writeBundle(bundle as TrailBundle)

                        // queue up the icon to be downloaded
                        localBundleContent.add(
                            DownloadableAsset(
                                "icon@2x.png",
                                bundleDict.getString("icon"),
                                ContentType.Icon
                            )
                        )

                        cmsDatabaseUpdater.updateTrail(bundle as TrailBundle)
                    }
                } else {
                    // Unsupported types are logged and skipped before order++, so they take no
                    // order number and add no path.
                    Log.e(
                        BundleCreator::class.java.getName(),
                        String.format("Bundle type '%s' not supported: %s", bundleType, bundleId)
                    )
                    continue
                }
                order++
                if (!bundleChanged) {
                    if (bundleType == BUNDLE_PLACE || bundleType == BUNDLE_PAGE) {
                        apiBundlePaths.add(mPageBundleWriter.bundlesRootPath + "/" + bundleId)
                    } else if (bundleType == BUNDLE_TRAIL) {
                        apiBundlePaths.add(mTrailBundleWriter.bundlesRootPath + "/" + bundleId)
                    }
                    continue
                }
                // Reached when a changed bundle failed the date check; it is neither registered
                // nor listed among the API paths.
                if (pathsDict == null) {
                    continue
                }

                // The hash is registered only after a successful write, so the next run treats
                // this bundle as unchanged.
                mBundleRegistry.registerBundle(bundleId, dictHash)
                registeredBundleIds.add(bundleId)
                // Paths are resolved against this bundle's own directories before its assets join
                // the shared list.
                updateContent(localBundleContent, pathsDict)
                bundleContent.addAll(localBundleContent)
                apiBundlePaths.add(pathsDict[PathType.Base]!!)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Adds the prefix only when it is missing: ("12", "theme") gives "theme12", while "theme12"
     * stays as it is.
     */
    private fun properBundleId(bundleId: String, prefix: String): String = if (!bundleId.startsWith(prefix)) {
        prefix + bundleId
    } else {
        bundleId
    }

    /**
     * Queues one media library image per tag that has a non-null icon, named badge_ followed by
     * the MediaLibrary name of the tag and .png. An empty path map is passed because media library
     * assets take their path from MediaLibrary.mediaBundle, not from a bundle directory.
     */
    @Throws(JSONException::class)
    private fun addDownloadItemsForBadges(
        tagsArr: JSONArray,
        bundleContent: MutableList<DownloadableAsset>
    ) {
        val localBundleContent: MutableList<DownloadableAsset> = ArrayList()
        for (i in 0 until tagsArr.length()) {
            val tagDict = tagsArr.getJSONObject(i)

            if (tagDict.isNull("icon")) {
                continue
            }
            val tagPinUrl = tagDict.getString("icon")
            val tags = tagDict.getString("tag")
            val badgeName = "badge_" + MediaLibrary.urlStringToName(tags) + ".png"

            val asset =
                DownloadableAsset(
                    badgeName,
                    tagPinUrl,
                    ContentType.Image
                )
            asset.setIsMediaLibraryAsset(true)
            localBundleContent.add(asset)
        }

        updateContent(localBundleContent, HashMap<PathType, String>())

        bundleContent.addAll(localBundleContent)
    }

    /**
     * Returns the local file name that MediaLibrary derives from the pin URL and queues the pin as
     * a media library image. A null URL returns null and queues nothing, so the bundle keeps a
     * null pin name.
     */
    private fun handleMediaLibraryPin(
        trailPinUrl: String?,
        bundleContent: MutableList<DownloadableAsset>
    ): String? {
        if (trailPinUrl == null) {
            return null
        }

        val pinFileName = MediaLibrary.urlStringToName(trailPinUrl)
        val asset = DownloadableAsset(
            pinFileName,
            trailPinUrl,
            ContentType.Image
        )
        asset.setIsMediaLibraryAsset(true)
        bundleContent.add(asset)

        return pinFileName
    }

    /**
     * For each bundle root, lists the installed entries and deletes those that are absent from
     * pathsOfApiBundles, do not end in "_", and are not reported as new by the registry for the id
     * after the last slash. The match is an exact string comparison, so API paths must have the
     * same root/id form that contentsOfPath returns. The link screen and badge writers' roots are
     * not scanned here.
     */
    private fun cleanUpOldBundles(pathsOfApiBundles: List<String>) {
        val db = BundleDatabase.getInstance()

        val bundleRootPaths = listOf<String?>(mPageBundleWriter.bundlesRootPath, mTrailBundleWriter.bundlesRootPath, mTourWriter.bundlesRootPath, mTreasureHuntWriter.bundlesRootPath, mRewardWriter.bundlesRootPath)
        for (bundleRootPath in bundleRootPaths) {
            val installedBundles =
                mFileManager.contentsOfPath(
                    bundleRootPath
                )

            val oldInstalledBundles = installedBundles.filter{ fromInstalledBundle ->
                !pathsOfApiBundles.contains(fromInstalledBundle)
            }

            // A path with nothing after its last slash yields a null id, and the registry is then
            // asked about "".
            val oldInstalledBundlesUnregisteredIds = oldInstalledBundles.filter{path -> // guard against dodgy temp files ending with _
                // also guard against any bundles that aren't registered
                !path.endsWith("_") && !mBundleRegistry.isBundleNew(bundleIdForPath(path) ?: "")
            }

            for (bundleId in oldInstalledBundlesUnregisteredIds) {
                mPageBundleWriter.fileManager.deletePath(bundleId)
                db?.deleteBundle(bundleId)
            }
        }
    }

    /**
     * Returns the last path segment: "root/place12" gives "place12". A path with no slash, or one
     * ending in a slash, gives null.
     */
    private fun bundleIdForPath(path: String): String? {
        var index = path.lastIndexOf("/")
        if (index == -1 || index == path.length - 1) {
            return null
        }
        return path.substring(index + 1)
    }
    /**
     * Resolves only assets whose path is still null, so calling this again on a shared list leaves
     * earlier results untouched. Media library assets take MediaLibrary's image path; Icon and KML
     * assets go under EnBase; Image and TopGalleryImage under Images; Audio and Video under their
     * own entries. For example, an Images path of .../place12/images and a relative path of
     * gallery_0.jpg give .../place12/images/gallery_0.jpg.
     */
    private fun updateContent(
        bundleContent: List<DownloadableAsset>,
        bundlePaths: Map<PathType, String>
    ) {
        val assetsMissingPath = bundleContent.filter { it.getPath() == null }

        for (asset in assetsMissingPath) {
            // handle all the mediaLibraryItems
            val bundle = MediaLibrary.mediaBundle
            // The media library branch applies only while MediaLibrary.mediaBundle exists;
            // otherwise the asset falls through to the branches keyed on content type.
            if (asset.isMediaLibraryAsset && bundle != null) {
                val pathToImage = bundle.getImagePath(asset.getRelativePath())
                asset.setPath(pathToImage.absolutePath)

            } else if (asset.contentType == ContentType.Icon) {
                val pathToAsset = String.format(
                    "%s/%s", bundlePaths[PathType.EnBase],
                    asset.getRelativePath()
                )
                asset.setPath(pathToAsset)
            } else if (asset.contentType == ContentType.Image ||
                asset.contentType == ContentType.TopGalleryImage
            ) {
                val pathToAsset = String.format(
                    "%s/%s", bundlePaths[PathType.Images],
                    asset.getRelativePath()
                )
                asset.setPath(pathToAsset)
            } else if (asset.contentType == ContentType.Audio) {
                val pathToAsset = String.format(
                    "%s/%s", bundlePaths[PathType.Audio],
                    asset.getRelativePath()
                )
                asset.setPath(pathToAsset)
            } else if (asset.contentType == ContentType.Video) {
                val pathToAsset = String.format(
                    "%s/%s", bundlePaths[PathType.Video],
                    asset.getRelativePath()
                )
                asset.setPath(pathToAsset)
            } else if (asset.contentType == ContentType.KML) {
                val pathToAsset = String.format(
                    "%s/%s", bundlePaths[PathType.EnBase],
                    asset.getRelativePath()
                )
                asset.setPath(pathToAsset)
            }

            // Encoded spaces become real spaces in the local path, so a relative path my%20pic.jpg
            // is stored as "my pic.jpg".
            asset.setPath(asset.getPath()!!.replace("%20", " "))
        }
    }

    /**
     * Builds the single link screen bundle with the fixed id linkscreen1. A JSONException part-way
     * through returns what was set so far; for example, a bad feed leaves the title set and no
     * groups parsed.
     */
    private fun parseLinkScreenBundle(bundleDict: JSONObject, bundleContent: MutableList<DownloadableAsset>): LinkScreenBundle {
        val bundle = LinkScreenBundle(null, "linkscreen1", null)
        try {
            bundle.setTitle(bundleDict.getString("title"))

            // parse the feeds
            val feedDictArr = bundleDict.getJSONArray("feeds")
            bundle.feeds = parseLinkScreenFeeds(feedDictArr).toMutableList()

            // parse the group objects
            val groupsArr = bundleDict.getJSONArray("groups")
            bundle.groups = parseLinkScreenGroups(groupsArr, bundleContent).toMutableList()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Every feed must carry id, title, all three feed URLs and an integer limit; one missing key
     * throws and ends parsing of the whole link screen.
     */
    @Throws(JSONException::class)
    private fun parseLinkScreenFeeds(linkScreenFeeds: JSONArray): List<Feed> {
        val feedsArr = (0 until linkScreenFeeds.length()).map { linkScreenFeeds.getJSONObject(it) }
        val feeds = ArrayList<Feed>()

        for (feedDict in feedsArr) {
            val feedId = feedDict.getString("id")
            val title = feedDict.getString("title")
            val rss10 = feedDict.getString("rss1.0")
            val rss09 = feedDict.getString("rss0.9")
            val atom10 = feedDict.getString("atom1.0")
            val limit = feedDict.getInt("limit")

            feeds.add(Feed(feedId, title, rss10, rss09, atom10, limit))
        }

        return feeds
    }

    /**
     * Each group item becomes a HomeScreenItem and a banner download. The file name is banner, the
     * group id, "_", the item index, then the URL's extension: group g1, item 2, .../a.jpg gives
     * bannerg1_2.jpg. A URL with no dot uses the whole URL as its extension.
     */
    @Throws(JSONException::class)
    private fun parseLinkScreenGroups(
        groupsArr: JSONArray,
        bundleContent: MutableList<DownloadableAsset>
    ): List<HomeScreenGroup> {
        val groupsDictArray = (0 until groupsArr.length()).map { groupsArr.getJSONObject(it) }
        val groups = ArrayList<HomeScreenGroup>()

        for (group in groupsDictArray) {
            val title = group.getString("title")
            val groupItemsArr = group.getJSONArray("items")
            val groupId = group.getString("id")
            val linkScreenItems = ArrayList<HomeScreenItem>()
            for (i in 0 until groupItemsArr.length()) {
                val item = groupItemsArr.getJSONObject(i)
                val imageUrl = item.getString("image")
                val description = item.getString("description")
                val url = item.getString("link")

                val extension = imageUrl.substringAfterLast(".")
                val filename = "banner" + groupId + "_" + i + "." + extension

                linkScreenItems.add(
                    HomeScreenItem(
                        filename,
                        description,
                        url
                    )
                )

                bundleContent.add(
                    DownloadableAsset(
                        filename,
                        imageUrl,
                        ContentType.Image
                    )
                )
            }
            groups.add(HomeScreenGroup(title, linkScreenItems.toTypedArray()))
        }

        return groups
    }

    /**
     * Places get type 1 along with tags, trigger radius, coordinates, intro, map flag and media
     * library pin; pages get type 0. Both get theme ids, gallery images and a badge icon. A
     * JSONException returns a partly filled bundle, which parseBundles still adds to pageBundles.
     */
    private fun parsePagePlaceBundle(bundleDict: JSONObject, bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = PageBundle(context, "", "")
        try {
            bundle.setTitle(Localiser.translate(bundleDict.getString("name")))

            if (bundleDict.getString("type") == "place") {
                bundle.setType(1)
                val tags = bundleDict.getJSONArray("tags")

                bundle.setBadgeGroups(toStringArray(tags))
                bundle.setTriggerRadius(bundleDict.getDouble("triggerRadius"))
                bundle.setLatitude(bundleDict.getJSONObject("coords").getDouble("lat"))
                bundle.setLongitude(bundleDict.getJSONObject("coords").getDouble("long"))
                bundle.setDescription(
                    Localiser.translate(
                        bundleDict.getJSONObject("info").getString("intro")
                    )
                )

                // whether this item appears on the default map
                bundle.setIncludeInDefaultMap(
                    if (bundleDict.has("onMap")) bundleDict.getBoolean("onMap") else true
                )
                var placePin: String? = null
                if (bundleDict.has("pin") && !bundleDict.isNull("pin")) {
                    placePin = bundleDict.getString("pin")
                }
                bundle.setMediaLibraryPin(handleMediaLibraryPin(placePin, bundleContent))
            } else {
                bundle.setType(0)
            }

            // map the tours onto theme bundle ids
            val toursArr = if (bundleDict.has("tours")
            ) bundleDict.getJSONArray("tours") else JSONArray()
            // Tour ids become theme bundle ids, for example "5" becomes "theme5", to match the ids
            // given to themes in parseToursThemesBundle.
            bundle.setApplicableContentThemeIds(toStringArray(toursArr).asList().map { bundleId: String? -> properBundleId(
                bundleId!!, "theme")})

            if (bundleDict.has("beaconId") && !bundleDict.isNull("beaconId")) {
                bundle.setBeaconId(bundleDict.getString("beaconId"))
            }

            // images is required here; when it is missing, the JSONException also skips the badge
            // icon below.
            val galleryImagesArr = bundleDict.getJSONArray("images")
            addGalleryImages(galleryImagesArr, bundleContent)

            // add the badge to be downloaded later
            val pinUrl = bundleDict.getString("icon")
            // An empty icon URL queues no badge.
            if (!TextUtils.isEmpty(pinUrl)) {
                bundleContent.add(
                    DownloadableAsset(
                        "badge.png",
                        pinUrl,
                        ContentType.Icon
                    )
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Queues each gallery image as a TopGalleryImage, named by its position rather than by its
     * URL. The caption comes from text, then caption, else it is empty, and the alt text defaults
     * to that caption. Entries with a null url are skipped, but they still use up an index, so
     * file numbers can have gaps.
     */
    @Throws(JSONException::class)
    private fun addGalleryImages(
        galleryImagesArr: JSONArray,
        bundleContent: MutableList<DownloadableAsset>
    ) {
        for (i in 0 until galleryImagesArr.length()) {
            val imageDict = galleryImagesArr.getJSONObject(i)

            if (imageDict.isNull("url")) {
                continue
            }
            val url = Localiser.translate(imageDict.getString("url"))
            var text = ""
            if (imageDict.has("text") && !imageDict.isNull("text")) {
                text = Localiser.translate(imageDict.getString("text"))
            } else if (imageDict.has("caption") && !imageDict.isNull("caption")) {
                text = Localiser.translate(imageDict.getString("caption"))
            }

            // check to see if we have alt text. If not, make the alt text the caption
            var altText = text
            if (imageDict.has("altText") && !imageDict.isNull("altText")) {
                altText = Localiser.translate(imageDict.getString("altText"))
            }

            // some images have the word "_fade" in them at the end of the name but before the extension.
            // We want to keep the extension the same;
            val extension = url.substring(url.lastIndexOf('.') + 1)
            val filename: String

            val urlWithoutExtension = url.removeRange(
                url.lastIndexOf("."), url.length
            )
            // For example, index 3 with .../view_fade.png gives gallery_3_fade.png, and index 0
            // with .../view.jpg gives gallery_0.jpg.
            filename = if (urlWithoutExtension.endsWith("_fade")) {
                String.format("gallery_%d_fade." + "%s", i, extension)
            } else {
                String.format("gallery_%d." + "%s", i, extension)
            }

            val asset =
                DownloadableAsset(
                    filename,
                    url,
                    ContentType.TopGalleryImage
                )
            asset.setCaption(text)
            asset.setAltText(altText)
            bundleContent.add(asset)
        }
    }

    /**
     * Looks up a body array by localisation key, first in the system language data and then in the
     * English data; it returns null when the key is null or found in neither.
     */
    @Throws(JSONException::class)
    private fun localisedBody(localisationKey: String?): JSONArray? {
        if (localisationKey == null) {
            return null
        }

        // if we've got localisation data for the current system language, use that
        if (mSystemLanguageLocalisationData?.has(localisationKey) == true) {
            return mSystemLanguageLocalisationData.getJSONArray(localisationKey)
        }

        // otherwise fall back to the english localisation data
        if (mEnglishLocalisationData?.has(localisationKey) == true) {
            return mEnglishLocalisationData.getJSONArray(localisationKey)
        }

        return null
    }

    /**
     * Finds the body array in one of four places: info.bodyTranslated as a localisation key,
     * info.body, a top-level body array, or a top-level body string used as a key. Each element
     * becomes a BundleBodyItem, and its assets are added to bundleContent. When no array is found,
     * the list is empty; on a JSONException, the items parsed so far are returned.
     */
    private fun parseBodyItems(
        bundleDict: JSONObject,
        bundleContent: MutableList<DownloadableAsset>
    ): List<BundleBodyItem> {
        val thisStop = ArrayList<BundleBodyItem>()
        try {
            var bodyArr: JSONArray? = null

            if (bundleDict.has("info")) {
                if (bundleDict.getJSONObject("info").has("bodyTranslated")) {
                    bodyArr = localisedBody(
                        Localiser.rawIdentifierFrom(
                            bundleDict.getJSONObject(
                                "info"
                            ).getString("bodyTranslated")
                        )
                    )
                } else {
                    bodyArr = bundleDict.getJSONObject("info").getJSONArray("body")
                }
            } else {
                val bundleBody = bundleDict["body"]

                if (bundleBody is JSONArray) {
                    bodyArr = bundleBody
                } else if (bundleBody is String) {
                    bodyArr = localisedBody(Localiser.rawIdentifierFrom(bundleBody))
                }
            }

            if (bodyArr == null) {
                return thisStop
            }

            for (i in 0 until bodyArr.length()) {
                val bodyItemDictionary = bodyArr.getJSONObject(i)

                val bodyItem = BundleBodyItem.fromJson(bodyItemDictionary)

                bundleContent.addAll(bodyItem.assets)

                thisStop.add(bodyItem)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return thisStop
    }

    /**
     * Fills a TrailBundle from the JSON. coords and the info fields intro, time and distance are
     * required, while summary, tags, pins, onMap, tours and waypoints are optional. It queues the
     * KML route, gallery images, the icon and the media library pins. A JSONException stops at
     * that field and returns the partial bundle.
     */
    private fun parseTrailBundle(bundleDict: JSONObject, bundleContent: MutableList<DownloadableAsset>): LanbeTroBundle {
        val bundle = TrailBundle(context, "", "")

        try {
            bundle.setTitle(Localiser.translate(bundleDict.getString("name")))
            bundle.setLatitude(bundleDict.getJSONObject("coords").getDouble("lat"))
            bundle.setLongitude(bundleDict.getJSONObject("coords").getDouble("long"))
            bundle.setDescription(
                Localiser.translate(
                    bundleDict.getJSONObject("info").getString("intro")
                )
            )
            var summary: String? = null
            if (bundleDict.getJSONObject("info").has("summary")) {
                summary = Localiser.translate(
                    bundleDict.getJSONObject("info").getString("summary")
                )
            }
            bundle.setSummary(summary)
            bundle.setTimeTaken(
                Localiser.translate(
                    bundleDict.getJSONObject("info").getString("time")
                )
            )
            bundle.setDistance(
                Localiser.translate(
                    bundleDict.getJSONObject("info").getString("distance")
                )
            )
            // don't include this item in the default map if we pass onMap = false in the API
            bundle.setIncludeInDefaultMap(
                if (bundleDict.has("onMap")) bundleDict.getBoolean(
                    "onMap"
                ) else true
            )
            // Tags are optional for trails; without them the pin name falls back to pin_trail.
            val tagsArr: Array<String?> =
                if (bundleDict.has("tags")) toStringArray(bundleDict.getJSONArray("tags")) else arrayOfNulls(
                    0
                )
            bundle.setBadgeGroups(tagsArr)
            // The pin comes from the first tag: "Family-Friendly Walks" is lowercased, loses
            // spaces, has "-" changed to "_" and apostrophes removed, giving
            // pin_trail_family_friendlywalks.
            bundle.setPin(
                if (bundle.badgeGroups.isNotEmpty()) "pin_trail_" + bundle.badgeGroups[0]
                    .lowercase(Locale.getDefault())
                    .replace(" ", "")
                    .replace("-", "_")
                    .replace("'", "") else "pin_trail"
            )
            val pinUrl =
                if (bundleDict.has("waypointPin") && !bundleDict.isNull("waypointPin")) bundleDict.getString(
                    "waypointPin"
                ) else null
            val waypointPinName = handleMediaLibraryPin(pinUrl, bundleContent)
            bundle.setMediaLibraryWaypointPinName(waypointPinName)

            val startPinUrl =
                if (bundleDict.has("pin") && !bundleDict.isNull("pin")) bundleDict.getString(
                    "pin"
                ) else null
            val startPinName = handleMediaLibraryPin(startPinUrl, bundleContent)
            bundle.setMediaLibraryTrailStartPinName(startPinName)

            // Must run after setBadgeGroups, because the colour is read from the tags.
            assignColorsToTrail(bundle)

            // map the tours onto theme bundle ids
            val toursArr = if (bundleDict.has("tours")
            ) bundleDict.getJSONArray("tours") else JSONArray()
            bundle.setApplicableContentThemeIds(toStringArray(toursArr).asList().map { bundleId: String? -> properBundleId(
                bundleId!!, "theme")})

            val kmlUrl = Localiser.translate(bundleDict.getString("kmlFile"))
            // The route file is always saved as trail.kml and typed KML, so updateContent places
            // it under EnBase.
            bundleContent.add(
                DownloadableAsset(
                    "trail.kml",
                    kmlUrl,
                    ContentType.KML
                )
            )

            val galleryImagesArr = bundleDict.getJSONArray("images")
            addGalleryImages(galleryImagesArr, bundleContent)

            val iconUrl = Localiser.translate(bundleDict.getString("icon"))
            if (!TextUtils.isEmpty(iconUrl)) {
                bundleContent.add(
                    DownloadableAsset(
                        "icon.png", iconUrl,
                        ContentType.Icon
                    )
                )
            }

            // map waypoint indices to place bundle ids
            val placeKeys = bundleDict.getJSONObject("waypointsPlaces").keys()
            // Maps waypoint indices to place bundle ids in the JSON key order:
            // {"0":"12","3":"null"} gives {0: "place12"}. A key that is not numeric throws
            // NumberFormatException, which the JSONException catch does not handle.
            val waypointPlaceMap: LinkedHashMap<Int, String?> = LinkedHashMap()
            while (placeKeys.hasNext()) {
                val key = placeKeys.next()
                val placeId = bundleDict.getJSONObject("waypointsPlaces").getString(key)
                if (placeId == "null") {
                    continue
                }
                waypointPlaceMap[key.toInt()] = "place$placeId"
            }
            bundle.setWaypointPlaceMap(waypointPlaceMap)

            if (bundleDict.has("waypoints")) {
                val waypoints = bundleDict.getJSONArray("waypoints")
                val waypointsList = ArrayList<DefinedWaypoint>()
                for (i in 0 until waypoints.length()) {
                    val waypoint = waypoints.getJSONObject(i)
                    val location = waypoint.getJSONObject("coords")
                    val name = Localiser.translate(waypoint.getString("name"))
                    val description = Localiser.translate(waypoint.getString("summary"))
                    val lat = location.getDouble("lat")
                    val lng = location.getDouble("long")
                    waypointsList.add(DefinedWaypoint(name, description, lat, lng))
                }
                bundle.setDefinedWaypoints(waypointsList)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return bundle
    }

    /**
     * Uses the first tag that starts with _trailcolor_. The substring cut at 12 removes that
     * 12-character prefix, so _trailcolor_ff0000 yields ff0000, which is validated with a "#"
     * prefix; the secondary colour is a contrasting colour derived from the primary.
     */
    private fun assignColorsToTrail(trail: TrailBundle) {
        for (group in trail.badgeGroups) {
            if (group.startsWith("_trailcolor_")) {
                val rawColor = group.substring(12)
                trail.setPrimaryColor(ColorUtils.ensureValidColor(rawColor, "#"))
                trail.setSecondaryColor(ColorUtils.contrastingColor(trail.primaryColor))
                break
            }
        }
    }

    /**
     * Builds a Reward for each eligible entry and queues its icon. The try surrounds the whole
     * loop, so the first JSONException drops that entry and every one after it.
     */
    private fun parseRewardBundle(rewardBundle: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<Reward> {
        val rewards = ArrayList<Reward>()

        try {
            for (i in 0 until rewardBundle.length()) {
                val rewardDict = rewardBundle.getJSONObject(i)
                if (!isBundleEligibleForUpdate(rewardDict)) {
                    continue
                }
                val reward = Reward()
                reward.rewardId = properBundleId(rewardDict.getString("rewardId"), "reward")
                reward.name = Localiser.translate(rewardDict.getString("name"))
                reward.linkedTrailBundleId = (
                    if (rewardDict.isNull("trailId")) null else rewardDict.getString(
                        "trailId"
                    )
                )
                // Named by array index, so the third entry gets 2.png; skipped entries still use
                // up their index.
                reward.image = "$i.png"
                reward.displayCode = Localiser.translate(rewardDict.getString("displayCode"))
                reward.description = Localiser.translate(rewardDict.getString("description"))
                reward.usageString = rewardDict.getString("usage")
                reward.validFromString = if (rewardDict.isNull("validFrom")) null else rewardDict.getString("validFrom")
                reward.validToString = if (rewardDict.isNull("validTo")) null else rewardDict.getString("validTo")
                reward.customAwarder = (
                    if (rewardDict.has("customAwarder")) rewardDict.getBoolean("customAwarder") else false
                )

                // store the reward
                rewards.add(reward)

                val iconUrl = Localiser.translate(rewardDict.getString("icon"))
                bundleContent.add(
                    DownloadableAsset(
                        reward.image,
                        iconUrl,
                        ContentType.Image
                    )
                )
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return rewards
    }

    /**
     * Writes each eligible tour as its own theme bundle and returns the base paths, so cleanup
     * keeps them. After each write, updateContent runs over the whole shared list, but only assets
     * without a path are affected, so the image just queued is placed in this tour's directories.
     * The image is named by index and URL extension, for example 0.jpg.
     */
    private fun parseToursThemesBundle(toursArr: JSONArray, bundleContent: MutableList<DownloadableAsset>): List<String> {
        val apiBundlePaths = ArrayList<String>()

        try {
            for (i in 0 until toursArr.length()) {
                val tourDict = toursArr.getJSONObject(i)
                if (!isBundleEligibleForUpdate(tourDict)) {
                    continue
                }

                val theme = ContentThemeBundle(null, null, null)
                theme.setBundleId(properBundleId(tourDict.getString("id"), "theme"))
                theme.setTitle(Localiser.translate(tourDict.getString("name")))
                theme.description = Localiser.translate(tourDict.getString("description"))
                theme.subtitle = Localiser.translate(tourDict.getString("subTitle"))

                val url = Localiser.translate(tourDict.getString("image"))
                theme.image = "$i." + url.substringAfterLast(".")
                bundleContent.add(
                    DownloadableAsset(
                        theme.image, url,
                        ContentType.Image
                    )
                )

                // write the bundle so we can keep a record of its existence
                val pathsDict = mTourWriter.writeBundle(theme)
                updateContent(bundleContent, pathsDict)
                apiBundlePaths.add(pathsDict[PathType.Base]!!)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return apiBundlePaths
    }

    /**
     * Writes each eligible hunt as its own bundle and returns the base paths. Items get ids by
     * position (item0, item1 and so on) and images named hunt index, "_", item index and
     * extension, so hunt 1, item 0 with a .png URL gives 1_0.png. beaconId is optional. The reward
     * id gains the reward prefix so it matches the ids set in parseRewardBundle.
     */
    private fun parseTreasureHuntBundles(
        treasureHunts: JSONArray,
        bundleContent: MutableList<DownloadableAsset>
    ): List<String> {
        val apiBundlePaths = ArrayList<String>()

        try {
            for (i in 0 until treasureHunts.length()) {
                val huntDict = treasureHunts.getJSONObject(i)
                if (!isBundleEligibleForUpdate(huntDict)) {
                    continue
                }

                val hunt = TreasureHuntBundle(null, null, null)
                hunt.setBundleId(properBundleId(huntDict.getString("id"), "hunt"))
                hunt.setTitle(Localiser.translate(huntDict.getString("name")))
                hunt.instructions = Localiser.translate(huntDict.getString("instructions"))
                hunt.rewardId = properBundleId(huntDict.getString("reward"), "reward")

                val items = ArrayList<TreasureHuntItem>()
                val itemsArr = huntDict.getJSONArray("items")
                for (itemIndex in 0 until itemsArr.length()) {
                    val itemDict = itemsArr.getJSONObject(itemIndex)
                    val id = "item$itemIndex"
                    val name = Localiser.translate(itemDict.getString("name"))
                    val imageUrl = Localiser.translate(itemDict.getString("image"))
                    val filename = "" + i + "_" + itemIndex + "." + imageUrl.substringAfterLast(".")
                    val beaconId = if (itemDict.has("beaconId")) itemDict.getString(
                        "beaconId"
                    ) else null
                    val link = itemDict.getString("link")
                    bundleContent.add(
                        DownloadableAsset(
                            filename,
                            imageUrl,
                            ContentType.Image
                        )
                    )
                    items.add(TreasureHuntItem(id, name, filename, link, beaconId))
                }

                hunt.items = items

                // write the bundle so we can keep a record of its existence
                val pathsDict = mTreasureHuntWriter.writeBundle(hunt)
                updateContent(bundleContent, pathsDict)
                apiBundlePaths.add(pathsDict[PathType.Base]!!)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return apiBundlePaths
    }

    /**
     * The result keeps the input length; any element whose getString throws stays null.
     */
    private fun toStringArray(jsonArray: JSONArray): Array<String?> {
        val strings = arrayOfNulls<String>(jsonArray.length())
        for (i in 0 until jsonArray.length()) {
            try {
                strings[i] = jsonArray.getString(i)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        return strings
    }

    /**
     * Produces the change key that parseBundles compares with the registry: the MD5 of the
     * object's JSON text as lowercase hex, two digits per byte (byte 0x0a gives "0a"), 32
     * characters in all. If the algorithm is unavailable, it returns an empty string.
     */
    private fun hashForJSONObject(bundleDict: JSONObject): String {
        val bundle = bundleDict.toString()
        return try {
            val digest = MessageDigest.getInstance("MD5")
            digest.update(bundle.toByteArray())
            val messageDigest = digest.digest()
            val hexString = StringBuilder()
            for (aMessageDigest in messageDigest) {
                var h = Integer.toHexString(0xFF and aMessageDigest.toInt())
                while (h.length < 2) h = "0$h"
                hexString.append(h)
            }
            hexString.toString()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Download progress is forwarded with no main message, only the progress text.
     */
    override fun progress(message: String) {
        mListener!!.progress(null, message)
    }

    /**
     * Parsing is always reported as successful here; a failed download shows up only as
     * missingAssets.
     */
    override fun downloadsFinished(success: Boolean) {
        mListener!!.parsingFinished(true, !success)
    }

    fun setListener(listener: BundleCreatorListener) {
        mListener = listener
    }

    /**
     * parsingFinished is called once per parse: immediately when nothing needs downloading,
     * otherwise when the downloader finishes.
     */
    interface BundleCreatorListener {
        fun parsingFinished(success: Boolean, missingAssets: Boolean)
        fun progress(messageMain: String?, messageProgress: String?)
    }

    /**
     * These strings are compared with the type field of each CMS item.
     */
    companion object {
        val BUNDLE_PAGE: String = "page"
        val BUNDLE_PLACE: String = "place"
        val BUNDLE_TRAIL: String = "trail"
        val BUNDLE_LINKSCREEN: String = "linkscreen"
        val BUNDLE_REWARD: String = "reward"
    }
}

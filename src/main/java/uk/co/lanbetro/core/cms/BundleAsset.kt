package uk.co.lanbetro.core.cms

/**
 * We need to download a bundle file of some sort.
 * @param url The full url of the asset to download
 * @param path The relative path within the cached path.
 * @param isMediaLibraryAsset Is the file part of the media library and not the bundle?
 * @param isOptional Is the file optional?
 * @param premiumBundleIds The unique ids of the bundles, if premium content, that need to be owned to download.
 */
data class BundleAsset(val url: String, val path: String, val isMediaLibraryAsset: Boolean, val isOptional: Boolean, val premiumBundleIds: List<String>)

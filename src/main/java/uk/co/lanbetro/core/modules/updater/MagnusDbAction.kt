/*
 * Lists four resource actions, each carrying a fixed string value.
 */
package uk.co.lanbetro.core.modules.updater

enum class MagnusDbAction(val action: String) {
	DOWNLOAD("download"),
	DOWNLOAD_THEN_CROP_TO_ICON("downloadThenCropToIcon"),
	DELETE("delete"),
	NONE("none")
}

package uk.co.lanbetro.core.modules.mapping

import android.content.Context

/**
 * A listener for the map toolbar events.
 */
interface MapToolbarListener {
	/**
	 * Handle custom action.
	 *
	 * @param actionName The name of the action
	 */
	fun handleCustomAction(actionName: String)

	/**
	 * Mapstyle changed.
	 *
	 * @param style The new map style
	 * @param callerContext The context of the caller
	 */
	fun mapStyleChanged(style: MapLayerStyle, callerContext: Context?)

	/**
	 * Toolbar show filter.
	 *
	 */
	fun toolbarShowFilter()

	/**
	 * Reset map zoom.
	 *
	 */
	fun resetMapZoom()

	/**
	 * Set auto centering.
	 *
	 * @param enabled True if auto centering is on
	 */
	fun setAutoCentering(enabled: Boolean)

	/**
	 * Request auto centering disabled.
	 *
	 */
	fun requestAutoCenteringDisabled()

	/**
	 * Set auto rotation.
	 *
	 * @param enabled True if auto rotation is on
	 */
	fun setAutoRotation(enabled: Boolean)

	/**
	 * Is auto centering enabled.
	 *
	 * @return True if auto centering is enabled
	 */
	fun isAutoCenteringEnabled(): Boolean

	/**
	 * Is auto rotation enabled.
	 *
	 * @return True if auto rotation is enabled
	 */
	fun isAutoRotationEnabled(): Boolean

	/**
	 * Is auto centering unavailable.
	 *
	 * @return True if auto centering is unavailable
	 */
	fun isAutoCenteringUnavailable(): Boolean

	/**
	 * Current map style.
	 *
	 * @return The current map style
	 */
	fun currentMapStyle(): MapLayerStyle
}

/*
 * Manages one offline tile overlay on a GoogleMap, backed by a tile file whose name comes from the
 * theme and which lives in the app's storage directory. showTiles does one of three things: it
 * shows the existing overlay again, adds a layer straight from a file already on disk, or copies
 * the bundled asset on a single background thread and adds the layer on the main thread once the
 * copy ends. tilesLoading and tilesWanted link those paths, so repeated shows start no second copy
 * and a hide during the copy stops the layer being added. tilesRemoved must be called when the map
 * drops the overlay, so that the next show builds a fresh layer.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cocoahero.android.gmaps.addons.mapbox.MapBoxOfflineTileProvider
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.TileOverlay
import com.google.android.gms.maps.model.TileOverlayOptions
import com.google.android.gms.maps.model.TileProvider
import java.io.File
import java.util.concurrent.Executors
import uk.co.lanbetro.core.storage.StorageManager
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.AssetReader

class OfflineTiles {

    private val theme = Theme.getInstance()
    private val executor = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())

    private var offlineTilesVisible = false
    private var offlineTileOverlay: TileOverlay? = null
    private var offlineProvider: MapBoxOfflineTileProvider? = null
    private var tilesLoading = false
    private var tilesWanted = false

    fun showTiles(context: Context?, map: GoogleMap) {
        context ?: return

        val offlineTilesName = theme.getString("modules.map.offline_tiles")

        val offlineFile = File(StorageManager.getDir(context), offlineTilesName)

        if (offlineTileOverlay == null) {
            // A copy is already running, so this only records that the layer is still wanted when
            // the copy finishes.
            if (tilesLoading) {
                tilesWanted = true
            } else if (!offlineFile.exists()) {
                tilesLoading = true
                tilesWanted = true
                // Copy the bundled tiles off the main thread, then add the layer on it
                executor.execute {
                    AssetReader.copyAssetToFile(context, offlineTilesName, offlineFile)
                    // The layer is added on the main thread because GoogleMap calls must run
                    // there, and tilesWanted is checked again because hideTiles may have run while
                    // the copy was in progress.
                    handler.post {
                        tilesLoading = false
                        if (tilesWanted) {
                            addTilesLayer(context, offlineFile, map)
                        }
                    }
                }
            } else {
                addTilesLayer(context, offlineFile, map)
            }
        } else {
            offlineTileOverlay?.isVisible = true
            offlineTilesVisible = true
        }
    }

    fun hideTiles() {
        // Clearing tilesWanted also cancels a pending add from a copy that is still running.
        tilesWanted = false
        offlineTileOverlay?.isVisible = false
        offlineTilesVisible = false
    }

    private fun addTilesLayer(context: Context, offlineFile: File, googleMap: GoogleMap) {
        try {
            val tileOverlay = TileOverlayOptions()
            // offlineProvider keeps the unwrapped MapBox provider, so it can be closed later even
            // though the map only sees the CanvasTileProvider wrapper.
            var provider: TileProvider = MapBoxOfflineTileProvider(context, offlineFile).also { offlineProvider = it }
            provider = CanvasTileProvider(provider)
            tileOverlay.tileProvider(provider)

            tileOverlay.zIndex(0f)
            offlineTileOverlay = googleMap.addTileOverlay(tileOverlay)

            offlineTilesVisible = true
        } catch (e: Exception) {
            // On failure the provider is closed and offlineTileOverlay stays null, so a later
            // showTiles tries to build the layer again.
            offlineProvider?.close()
            offlineProvider = null
        }
    }

    val isVisible: Boolean
        get() = offlineTilesVisible

    /**
     * Dropping the overlay reference makes the next showTiles add a new layer instead of toggling
     * a stale one, and the file-backed provider is closed here.
     */
    fun tilesRemoved() {
        offlineTileOverlay = null
        offlineProvider?.close()
        offlineProvider = null
    }
}

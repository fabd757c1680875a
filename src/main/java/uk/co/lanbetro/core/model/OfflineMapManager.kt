/*
 * Reads the bundled offline_maps.json asset into OfflineMap entries and picks the first map in
 * list order whose bounds hold every given coordinate.
 */
package uk.co.lanbetro.core.model

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import uk.co.lanbetro.core.utils.AssetReader

class OfflineMapManager(context: Context) {
    var maps = emptyList<OfflineMap>()

    init {
        val mapNamesString = AssetReader.readFileAsString(context, "offline_maps.json")
        // If the asset is missing, maps stays empty and nameOfBestOfflineMap returns null.
        if (mapNamesString != null) {
            val gson = Gson()
            val offlineMap: OfflineMapJson =
                gson.fromJson(mapNamesString, OfflineMapJson::class.java)
            maps = offlineMap.maps

            // Calculate only once
            for (m in maps) {
                // Gson fills the fields without calling updateBounds, so bounds must be computed
                // here or boundsContains would reject every point.
                m.updateBounds()
            }
        }
    }

    fun nameOfBestOfflineMap(coordinates: List<LatLng>) : String? {
        // Iterate through and find a map that fits all the coords
        for (i in maps.indices) {
            val map = maps[i]
            val coordinatesInMap = ArrayList<LatLng>()
            for (j in coordinates.indices) {
                val coordinate = coordinates[j]
                if (map.boundsContains(coordinate)) {
                    coordinatesInMap.add(coordinate)
                }
            }
            // An empty coordinate list matches the first map.
            if (coordinatesInMap.size == coordinates.size) {
                // This map includes all the coordinates, we can use this
                return map.mapName
            }
        }
        return null
    }

    fun filenameForMap(named: String): String {
        // For example, "city" becomes "city.mbtiles".
        return named + ".mbtiles"
    }
}

/*
 * Callbacks for the map screen: selecting a waypoint or place from the map list, and the map or
 * list being shown.
 */
package uk.co.lanbetro.core.modules.mapping

import uk.co.lanbetro.core.model.DefinedWaypoint
import uk.co.lanbetro.core.model.PageBundle

interface MapControllerListener {
    fun onMapListDidSelectWaypoint(waypoint: DefinedWaypoint)

    fun onMapListDidSelectPlace(place: PageBundle)

    fun onMapShow()

    fun onListShown()

}

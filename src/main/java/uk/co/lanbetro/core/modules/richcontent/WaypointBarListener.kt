/*
 * Callback through which WaypointBar reports the place loaded for a newly chosen waypoint.
 */
package uk.co.lanbetro.core.modules.richcontent

import uk.co.lanbetro.core.model.PageBundle

interface WaypointBarListener {
    fun waypointUpdated(place: PageBundle?)
}

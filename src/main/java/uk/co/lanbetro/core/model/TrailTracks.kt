package uk.co.lanbetro.core.model

import java.io.File
import java.io.FileInputStream
import org.alternativevision.gpx.GPXParser
import org.alternativevision.gpx.beans.Waypoint
import uk.co.lanbetro.core.cms.KmlParser

class TrailTracks(private val trail: TrailBundle) {

    // MARK: - Public properties

    private var fileWaypoints: List<Waypoint> = listOf()
    val waypoints: List<Waypoint> get() {
        if (!hasReadTracks) { readTracks() }
        return fileWaypoints
    }

    /**
     * The first read of any track property triggers readTracks.
     */
    val trackCount: Int get() {
        if (!hasReadTracks) { readTracks() }
        return this.tracks.size
    }

    val allTracks: List<List<Waypoint>> get() {
        if (!hasReadTracks) { readTracks() }
        return tracks
    }


    // MARK: - Private stored properties

    private var hasReadTracks = false

    private var tracks: List<List<Waypoint>> = listOf()


    /*
        Returns the trail track with the requested index
        If this track doesn't exist or there are no tracks, we return an empty list.
    */
    fun track(index: Int): List<Waypoint> {
        if (!hasReadTracks) { readTracks() }
        // An index at or past the end gives an empty list rather than throwing.
        return if (index < tracks.size) tracks[index] else listOf()
    }


    /*
        Returns a color to use when drawing a track. This is read from the trail bundle.
        If there is no colour for this track, we return the primary colour of the trail.
    */
    fun color(index: Int): String {
        // Falls back to primaryColor when trackColors is null or has fewer entries than index + 1.
        return trail.trackColors?.takeIf { index < it.size }?.get(index) ?: trail.primaryColor
    }


    fun allTrackPoints(): List<Waypoint> {
        if (!hasReadTracks) { readTracks() }

        // Points are concatenated in track order, so the last point of one track is followed by
        // the first point of the next.
        val waypoints = mutableListOf<Waypoint>()
        for (t in tracks) {
            waypoints.addAll(t)
        }

        return waypoints
    }


    // MARK: - Private helper functions

    private fun readTracks() {
        // A trail.gpx file takes priority over KML files.
        if (tryReadGpx()) {
            hasReadTracks = true
            return
        }

        // With kmlCount 2 the files tried are trail.kml, trail-0.kml and trail-1.kml, in that
        // order.
        val trackFiles = mutableListOf("trail.kml")
        for (i in 0 until trail.kmlCount) {
            trackFiles.add("trail-" + i + ".kml")
        }

        val kmlTracks = mutableListOf<List<Waypoint>>()

        for (trackFile in trackFiles) {
            val sdFile = File(trail.pathToBundleContent, trackFile)
            val internalFile = File(trail.localizedPathToBundle, trackFile)

            // The content folder's copy is read in preference to the localised one.
            val kmlFile = if (sdFile.exists()) sdFile else internalFile
            if (kmlFile.exists()) {
                val kml = KmlParser()
                kml.readFile(kmlFile)
                kmlTracks.add(kml.trackpoints)
                // Each parsed file replaces fileWaypoints, so the last KML file read supplies
                // them.
                fileWaypoints = kml.waypoints
            }
        }

        tracks = kmlTracks
        // Tracks are read once per instance; later file changes are not picked up.
        hasReadTracks = true
    }

    private fun tryReadGpx(): Boolean {
        val gpxFile = File(trail.localizedPathToBundle, "trail.gpx")
        // Once trail.gpx exists and parses this reports success, so KML files are not
        // read.
        if (!gpxFile.exists()) { return false }

        val gpxParser = GPXParser()
        var inputStream: FileInputStream? = null

        try {
            inputStream = FileInputStream(gpxFile)
            val parsed = gpxParser.parseGPX(inputStream)

            if (parsed.tracks != null && parsed.tracks.size > 0) {
                for (gpxTrack in parsed.tracks) {
                    // Only the first GPX track is kept.
                    tracks = mutableListOf(gpxTrack.trackPoints)
                    break
                }
            }

            if (parsed.routes != null && parsed.routes.size > 0) {
                for (gpxRoute in parsed.routes) {
                    // Only the first route's points become fileWaypoints.
                    fileWaypoints = gpxRoute.routePoints
                    break
                }
            }
        } catch (e: Exception) {
            inputStream?.close()
            return false
        } finally {
            inputStream?.close()
        }

        return true
    }
}

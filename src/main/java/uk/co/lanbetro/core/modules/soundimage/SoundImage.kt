/*
 * Models a sound image read from JSON with Gson and tests touches against its hotspots. A touch is
 * first turned into image coordinates by one of the two mapping methods. hotspot then runs the
 * check that matches each hotspot's type and returns the match with the smallest area.
 */
package uk.co.lanbetro.core.modules.soundimage

import android.app.Activity
import android.graphics.Matrix
import android.graphics.Rect
import android.util.DisplayMetrics
import android.widget.ImageView
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.sqrt

data class SoundImage(
    @SerializedName("instructions_overlay_image")
    val instructionsOverlayImage: String?,
    val image: String,
    val hotspots: List<Hotspot>,
    val page: String?,
    val title: String?
) {
    companion object {
        /**
         * Turns the JSONObject back into a string for Gson to parse; malformed JSON yields null
         * rather than an exception.
         */
        fun fromJSONObject(jsonObject: JSONObject) : SoundImage? {
            val gson = Gson()
            val type = object : TypeToken<SoundImage>() {}.type
            return try {
                gson.fromJson(jsonObject.toString(), type)
            } catch (e: JsonSyntaxException) {
                null
            }
        }
    }

    /**
     * Hotspots whose type is none of the three constants never match, and the result is null when
     * nothing matches.
     */
    fun hotspot(x: Float, y: Float) : Hotspot? {
        val matchingHotspots = mutableListOf<Hotspot>()
        for (hotspot in hotspots) {
            when {
                hotspot.type == Hotspot.RECT_TYPE && rectHotspot(hotspot, x, y) -> matchingHotspots.add(hotspot)
                hotspot.type == Hotspot.OVAL_TYPE && ovalHotspot(hotspot, x, y) -> matchingHotspots.add(hotspot)
                hotspot.type == Hotspot.SECTOR_TYPE && sectorHotspot(hotspot, x, y) -> matchingHotspots.add(hotspot)
            }
        }
        return smallestHotspot(matchingHotspots)
    }
    /*
     Map a point on the screen (in density independent pixels - sp) to a position on
     the original image (in density independent pixels - sp).
     */
    fun mapTouchToImageCoordinate(
        activity: Activity,
        imageView: ImageView,
        x: Float,
        y: Float
    ): Pair<Float, Float> {

        val displayMetrics = DisplayMetrics()
        activity.windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        // Example: with density 2.0, a touch that the inverse matrix maps to (200, 100) is
        // returned as (100, 50).
        val displayDensity = displayMetrics.density

        // A new Matrix is the identity, so if imageMatrix can't be inverted the points pass
        // through unchanged.
        val matrix = Matrix()

        val imageMatrix = imageView.imageMatrix

        // get the inverse matrix
        imageMatrix.invert(matrix)

        val points =  floatArrayOf(x, y)
        // pass in the screen points in the ImageView
        matrix.mapPoints(points)

        // now the returned matrix points are in the space of the ImageView's content;
        // map them to density independent pixels
        return Pair(
            points[0] / displayDensity,
            points[1] / displayDensity
        )
    }

    /*
    Map a point on the screen (in pixels) to a position on the original image (in pixels).
     */
    fun mapTouchToImageCoordinateV2(
        imageView: ImageView,
        x: Float,
        y: Float
    ): Pair<Float, Float> {
        val viewWidth = imageView.width
        val viewHeight = imageView.height

        val image = imageView.drawable
        val intrinsicWidth = image.intrinsicWidth
        val intrinsicHeight = image.intrinsicHeight

        // Each axis is scaled on its own, as for a drawable stretched to fill the view. A 1000x500
        // view over a 500x500 drawable gives scales 2 and 1, so a touch at (400, 300) maps to
        // (200, 300). toFloat stops the division from being an integer one.
        val scaleX = viewWidth / intrinsicWidth.toFloat()
        val scaleY = viewHeight / intrinsicHeight.toFloat()

        return Pair(
            x / scaleX,
            y / scaleY
        )
    }

    /**
     * Coordinates are truncated to Int, and Rect.contains includes the left and top edges but not
     * the right and bottom. With x=10.7 and w=5, left is 10 and right is 15, so a touch at x=15.2
     * misses.
     */
    private fun rectHotspot(hotspot: Hotspot, x: Float, y: Float) : Boolean {
        return Rect(
            hotspot.x.toInt(),
            hotspot.y.toInt(),
            (hotspot.x + hotspot.w).toInt(),
            (hotspot.y + hotspot.h).toInt()
        ).contains(x.toInt(), y.toInt())
    }

    /**
     * Tests the ellipse that fits the bounding box. With x=0, y=0, w=20, h=10 the centre is (10,
     * 5), a=10 and b=5; a touch at (18, 5) gives 64/100 = 0.64 <= 1, a hit. A zero or negative
     * width or height never hits, which also avoids dividing by zero.
     */
    private fun ovalHotspot(hotspot: Hotspot, x: Float, y: Float) : Boolean {
        val xc = hotspot.x.toFloat() + hotspot.w.toFloat() / 2f
        val yc = hotspot.y.toFloat() + hotspot.h.toFloat() / 2f
        val a = hotspot.w.toFloat() / 2f
        val b = hotspot.h.toFloat() / 2f
        return if (a > 0 && b > 0) ((x - xc) * (x - xc)) / (a * a) + ((y - yc) * (y - yc)) / (b * b) <= 1 else false
    }

    /**
     * Treats x, y as the centre and r as the radius, and a null r never hits. The bearing b runs
     * clockwise from straight up on screen, where y grows downward: up is 0, right 90, down 180
     * and left 270. A hit needs distance strictly under r and b strictly between w and w + h, so
     * w=45, h=90 accepts bearings over 45 and under 135.
     */
    private fun sectorHotspot(hotspot: Hotspot, x: Float, y: Float): Boolean {
        hotspot.r?.also { r ->
            val dx = hotspot.x - x
            val dy = hotspot.y - y

            val distance = sqrt((dx * dx) + (dy * dy))
            // dx and dy point from the touch to the centre, so atan2 gives that direction in
            // degrees from -180 to 180. The shifts below turn it into the bearing of the touch as
            // seen from the centre.
            val angle = (atan2(dy, dx) * 180) / PI
            val a = if (0.0 <= angle && angle <= 180.0) {
                angle - 90
            } else {
                angle + 270
            }
            val b = if (a < 0) a + 360 else a
            return distance < r && b > hotspot.w && b < (hotspot.w + hotspot.h)
        }
        return false
    }

    /**
     * Uses w * h as the area for every type. The strict comparison keeps the earlier hotspot on a
     * tie, and an empty list gives null.
     */
    private fun smallestHotspot(hotspots: List<Hotspot>) : Hotspot? {
        var smallestHotspot: Hotspot? = null
        var smallestArea: Double = Double.MAX_VALUE
        for (hotspot in hotspots) {
            val area = hotspot.w * hotspot.h
            if (area < smallestArea) {
                // The stored area keeps its fraction, so after an area of 10.9 is stored, a later
                // 10.5 replaces it.
                smallestArea = area.toDouble()
                smallestHotspot = hotspot
            }
        }
        return smallestHotspot
    }
}

package uk.co.lanbetro.core.modules.mapping

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.google.android.gms.maps.model.Tile
import com.google.android.gms.maps.model.TileProvider
import java.io.ByteArrayOutputStream

/**
 * Serves each tile at twice the size, drawn from the four tiles of the next zoom level of the
 * wrapped provider, so the map shows more detail on high-density screens. Where the next level
 * has none of the four, as past the deepest level, the wrapped provider's own tile is served.
 */
class CanvasTileProvider(private val tileProvider: TileProvider) : TileProvider {

    companion object {
        private const val TILE_SIZE = 512
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    override fun getTile(x: Int, y: Int, zoom: Int): Tile? {
        val bitmap = Bitmap.createBitmap(TILE_SIZE, TILE_SIZE, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val half = TILE_SIZE / 2
        var drawn = false
        for (dx in 0..1) {
            for (dy in 0..1) {
                val quarter = decode(tileProvider.getTile(x * 2 + dx, y * 2 + dy, zoom + 1)) ?: continue
                canvas.drawBitmap(quarter, null, Rect(dx * half, dy * half, (dx + 1) * half, (dy + 1) * half), paint)
                quarter.recycle()
                drawn = true
            }
        }
        if (!drawn) {
            bitmap.recycle()
            return tileProvider.getTile(x, y, zoom)
        }
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        bitmap.recycle()
        return Tile(TILE_SIZE, TILE_SIZE, out.toByteArray())
    }

    /**
     * Null for a missing tile (NO_TILE has no data) or data that is not an image.
     */
    private fun decode(tile: Tile?): Bitmap? {
        val data = tile?.data ?: return null
        return BitmapFactory.decodeByteArray(data, 0, data.size)
    }
}

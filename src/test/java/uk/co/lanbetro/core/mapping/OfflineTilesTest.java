/*
 * Builds an MBTiles file in app storage with four single-colour tiles at zoom 1 and points the
 * theme's offline map type at it. It then opens the map screen and asks the offline overlay's
 * provider for the single zoom-0 tile. Zoom 0 has no rows of its own, so the test expects a
 * 512-pixel tile assembled from the four zoom-1 tiles. It checks one pixel in each quadrant to
 * show each tile landed in its place once the bottom-up row order is flipped.
 */
package uk.co.lanbetro.core.mapping;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.FreshInstall;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.modules.mapping.OnlineMapActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.storage.StorageManager;

/**
 * Offline map style: an MBTiles file (made here) is shown through MapBoxOfflineTileProvider
 * and CanvasTileProvider. Needs real pixels (native graphics), and no served content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OfflineTilesTest {

    @Test
    public void offlineTilesAreDrawnAtDoubleSizeFromTheNextZoomLevel() throws Exception {
        // offline_tiles is listed first in the map types, which the map-type assertion below
        // depends on.
        FreshInstall.setTheme("modules.map.map_types", new JSONArray().put("offline_tiles").put("normal"));
        FreshInstall.setTheme("modules.map.offline_tiles", "town.mbtiles");
        // zoom 1 holds four tiles (rows counted from the bottom, as MBTiles do); zoom 2 none
        File file = new File(StorageManager.INSTANCE.getDir(AppDriver.app()), "town.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        // Each entry is column, row, colour. Rows count from the bottom, so row 1 is the top: red
        // is top-left, green top-right, blue bottom-left and yellow bottom-right.
        int[][] tiles = {{0, 1, Color.RED}, {1, 1, Color.GREEN}, {0, 0, Color.BLUE}, {1, 0, Color.YELLOW}};
        for (int[] tile : tiles) {
            ContentValues row = new ContentValues();
            row.put("zoom_level", 1);
            row.put("tile_column", tile[0]);
            row.put("tile_row", tile[1]);
            row.put("tile_data", png(tile[2]));
            db.insert("tiles", null, row);
        }
        db.close();

        // the map screen as the trails list's map button opens it
        Activity screen = AppDriver.launch(new Intent(AppDriver.app(), OnlineMapActivity.class));
        GoogleMap map = Screens.map(Screens.screen(screen, OnlineMapFragment.class), R.id.mapview);
        // With offline tiles listed first, the Google base map is expected to be off, so only the
        // overlay is drawn.
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileProvider offline = map.getTileOverlays().get(0).getTileProvider();

        Tile world = offline.getTile(0, 0, 0);
        assertEquals(512, world.width);
        Bitmap image = BitmapFactory.decodeByteArray(world.data, 0, world.data.length);
        // Pixel (128,128) is the centre of the top-left 256-pixel quadrant, so it must be red.
        // (384,128) is top-right and green, and so on, with each zoom-1 tile filling one quadrant.
        assertEquals(Color.RED, image.getPixel(128, 128));
        assertEquals(Color.GREEN, image.getPixel(384, 128));
        assertEquals(Color.BLUE, image.getPixel(128, 384));
        assertEquals(Color.YELLOW, image.getPixel(384, 384));
    }

    /**
     * Makes a 256-pixel square PNG of one solid colour. PNG is lossless, so the colour read back
     * from the assembled tile can be compared exactly.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

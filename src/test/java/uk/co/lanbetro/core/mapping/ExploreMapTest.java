package uk.co.lanbetro.core.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import uk.co.lanbetro.core.AppDriver;
import uk.co.lanbetro.core.R;
import uk.co.lanbetro.core.activities.base.MainActivity;
import uk.co.lanbetro.core.modules.mapping.OnlineMapFragment;
import uk.co.lanbetro.core.storage.StorageManager;

/** Job 13: the drawer's Map shows the places as pins; its toolbar filters them and switches map styles and offline tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreMapTest {

    @Test
    public void mapShowsThePlacesAndTheToolbarSwitchesToSatellite() throws Exception {
        MainActivity main = Screens.main();
        Fragment screen = Screens.drawer(main, "Map");
        assertTrue(screen instanceof OnlineMapFragment);
        GoogleMap map = Screens.map(screen, R.id.mapview);
        assertTrue(pins(map).containsAll(Set.of("Market Cross", "Old Mill", "Heron Pool", "Castle Keep", "Info Point")));
        assertEquals("Map", main.getSupportActionBar().getTitle().toString());

        screen.getView().findViewById(R.id.btn_toolbar_2).performClick();
        ViewGroup styles = screen.getView().findViewById(R.id.lyt_configurator_options);
        assertEquals(2, styles.getChildCount());
        styles.getChildAt(1).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
    }

    @Test
    public void filterKeepsOnlyThePlacesOfTheChosenTags() throws Exception {
        MainActivity main = Screens.main();
        Fragment screen = Screens.drawer(main, "Map");
        GoogleMap map = Screens.map(screen, R.id.mapview);

        screen.getView().findViewById(R.id.btn_toolbar_5).performClick();
        AppDriver.waitUntil("the filter to show", () -> true);
        AlertDialog dialog = (AlertDialog) AppDriver.showingDialog();
        ListView tags = dialog.getListView();
        // a tap on each ticked tag but Nature unticks it
        for (int i = 0; i < tags.getCount(); i++)
            if (tags.isItemChecked(i) != "Nature".equals(tags.getItemAtPosition(i))) tags.performItemClick(null, i, i);
        AppDriver.confirmDialog();

        assertEquals(Set.of("Old Mill", "Heron Pool", "Info Point"), pins(map));
    }

    @Test
    public void offlineTilesAreDrawnAtDoubleSizeFromTheNextZoomLevel() throws Exception {
        MainActivity main = Screens.main();
        Screens.configure("modules.map.map_types", new JSONArray().put("offline_tiles").put("normal"));
        Screens.configure("modules.map.offline_tiles", "town.mbtiles");
        // zoom 1 holds four tiles (rows counted from the bottom, as MBTiles do); zoom 2 none
        File file = new File(StorageManager.INSTANCE.getDir(main), "town.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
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

        GoogleMap map = Screens.map(Screens.drawer(main, "Map"), R.id.mapview);
        assertEquals(GoogleMap.MAP_TYPE_NONE, map.getMapType());
        TileProvider tiles1 = map.getTileOverlays().get(0).getTileProvider();

        Tile world = tiles1.getTile(0, 0, 0);
        assertEquals(512, world.width);
        Bitmap image = BitmapFactory.decodeByteArray(world.data, 0, world.data.length);
        assertEquals(Color.RED, image.getPixel(128, 128));
        assertEquals(Color.GREEN, image.getPixel(384, 128));
        assertEquals(Color.BLUE, image.getPixel(128, 384));
        assertEquals(Color.YELLOW, image.getPixel(384, 384));
        // past the deepest level the file's own tile is served; where it has none, no tile
        Tile deepest = tiles1.getTile(1, 0, 1);
        assertEquals(256, deepest.width);
        assertEquals(Color.GREEN, BitmapFactory.decodeByteArray(deepest.data, 0, deepest.data.length).getPixel(10, 10));
        assertSame(TileProvider.NO_TILE, tiles1.getTile(3, 3, 2));
    }

    private static Set<String> pins(GoogleMap map) {
        Set<String> titles = new TreeSet<>();
        for (Marker marker : map.getMarkers()) titles.add(marker.getTitle());
        return titles;
    }

    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}

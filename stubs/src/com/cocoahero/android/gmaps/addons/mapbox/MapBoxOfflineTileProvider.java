// Stand-in for the unserved cocoahero gmaps add-ons library: only the members this app calls.
package com.cocoahero.android.gmaps.addons.mapbox;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/** Serves 256-pixel tiles from an MBTiles file (SQLite, TMS rows), opened read-only. */
public class MapBoxOfflineTileProvider implements TileProvider {

    private static final int TILE_SIZE = 256;

    private final SQLiteDatabase mDatabase;

    public MapBoxOfflineTileProvider(Context context, File file) {
        mDatabase = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        if (!mDatabase.isOpen()) {
            return NO_TILE;
        }
        // MBTiles count rows from the bottom; the map counts them from the top.
        long row = (1L << zoom) - 1 - y;
        String[] args = {String.valueOf(zoom), String.valueOf(x), String.valueOf(row)};
        try (Cursor cursor = mDatabase.rawQuery(
                "SELECT tile_data FROM tiles WHERE zoom_level = CAST(? AS INTEGER)"
                        + " AND tile_column = CAST(? AS INTEGER) AND tile_row = CAST(? AS INTEGER)", args)) {
            if (cursor.moveToFirst()) {
                return new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0));
            }
        }
        return NO_TILE;
    }

    public void close() {
        mDatabase.close();
    }
}

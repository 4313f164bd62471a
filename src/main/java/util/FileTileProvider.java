package util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Map tiles from an MBTiles file: an SQLite database whose table "tiles" holds each tile's image
 * by zoom level, column and row, the rows counted from the south (TMS).
 */
public class FileTileProvider implements TileProvider {

    private final File file;
    private final int width;
    private final int height;

    public FileTileProvider(File file, int width, int height) {
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        int row = (1 << zoom) - 1 - y;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                     new String[]{String.valueOf(zoom), String.valueOf(x), String.valueOf(row)})) {
            if (cursor.moveToFirst()) {
                return new Tile(width, height, cursor.getBlob(0));
            }
        }
        return NO_TILE;
    }
}

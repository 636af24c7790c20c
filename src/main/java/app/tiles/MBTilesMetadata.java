/*
 * Wraps an open SQLite database and looks up single entries of its metadata table by name.
 */
package app.tiles;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

// Reads values from the MBTiles metadata table.
public final class MBTilesMetadata {
    public final SQLiteDatabase database;

    public MBTilesMetadata(SQLiteDatabase database) {
        this.database = database;
    }

    public final String readMetadataValue(String name) {
        String ret = null;

        // A parameterized name selects the rows, and only the first row's value is read.
        Cursor c = database.query("metadata", new String[] {"value"}, "name = ?", new String[] { name }, null, null, null);

        try {
            // With no matching row, getString throws on the empty cursor; the exception is
            // swallowed and null is returned. The cursor is closed either way.
            c.moveToFirst();
            ret = c.getString(0);
        } catch (Exception e) {
        } finally {
            c.close();
        }

        return ret;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("MBTiles ");

        sb.append("[mDatabase=").append(database.getPath()).append("]");
        return sb.toString();
    }
}

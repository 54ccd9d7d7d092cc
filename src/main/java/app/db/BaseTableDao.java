package app.db;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Base of the table helpers: keeps the database and reads typed columns by name. A column the
 * cursor lacks throws IllegalArgumentException; a NULL value reads as null, 0 or 0.0.
 */
public abstract class BaseTableDao {
    protected SQLiteDatabase db;

    public BaseTableDao(SQLiteDatabase db) {
        this.db = db;
    }

    protected int getInt(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    protected long getLong(Cursor c, String column) {
        return c.getLong(c.getColumnIndexOrThrow(column));
    }

    protected double getDouble(Cursor c, String column) {
        return c.getDouble(c.getColumnIndexOrThrow(column));
    }

    protected String getString(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}

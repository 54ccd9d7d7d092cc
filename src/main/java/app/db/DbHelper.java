package app.db;

import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

/**
 * Queries on the plugin database. The session table is created on first use.
 */
public class DbHelper {
    private static final String TABLE_SESSION = "t_session";

    private static SQLiteDatabase database = null;

    private final SQLiteDatabase db;

    public DbHelper(SQLiteDatabase db) {
        this.db = db;
        db.execSQL("create table if not exists " + TABLE_SESSION + "(id integer primary key, start_time long)");
    }

    /**
     * Keeps the plugin database shared by the whole process.
     */
    public static void setDatabase(SQLiteDatabase db) {
        DbHelper.database = db;
    }

    /**
     * Start time in ms of the latest recorded session, or 0 when none is recorded.
     */
    public long queryLastSession() {
        Cursor c = db.rawQuery("select start_time from " + TABLE_SESSION + " order by start_time desc limit 1", null);
        try {
            if (c.moveToNext()) {
                return c.getLong(0);
            }
            return 0L;
        } finally {
            c.close();
        }
    }
}

package app.db;

import android.content.ContentValues;
import android.database.Cursor;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

import app.record.BaseRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Table helper for one entity type. Subclasses map the entity to and from a row; the table's key
 * column is "id".
 */
public abstract class BaseDao<T extends BaseRecord> extends BaseTableDao {

    public BaseDao(SQLiteDatabase db) {
        super(db);
    }

    public abstract ContentValues toContentValues(T entity);

    public abstract T fromCursor(Cursor c);

    public abstract String getTableName();

    /**
     * Inserts the entity as a new row. A null id lets SQLite assign the key, which the entity then
     * holds. Returns the new row id, or -1 if the insert failed.
     */
    public long add(T entity) {
        long id = db.insert(getTableName(), null, toContentValues(entity));
        if (id >= 0) {
            entity.setId(id);
        }
        return id;
    }

    /**
     * Null when no row has this id.
     */
    public T findById(Long id) {
        List<T> list = queryList("select * from " + getTableName() + " where id=?", String.valueOf(id));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Runs the query with its arguments bound to the ? placeholders and maps every row, in the
     * order the query returns them.
     */
    protected List<T> queryList(String sql, String... args) {
        List<T> list = new ArrayList<>();
        Cursor c = db.rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } finally {
            c.close();
        }
        return list;
    }
}

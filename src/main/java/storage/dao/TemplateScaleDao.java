/*
 * Keeps output templates (name, format, restriction, width, height, quality and file size) in the
 * encrypted t_template_scale table and maps each row to a MediaInfo. createTable builds the table,
 * insert adds a row with an id the database assigns, and findAll reads every row through
 * fromCursor.
 */
package storage.dao;

import android.database.Cursor;

import app.storage.MediaInfo;
import app.db.BaseTableDao;

import java.util.ArrayList;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class TemplateScaleDao extends BaseTableDao {
    private static final String TABLENAME = "t_template_scale";

    public TemplateScaleDao(SQLiteDatabase db) {
        super(db);
    }

    public static void createTable(SQLiteDatabase db) {
        String c = new StringBuilder()
                .append("create table if not exists ").append(TABLENAME).append("(")
                .append("id").append(" integer primary key,")
                .append("name").append(" text,")
                .append("target_format").append(" integer,")
                .append("restrict").append(" integer,")
                .append("target_width").append(" double,")
                .append("target_height").append(" double,")
                .append("target_quality").append(" double,")
                .append("target_file_size").append(" long")
                .append(")").toString();
        // create table if not exists makes repeated calls harmless.
        db.execSQL(c);
    }

    /**
     * Reads each column by name and copies it into the matching MediaInfo setter, id included.
     */
    private MediaInfo fromCursor(Cursor c) {
        MediaInfo p = new MediaInfo();
        p.setId(getInt(c, "id"));
        p.setTitle(getString(c, "name"));
        p.setOutputFormat(getInt(c, "target_format"));
        p.setOutputRestriction(getInt(c, "restrict"));
        p.setOutputWidth(getDouble(c, "target_width"));
        p.setOutputHeight(getDouble(c, "target_height"));
        p.setOutputQuality(getDouble(c, "target_quality"));
        p.setOutputFileSize(getLong(c, "target_file_size"));

        return p;
    }

    public void insert(MediaInfo entity) {
        // id is left out, so SQLite assigns it as the integer primary key; the seven columns match
        // the seven placeholders in order.
        String sql = new StringBuilder()
                .append("insert into ").append(TABLENAME).append("(")
                .append("name").append(",")
                .append("target_format").append(",")
                .append("restrict").append(",")
                .append("target_width").append(",")
                .append("target_height").append(",")
                .append("target_quality").append(",")
                .append("target_file_size")
                .append(") values (?,?,?,?,?,?,?)").toString();
        // Values must follow the column order above, e.g. the title goes to name and the file size
        // to target_file_size.
        db.execSQL(sql, new Object[]{
                entity.getTitle(),
                entity.getOutputFormat(),
                entity.getOutputRestriction(),
                entity.getOutputWidth(),
                entity.getOutputHeight(),
                entity.getOutputQuality(),
                entity.getOutputFileSize(),
        });
    }

    public List<MediaInfo> findAll() {
        List<MediaInfo> re = new ArrayList<>();

        String sql = new StringBuilder()
                .append("select * from ").append(TABLENAME)
                .append(" order by ").append("id").append(" desc").toString();
        Cursor c = db.rawQuery(sql, null);

        while (c.moveToNext()) {
            MediaInfo p = fromCursor(c);
            re.add(p);
        }

        // Closed only after every row is copied, since the MediaInfo objects no longer need the
        // cursor.
        c.close();

        return re;
    }
}

/*
 * Stores FileRecord rows in the encrypted t_record table, on top of BaseDao's generic queries.
 * toContentValues and fromCursor map an entity to a row and back: a local file is stored as its
 * absolute path and a content item as its Uri string, and reading tells them apart by the leading
 * slash. The context is kept only to resolve such content Uris when rows are read.
 */
package storage.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.storage.FileRecord;
import app.util.TextUtils2;
import app.util2.ContentFiles;
import app.util2.Logger;
import app.db.BaseDao;

import java.io.File;
import java.util.Date;
import java.util.List;

import net.zetetic.database.sqlcipher.SQLiteDatabase;

public class RecordDao extends BaseDao<FileRecord> {
    private static final String TABLENAME = "t_record";
    private static final Logger logger = Logger.forClass(RecordDao.class);

    /**
     * Used only by fromCursor to look up info for content Uris.
     */
    private Context context;

    public RecordDao(Context context, SQLiteDatabase db) {
        super(db);

        this.context = context;
    }

    public static void createTable(SQLiteDatabase db) {
        String c = new StringBuilder()
                .append("create table if not exists ").append(TABLENAME).append("(")
                .append("id").append(" integer primary key,")
                .append("target_file").append(" text,")
                .append("type").append(" integer,")
                .append("created").append(" long")
                .append(")").toString();
        // create table if not exists makes repeated calls harmless.
        db.execSQL(c);
    }

    /**
     * Moves the rows under folder oldDir to folder newDir: only a leading oldDir + '/' is replaced,
     * so '/a/x' with oldDir '/a' and newDir '/b' becomes '/b/x', while '/ab/x' and '/c/a/x' stay.
     */
    public static void replaceTargetFile(SQLiteDatabase db, String oldDir, String newDir) {
        // ?1 is oldDir plus '/': substr(target_file, 1, length(?1)) = ?1 is an exact prefix test,
        // and substr from length(?1) + 1 keeps the rest, so with ?1 '/a/' of length 3 the
        // remainder of '/a/x' starts at position 4.
        String c = new StringBuilder()
                .append("update ").append(TABLENAME).append(" set ")
                .append("target_file").append(" = ?2 || substr(")
                .append("target_file").append(", length(?1) + 1) where substr(target_file, 1, length(?1)) = ?1").toString();
        db.execSQL(c, new Object[] {oldDir + "/", newDir + "/"});
    }

    @Override
    public ContentValues toContentValues(FileRecord entity) {
        ContentValues cv = new ContentValues();

        cv.put("id", entity.getId());
        // entity.getDate() must be non-null here.
        cv.put("created", entity.getDate().getTime());
        // An entity that only carries info from a content Uri keeps that Uri's string.
        cv.put("target_file", entity.getFile() != null ? entity.getFile().getAbsolutePath()
                : entity.getInfo() != null ? entity.getInfo().getUri().toString() : null);
        // The type column holds the entity's progress value and fromCursor reads it back into
        // progress.
        cv.put("type", entity.getProgress());

        return cv;
    }

    @Override
    public FileRecord fromCursor(Cursor c) {
        FileRecord p = new FileRecord();
        p.setId(getLong(c, "id"));

        String target_path = getString(c, "target_file");
        p.setProgress(getInt(c, "type"));
        p.setDate(new Date(getLong(c, "created")));

        if (TextUtils2.isNotEmpty(target_path)) {
            if (target_path.startsWith("file://")) {
                target_path = Uri.parse(target_path).getPath();
            }

            // A leading slash means a local file; anything else is parsed as a Uri and resolved
            // through ContentFiles. An empty or null column sets neither.
            if (target_path.startsWith("/")) {
                File target = new File(target_path);
                p.setFile(target);
            } else {
                Uri target = Uri.parse(target_path);
                p.setInfo(ContentFiles.getFileInfo(context, target));
            }
        }

        return p;
    }

    @Override
    public String getTableName() {
        return TABLENAME;
    }

    public void deleteById(Long id) {
        String sql = "delete from t_record where id=?";
        // Deleting an id with no row changes nothing.
        db.execSQL(sql, new Object[]{ id });
    }

    public List<FileRecord> findAll() {
        // Newest first by created time.
        String sql = "select * from " + TABLENAME + " order by created desc";
        List<FileRecord> re = queryList(sql);
        return re;
    }

    public FileRecord update(FileRecord entity) {
        ContentValues values = toContentValues(entity);

        // entity.getId() must be non-null; the returned record is re-read, so it reflects what the
        // table now holds.
        db.update(getTableName(), values, "id=?", new String[] { entity.getId().toString() });

        return findById(entity.getId());
    }

    public FileRecord updateCreatedTime(Long id, Long createdTime) {

        String sql = "update t_record set created=? where id=?";
        // Returns the re-read row, with the new created time.
        db.execSQL(sql, new Object[] { createdTime, id });

        return findById(id);
    }

}

/*
 * Maps PendingAction objects to rows of table PENDING_ACTION and back for greenDAO's AbstractDao,
 * which calls bindValues to write a row and readEntity or readKey to read one. Column positions
 * are the Properties ordinals, from _id 0 to BODY 3, and the bind indexes are those plus one.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class PendingActionDao extends AbstractDao<PendingAction, Long> {

    public static final String TABLENAME = "PENDING_ACTION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Method = new Property(1, String.class, "method", false, "METHOD");
        public final static Property Path = new Property(2, String.class, "path", false, "PATH");
        public final static Property Body = new Property(3, String.class, "body", false, "BODY");
    }

    public PendingActionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Because _id autoincrements, ids grow with each insert and are not reused after deletes,
        // so ordering by Id gives the order in which actions were kept. METHOD and PATH are
        // required, while BODY may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "'PENDING_ACTION' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," +
                "'METHOD' TEXT NOT NULL ," +
                "'PATH' TEXT NOT NULL ," +
                "'BODY' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PENDING_ACTION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, PendingAction entity) {
        // Bindings are cleared first because unbound slots then read as NULL: a null id lets
        // SQLite pick the row id, and a null body is stored as NULL rather than as the previous
        // entity's value.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // getMethod and getPath must not be null here, since bindString rejects null and both
        // columns are NOT NULL.
        stmt.bindString(2, entity.getMethod());
        stmt.bindString(3, entity.getPath());
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(4, body);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected PendingAction readEntity(Cursor cursor, int offset) {
        return new PendingAction(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected void readEntity(Cursor cursor, PendingAction entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setMethod(cursor.getString(offset + 1));
        entity.setPath(cursor.getString(offset + 2));
        entity.setBody(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected Long updateKeyAfterInsert(PendingAction entity, long rowId) {
        // After an insert, the new row id is written back into the entity, so a kept action can
        // later be deleted by its key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(PendingAction entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

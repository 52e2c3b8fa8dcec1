/*
 * Maps RaveSession objects to rows of table RAVE_SESSION and back for greenDAO's AbstractDao.
 * bindValues writes an entity into an insert or update statement, and readEntity and readKey read
 * a cursor row starting at a given offset. Column order follows the Properties ordinals, from _id
 * 0 to AUTH_PLUGIN_KEY 4, and the bind indexes are one higher.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

public class RaveSessionDao extends AbstractDao<RaveSession, Long> {

    public static final String TABLENAME = "RAVE_SESSION";

    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Sid = new Property(1, String.class, "sid", false, "SID");
        public final static Property Uuid = new Property(2, String.class, "uuid", false, "UUID");
        public final static Property DeviceIdDeferred = new Property(3, boolean.class, "deviceIdDeferred", false, "DEVICE_ID_DEFERRED");
        public final static Property AuthPluginKey = new Property(4, String.class, "authPluginKey", false, "AUTH_PLUGIN_KEY");
    }

    public RaveSessionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // _id is a plain INTEGER PRIMARY KEY: an explicit id such as
        // RaveSession.CURRENT_SESSION_ID is stored as given, and a null one lets SQLite pick the
        // row id. AUTH_PLUGIN_KEY is the only nullable column besides _id.
        db.execSQL("CREATE TABLE " + constraint + "'RAVE_SESSION' (" +
                "'_id' INTEGER PRIMARY KEY ," +
                "'SID' TEXT NOT NULL ," +
                "'UUID' TEXT NOT NULL ," +
                "'DEVICE_ID_DEFERRED' INTEGER NOT NULL ," +
                "'AUTH_PLUGIN_KEY' TEXT);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RAVE_SESSION'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RaveSession entity) {
        // Clearing first matters because unbound slots become NULL; without it, a null
        // authPluginKey could keep the previous entity's value on a reused statement.
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindString(2, entity.getSid());
        stmt.bindString(3, entity.getUuid());
        // SQLite has no boolean type, so the flag is stored as 1 or 0 and read back as true for
        // any nonzero value.
        stmt.bindLong(4, entity.getDeviceIdDeferred() ? 1L : 0L);
        String authPluginKey = entity.getAuthPluginKey();
        if (authPluginKey != null) {
            stmt.bindString(5, authPluginKey);
        }
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected RaveSession readEntity(Cursor cursor, int offset) {
        // getShort is enough for the 0 or 1 flag, and sid and uuid are read without null checks
        // because their columns are NOT NULL.
        return new RaveSession(cursor.isNull(offset) ? null : cursor.getLong(offset),
                cursor.getString(offset + 1),
                cursor.getString(offset + 2),
                cursor.getShort(offset + 3) != 0,
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected void readEntity(Cursor cursor, RaveSession entity, int offset) {
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
        entity.setSid(cursor.getString(offset + 1));
        entity.setUuid(cursor.getString(offset + 2));
        entity.setDeviceIdDeferred(cursor.getShort(offset + 3) != 0);
        entity.setAuthPluginKey(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected Long updateKeyAfterInsert(RaveSession entity, long rowId) {
        // The row id SQLite returns becomes the entity's id, so an entity inserted with a null id
        // learns the id it was given.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(RaveSession entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

/*
 * Maps RaveUser objects to rows of table RAVE_USER and back for greenDAO's AbstractDao, with the
 * string uuid as primary key instead of a row id. The user's state is stored as its enum constant
 * name and turned back into a RaveUserState on read. The optional text fields map NULL to and from
 * null.
 */
package co.midalor.sdk.internal.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUser.RaveUserState;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * Stores the users the device has had sessions for, keyed by uuid.
 */
public class RaveUserDao extends AbstractDao<RaveUser, String> {

    public static final String TABLENAME = "RAVE_USER";

    public static class Properties {
        public final static Property Uuid = new Property(0, String.class, "uuid", true, "UUID");
        public final static Property Username = new Property(1, String.class, "username", false, "USERNAME");
        public final static Property DisplayName = new Property(2, String.class, "displayName", false, "DISPLAY_NAME");
        public final static Property Email = new Property(3, String.class, "email", false, "EMAIL");
        public final static Property PictureURL = new Property(4, String.class, "pictureURL", false, "PICTURE_URL");
        public final static Property ThirdPartyId = new Property(5, String.class, "thirdPartyId", false, "THIRD_PARTY_ID");
        public final static Property UserState = new Property(6, String.class, "userState", false, "USER_STATE");
    }

    public RaveUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // UUID is a TEXT primary key, so a plain insert of a uuid already present violates the
        // key. UUID and USER_STATE are the only NOT NULL columns.
        db.execSQL("CREATE TABLE " + constraint + "'RAVE_USER' (" +
                "'UUID' TEXT PRIMARY KEY NOT NULL ," +
                "'USERNAME' TEXT," +
                "'DISPLAY_NAME' TEXT," +
                "'EMAIL' TEXT," +
                "'PICTURE_URL' TEXT," +
                "'THIRD_PARTY_ID' TEXT," +
                "'USER_STATE' TEXT NOT NULL);");
    }

    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RAVE_USER'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, RaveUser entity) {
        stmt.clearBindings();
        // uuid and userState must be set, because bindString rejects null and
        // getUserState().name() throws on a null state.
        stmt.bindString(1, entity.getUuid());
        bindNullable(stmt, 2, entity.getUsername());
        bindNullable(stmt, 3, entity.getDisplayName());
        bindNullable(stmt, 4, entity.getEmail());
        bindNullable(stmt, 5, entity.getPictureURL());
        bindNullable(stmt, 6, entity.getThirdPartyId());
        // Storing name() ties rows to the constant names, so renaming a RaveUserState constant
        // makes valueOf fail on rows written before the rename.
        stmt.bindString(7, entity.getUserState().name());
    }

    /**
     * Skipping the bind leaves the slot NULL after clearBindings, which is how a null field is
     * stored.
     */
    private static void bindNullable(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    @Override
    protected String readKey(Cursor cursor, int offset) {
        // The key is column 0, which the table's constraint keeps from being NULL.
        return cursor.getString(offset);
    }

    @Override
    protected RaveUser readEntity(Cursor cursor, int offset) {
        // Fields are read in Properties order, and valueOf throws IllegalArgumentException if
        // USER_STATE holds a name that is not a current RaveUserState constant.
        return new RaveUser(cursor.getString(offset),
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5),
                RaveUserState.valueOf(cursor.getString(offset + 6)));
    }

    /**
     * RaveUser is immutable, so an existing entity cannot be read into; load a new one instead.
     */
    @Override
    protected void readEntity(Cursor cursor, RaveUser entity, int offset) {
        throw new UnsupportedOperationException("RaveUser is immutable");
    }

    @Override
    protected String updateKeyAfterInsert(RaveUser entity, long rowId) {
        // No row id is used here: the key after an insert is the uuid the entity already carries.
        return entity.getUuid();
    }

    @Override
    protected String getKey(RaveUser entity) {
        return entity == null ? null : entity.getUuid();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}

package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * The schema of the SDK's database: the user cache, the current session and the pending actions.
 */
public class DaoMaster extends AbstractDaoMaster {

    /**
     * DbOpenHelper takes this as the database version. Raising it drops and re-creates every
     * table, which loses all rows, pending actions included.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * Used with ifNotExists false by DbOpenHelper.onCreate, so a table that already exists makes
     * creation fail.
     */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        RaveUserDao.createTable(db, ifNotExists);
        RaveSessionDao.createTable(db, ifNotExists);
        PendingActionDao.createTable(db, ifNotExists);
    }

    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        RaveUserDao.dropTable(db, ifExists);
        RaveSessionDao.dropTable(db, ifExists);
        PendingActionDao.dropTable(db, ifExists);
    }

    /**
     * A DAO class must be registered here for DaoSession to find its config. An unregistered class
     * has no entry in daoConfigMap.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(RaveUserDao.class);
        registerDaoClass(RaveSessionDao.class);
        registerDaoClass(PendingActionDao.class);
    }

    /**
     * A session without an identity scope: every load reads the database.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.None, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Same as newSession(), but with the caller's identity scope.
        return new DaoSession(db, type, daoConfigMap);
    }
}

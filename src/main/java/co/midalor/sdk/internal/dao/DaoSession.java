/*
 * Builds, for one database connection, one DAO per table from the configs DaoMaster registered,
 * each with the identity scope type the session was asked for. It registers each DAO under its
 * entity class so the base session's generic calls find it. The getters return those same DAO
 * objects for the life of the session.
 */
package co.midalor.sdk.internal.dao;

import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.core.RaveUser;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * The DAOs of the SDK's database, one per entity.
 */
public class DaoSession extends AbstractDaoSession {

    private final RaveUserDao raveUserDao;
    private final RaveSessionDao raveSessionDao;
    private final PendingActionDao pendingActionDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Each config is cloned before its identity scope is set, so sessions made with different
        // scope types neither share nor overwrite one scope in the map DaoMaster keeps.
        DaoConfig raveUserDaoConfig = daoConfigMap.get(RaveUserDao.class).clone();
        raveUserDaoConfig.initIdentityScope(type);
        DaoConfig raveSessionDaoConfig = daoConfigMap.get(RaveSessionDao.class).clone();
        raveSessionDaoConfig.initIdentityScope(type);
        DaoConfig pendingActionDaoConfig = daoConfigMap.get(PendingActionDao.class).clone();
        pendingActionDaoConfig.initIdentityScope(type);

        raveUserDao = new RaveUserDao(raveUserDaoConfig, this);
        raveSessionDao = new RaveSessionDao(raveSessionDaoConfig, this);
        pendingActionDao = new PendingActionDao(pendingActionDaoConfig, this);

        registerDao(RaveUser.class, raveUserDao);
        registerDao(RaveSession.class, raveSessionDao);
        registerDao(PendingAction.class, pendingActionDao);
    }

    public RaveUserDao getRaveUserDao() {
        return raveUserDao;
    }

    public RaveSessionDao getRaveSessionDao() {
        return raveSessionDao;
    }

    public PendingActionDao getPendingActionDao() {
        return pendingActionDao;
    }
}

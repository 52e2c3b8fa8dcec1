/*
 * Sets up the SDK as one shared instance: init opens the local database session inside a new
 * session mediator and loads settings from the manifest and then from the JSON stream. It then
 * checks permissions and required settings, trims the server URL, registers the RAVE server and
 * four API controllers, and creates or refreshes the longer-lived managers. The me, user, common
 * and application managers and the scheduler are reset by init and rebuilt lazily by their getters
 * around the shared mediator. onStart and onStop link the scene client and the scene view manager
 * to activity lifecycle calls, and destroy closes the database and drops the instance.
 */
package co.midalor.sdk.internal;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveRootViewSource;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.cache.RaveCachePolicy;
import co.midalor.sdk.internal.config.JsonSettingsLoader;
import co.midalor.sdk.internal.config.ManifestSettingsLoader;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.db.DbOpenHelper;
import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.applications.ApplicationApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.controllers.ManagersController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.sdk.internal.scheduler.RaveScheduler;
import co.midalor.sdk.ui.RaveSceneClient;
import co.midalor.sdk.ui.RaveSceneViewManager;
import co.midalor.util.logger.RaveLog;

import de.greenrobot.dao.AbstractDao;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

/**
 * Singleton that initializes the SDK and holds its internal managers.
 */
public class RaveSystemManager {
    /**
     * Set back to null by destroy, so the next getInstance call builds a fresh manager whose
     * fields all start empty again.
     */
    private static volatile RaveSystemManager mInstance = null;
    private static final Object mLock = new Object();
    private static final String TAG = RaveSystemManager.class.getSimpleName();

    private static final String DB_NAME = "rave-core-db";

    private Activity mCurrentActivity;
    private ManagersController mManagerController;
    private RaveMeManager mMeManager;
    private RaveUserManager mUserManager;
    private RaveCommonManager mCommonManager;
    private RaveApplicationManager mApplicationManager;
    /**
     * Created here so getMediator never returns null before init; init replaces it with a mediator
     * that has a context and a database session.
     */
    private RaveSessionMediator mMediator = new RaveSessionMediator();

    private RaveServerGateway serverGateway;
    private RaveConfigManager mConfigManager;
    private RaveSceneViewManager sceneViewManager;
    private RaveSceneClient sceneClient;
    private RaveDeviceIDManager deviceIdManager;
    private RaveRootViewSource rootViewSource;
    private RaveScheduler scheduler;
    private RaveCachePolicy cachePolicy;

    /**
     * Static, so it belongs to no single instance; only setIsInitializedInternal sets it, destroy
     * clears it, and onStart does nothing while it is false.
     */
    private static boolean isInitializedInternal = false;

    private RaveSystemManager() {
        // do nothing
    }

    /**
     * Creates the instance on the first call while holding mLock, and returns the same object on
     * every later call until destroy clears it.
     */
    public static RaveSystemManager getInstance() {
        synchronized (mLock) {
            if (mInstance == null) {
                synchronized (mLock) {
                    mInstance = new RaveSystemManager();
                }
            }
        }

        return mInstance;
    }

    private SQLiteDatabase getSQLiteDatabase(Context context) {
        // Builds a new helper on every call; the writable database it returns backs the DAO
        // session, which destroy later closes through the mediator.
        DbOpenHelper helper = new DbOpenHelper(context, DB_NAME, null);
        return helper.getWritableDatabase();
    }

    public void init(Context context, InputStream configStream) throws Exception {

        RaveLog.i(TAG, "Rave Social SDK 3.4.3 initializing on " + android.os.Build.MODEL
                + " API " + Build.VERSION.SDK_INT);

        // Later steps and the lazily built managers read the context and DAO session from this
        // mediator, so they must be set before anything else uses it.
        mMediator = new RaveSessionMediator();
        mMediator.setContext(context);
        mMediator.setDaoSession(new DaoMaster(getSQLiteDatabase(context)).newSession());

        // The manifest settings load before the JSON ones, and both load before checkPermissions,
        // because that check reads SkipPermissionChecks from the loaded settings.
        ManifestSettingsLoader settingsLoader = new ManifestSettingsLoader(context);
        settingsLoader.loadSettings();

        JsonSettingsLoader jsonSettingsLoader = new JsonSettingsLoader(context, configStream);
        jsonSettingsLoader.loadSettings();

        if (!checkPermissions(context)) {
            throw RaveException
                    .exception("Required permissions not set in Android manifest.  Please check log for more info.");
        }

        // Runs before ServerURL is read, so the URL handling below only sees settings that passed
        // the required-settings check.
        RaveSettings.checkRequiredSettings();

        String serverURL = RaveSettings.get(RaveSettings.General.ServerURL);

        // Removes only one trailing slash and stores the result back: "host/api/" becomes
        // "host/api", while "host/api//" becomes "host/api/".
        if (serverURL.endsWith("/")) {
            serverURL = serverURL.substring(0, serverURL.length() - 1);
            RaveSettings.set(RaveSettings.General.ServerURL, serverURL);
        }

        // Must be set before the controllerRegistry calls below, because controllerRegistry
        // silently skips registration while this field is null.
        mManagerController = new ManagersController(context.getApplicationContext());
        mMediator.setManagersController(mManagerController);
        GGServiceManager serviceManager = mManagerController.getServiceManager();

        serviceManager.registerServerByType(ServerType.RAVE, new RaveServer(context));

        controllerRegistry(MeApiController.class);
        controllerRegistry(UserApiController.class);
        controllerRegistry(CommonApiController.class);
        controllerRegistry(ApplicationApiController.class);

        serverGateway = new RaveServerGateway(context);
        // Dropping these managers makes each getter rebuild them with the mediator created by this
        // init, instead of keeping ones tied to an earlier mediator.
        mMeManager = null;
        mUserManager = null;
        mCommonManager = null;
        mApplicationManager = null;
        scheduler = null;

        // Kept across repeated init calls: only the first creation runs init(), and later calls
        // just hand the existing manager the new context.
        if (deviceIdManager == null) {
            deviceIdManager = new RaveDeviceIDManager(context);
            deviceIdManager.init();
        } else {
            deviceIdManager.setContext(context);
        }

        if (mConfigManager == null) {
            mConfigManager = new RaveConfigManager(context, mMediator);
        }

        if (sceneViewManager == null) {
            sceneViewManager = new RaveSceneViewManager(context);
        }

        if (cachePolicy == null) {
            cachePolicy = new RaveCachePolicy(context);
        }

        // Called on every init, including when an existing cache policy from an earlier init is
        // reused.
        cachePolicy.onRaveInit();

        // Rebuilt on every init; onStart and onStop call it without a null check, so init must run
        // before either of them.
        sceneClient = new RaveSceneClient(context);
    }

    public Context getApplicationContext() {
        // Returns whatever context init stored in the mediator, which is the context passed to
        // init rather than necessarily the application context.
        return getMediator().getContext();
    }

    public void clearEnityCache(Class<?> cls) {
        // Deletes every stored row of that entity's DAO, and does nothing when the session returns
        // no DAO for the class.
        AbstractDao<?, ?> aDao = mMediator.getDaoSession().getDao(cls);
        if (aDao != null) {
            aDao.deleteAll();
        }
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public RaveApplicationManager getApplicationManager() {
        // Like the other lazy getters, builds the manager around the current mediator on first use
        // after each init.
        if (mApplicationManager == null) {
            mApplicationManager = new RaveApplicationManager(mMediator);
        }

        return mApplicationManager;
    }

    public RaveCommonManager getCommonManager() {
        if (mCommonManager == null) {
            mCommonManager = new RaveCommonManager(mMediator);
        }
        return mCommonManager;
    }

    public RaveMeManager getMeManager() {
        if (mMeManager == null) {
            mMeManager = new RaveMeManager(mMediator);
        }

        return mMeManager;
    }

    public RaveScheduler getScheduler() {
        if (scheduler == null) {
            scheduler = new RaveScheduler();
        }

        return scheduler;
    }

    public <T> T getRegisteredController(Class<T> cls) {
        // Returns null before init has created the managers controller.
        return (mManagerController == null ? null : mManagerController.getController(cls));
    }

    public RaveUserManager getUsersManager() {
        if (mUserManager == null) {
            mUserManager = new RaveUserManager(mMediator);
        }

        return mUserManager;
    }

    protected void controllerRegistry(Class<? extends AbsApiController<?>> controllerClass)
            throws IllegalArgumentException, NoSuchMethodException, InstantiationException, IllegalAccessException,
            InvocationTargetException, Exception {
        if (mManagerController != null)
            mManagerController.addToRegistry(controllerClass);
    }

    private static final String[] requiredAutoGrantPermissions = new String[] { Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE, };

    private static boolean checkPermissions(Context ctx) {
        // Checks every permission instead of stopping at the first missing one, so the log lists
        // all absent entries; when SkipPermissionChecks is set, the result stays true.
        boolean bRet = true;

        if (!RaveSettings.getAsBoolean(RaveSettings.Android.SkipPermissionChecks)) {
            String pName = ctx.getPackageName();
            PackageManager pkgMan = ctx.getPackageManager();

            for (String permission : requiredAutoGrantPermissions) {
                if (pkgMan.checkPermission(permission, pName) != PackageManager.PERMISSION_GRANTED) {
                    RaveLog.e(
                            TAG,
                            "Required permission: '" + permission
                                    + "' not granted. Please add this to AndroidManifest.xml");
                    bRet = false;
                }
            }
        }

        return bRet;
    }

    public RaveServerGateway getServerGateway() {
        return serverGateway;
    }

    public RaveSessionMediator getMediator() {
        return mMediator;
    }

    public RaveConfigManager getConfigManager() {
        return mConfigManager;
    }

    public RaveSceneViewManager getSceneViewManager() {
        // Fallback for calls made before init, built from the mediator's context.
        if (sceneViewManager == null) {
            sceneViewManager = new RaveSceneViewManager(getMediator().getContext());
        }

        return sceneViewManager;
    }

    public RaveDeviceIDManager getDeviceIdManager() {
        if (deviceIdManager == null) {
            // Unlike the path in init, this fallback does not call init() on the new device ID
            // manager.
            deviceIdManager = new RaveDeviceIDManager(getMediator().getContext());
        }

        return deviceIdManager;
    }

    public RaveCachePolicy getCachePolicy() {
        return cachePolicy;
    }

    public void onStart(Activity activity) {

        // Skipped until setIsInitializedInternal(true) has run, so no activity, scene or scheduler
        // work happens before the SDK reports itself initialized.
        if (isInitializedInternal()) {
            MidaLor.getManager().setCurrentActivity(activity);
            getSceneViewManager().onStart(activity);
            getScheduler().checkTasksAndExecute();

            sceneClient.start();
        }
    }

    public void onStop(Activity activity) {
        Activity current = getCurrentActivity();

        // Stops the scene components only for the current activity: if activity A starts and then
        // B starts (current is B), a late onStop from A is ignored. A null argument or no recorded
        // activity always stops them.
        if (activity == null || current == null || activity == current) {
            sceneClient.stop();
            getSceneViewManager().onStop();
        }
    }

    /**
     * Set the root view source that exposes the root view to various managers.
     * 
     * @param rootViewSource
     */
    public void setRootViewSource(RaveRootViewSource rootViewSource) {
        this.rootViewSource = rootViewSource;
    }

    public RaveRootViewSource getRootViewSource() {
        return this.rootViewSource;
    }

    /**
     * Close the DB connection and reset the singleton and the internal initialized flag
     */
    public void destroy() {
        if (mMediator != null) {
            try {
                // A close failure is logged and ignored, so the singleton and the flag below are
                // still reset.
                mMediator.getDaoSession().getDatabase().close();
            } catch (Throwable t) {
                RaveLog.e(TAG, t.getMessage(), t);
            }
        }

        // Only the static references are cleared; a caller still holding this object keeps its old
        // managers.
        mInstance = null;
        isInitializedInternal = false;
    }

    // Internal initialized check for internal usage only
    public static void setIsInitializedInternal(boolean isInitialized) {
        isInitializedInternal = isInitialized;
    }

    public static boolean isInitializedInternal() {
        return isInitializedInternal;
    }
}

package co.midalor.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import co.midalor.sdk.internal.dao.DaoMaster;

/**
 * Opens the SDK's database, creating its tables. On a schema change the tables are dropped and
 * made anew: they hold only data the server can give again, and requests not sent yet.
 */
public class DbOpenHelper extends SQLiteOpenHelper {

    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        // The version comes from DaoMaster, so raising SCHEMA_VERSION is what triggers onUpgrade.
        super(context, name, factory, DaoMaster.SCHEMA_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        DaoMaster.createAllTables(db, false);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every table. Users, the session and pending actions not yet
        // sent are all lost. IF EXISTS lets the drop go on when a table is missing.
        DaoMaster.dropAllTables(db, true);
        onCreate(db);
    }
}

package com.valrorio.quickconnect.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This class defines Database Adapter for maintaining list of organizations
 * and associated configurations
 * 
 */
public class Quick1XDbAdapter {

    /**
     * Row id column
     */
    public static String KEY_ROWID       = "_id";
    /**
     * Column for organisation id in networks table
     */
	public static String KEY_ORGID       = "orgid";   
	/**
	 * Column for name
	 */
	public static String KEY_NAME        = "name";
	/**
	 * Column for configuration
	 */
	public static String KEY_CONFIG      = "config";
    private static final String TAG		 = "DBAdapter";
    /**
     * Database file name passed to SQLiteOpenHelper; both tables live in this one file.
     */
    private static final String DATABASE_NAME = "quick1x";
    private static final String ORG_TABLE = "organizations";
    private static final String NETWORKS_TABLE = "networks";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which drops both tables, so every
     * stored organization and network is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String ORGS_CREATE =
     "create table "+ORG_TABLE+" (_id integer primary key autoincrement, "
     + " name text not null, "
     + " config text not null)";
    /**
     * orgid holds the _id of an organizations row, but no foreign key is declared, so removing an
     * organization's networks is left to deleteNetworksForOrganization.
     */
    private static final String NETWORKS_CREATE =
    "create table "+NETWORKS_TABLE+" (_id integer primary key autoincrement, "
    + " orgid integer not null, "
    + " name text not null, "
    + " config text not null)";
    

    /**
     * Both stay null until open() is called; every query method below uses mDb, so open() must run
     * first.
     */
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created; later schema changes go through
            // onUpgrade.
            db.execSQL(ORGS_CREATE);
            db.execSQL(NETWORKS_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logging.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // Existing rows are not migrated: the tables are dropped and rebuilt empty from the
            // same statements a fresh install uses.
            db.execSQL("DROP TABLE IF EXISTS networks" );
            db.execSQL("DROP TABLE IF EXISTS organizations");
            onCreate(db);
        }
    }    
    /**
     * Constructor
     */
    public Quick1XDbAdapter(Context ctx) {
        this.mCtx = ctx;
    }
    
    /**
     * Opens the database
     * @throws SQLException
     */
    public Quick1XDbAdapter open() throws SQLException {
        mDbHelper = new DatabaseHelper(mCtx);
        // On first use this creates the file through onCreate; it throws if the database cannot be
        // opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }
    /**
     * closes the database
     */
    public void close() {
        // Closing the helper closes mDb as well, so no query method may run after this until
        // open() is called again.
        mDbHelper.close();
    }
    
    /**
     * Creates a new orgnaisation, inserts into organisation table in database and returns index of the row
     */
    public long createOrganization(String title, String config) {
    	Logging.d(TAG, "Creating organization " + title);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_NAME, title);
        initialValues.put(KEY_CONFIG, config);

        // insert returns -1 on failure and the new _id otherwise; the -1 is passed back to the
        // caller unchanged.
        long rowId = mDb.insert(ORG_TABLE, null, initialValues);
        if(rowId < 0) {
        	Logging.e(TAG, "Creation of configuration failed");
        }
        return rowId;
    }
    
    /**
     * Returns organization for a given title, NULL if not found
     */
    public DBObject getOrganization(String title) {
    	Logging.d(TAG, "Trying to get organization " + title + " from DB");
        // name has no unique constraint, so with duplicate titles only the first row the cursor
        // yields is returned.
        Cursor cursor =
                mDb.query(ORG_TABLE, new String[] {KEY_ROWID,
                        KEY_NAME, KEY_CONFIG}, KEY_NAME + "=" + ConfigParams.quote(title), null, null, null, null);
        
        DBObject organization = null;
        if(cursor != null && cursor.getCount()>0) {
        	cursor.moveToFirst();
        	organization = new DBObject();
        	organization.id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
        	organization.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        	organization.config = cursor.getString(cursor.getColumnIndex(KEY_CONFIG));
        }
        cursor.close();
        return organization;
    }
    
    /**
     * Updates organisation row for a given title
     */
    public boolean updateOrganization(String title, String config) {
    	Logging.d(TAG, "Updating config for organization " + title);
        ContentValues args = new ContentValues();
        args.put(KEY_NAME, title);
        args.put(KEY_CONFIG, config);
        // Rows are matched by name, so every organization with this title gets the new config;
        // returns false when none match and never inserts.
        int rc = mDb.update(ORG_TABLE, args, KEY_NAME + "=" + 
        		ConfigParams.quote(title), null);
        if(rc <= 0) {
        	Logging.e(TAG, "Updating config failed");
        	return false;
        }
        return true;        
    }
    
    /**
     * Returns all organization items from the organisation table in database
     */
    public Cursor fetchAllOrganizations() {

        // The caller owns the returned cursor and must close it.
        return mDb.query(ORG_TABLE, new String[] {KEY_ROWID,
                KEY_NAME, KEY_CONFIG},
                null, null, null, null, null);
    }

    /**
     * Checks if there is a configuration present or not
     * @return boolean
     */
    public boolean isOrgConfigPresent() {
    	Cursor cursor = mDb.query(ORG_TABLE, new String[] {KEY_NAME, KEY_CONFIG},
    			"", null, null, null, null);
    	// True as soon as any organization row exists; the config text itself is not inspected.
    	boolean hasConfig = cursor.getCount() > 0;
    	cursor.close();
    	return hasConfig;
    }
    
    /**
     * Deletes all networks for a given organization
     */
    public boolean deleteNetworksForOrganization(long orgId) {
    	Logging.d(TAG, "Deleting networks for organization " + orgId);
    	// rc is the number of rows removed, so an organization that simply had no networks also
    	// returns false.
    	int rc = mDb.delete(NETWORKS_TABLE, KEY_ORGID + "=" + 
        orgId, null);
        if(rc <= 0) {
        	Logging.e(TAG, "Deleting network failed");
        	return false;
        }
        return true;
    }
    /**
     * Fetches all networks items from the networks table database for a give organization
     */
    public Cursor fetchAllNetworksForOrganization(long orgId) {
        // The caller must close this cursor; orgid is not among the returned columns.
        return mDb.query(NETWORKS_TABLE, new String[] {KEY_ROWID,
                KEY_NAME, KEY_CONFIG},
                KEY_ORGID + "=" + orgId, null, null, null, null);
    }
    
    /**
     * Retrieves a particular network object
     */
    public DBObject getNetwork(long rowId){
        Cursor cursor =
                mDb.query(NETWORKS_TABLE, new String[] {KEY_ROWID,
                        KEY_NAME, KEY_CONFIG}, KEY_ROWID + "=" + rowId, null, null, null, null);
        
        DBObject network = null;
        if(cursor != null && cursor.getCount()>0) {
        	cursor.moveToFirst();
        	network = new DBObject();
        	network.id = cursor.getLong(cursor.getColumnIndex(KEY_ROWID));
        	network.name = cursor.getString(cursor.getColumnIndex(KEY_NAME));
        	network.config = cursor.getString(cursor.getColumnIndex(KEY_CONFIG));
        }
        cursor.close();
        return network;
    }

    /**
     * Inserts a new network for an organization.
     * @param orgId	 index of the organization
     * @param name	 name of the network
     * @param config configuration
     */
    public boolean createNetwork(long orgId, String name, String config) {
    	Logging.d(TAG, "Creating config for " + name);
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ORGID, orgId);
        initialValues.put(KEY_NAME, name);
        initialValues.put(KEY_CONFIG, config);

        // insert returns -1 on failure; any other value is the new network's _id, which is not
        // returned.
        long rc = mDb.insert(NETWORKS_TABLE, null, initialValues);
        if(rc < 0) {
        	Logging.e(TAG, "Creation of configuration failed");
        	return false;
        }
        return true;
    }

    /**
     * Updates network with configuration based on rowId.
     * @param config configuration to update, new configuration is replaced with whatever present
     */
    public boolean updateNetwork(int rowId, String config) {
    	Logging.d(TAG, "Updating config for network " + rowId);
        ContentValues args = new ContentValues();
        args.put(KEY_ROWID, rowId);
        args.put(KEY_CONFIG, config);
        // rc counts the matched rows; 0 means no network has this rowId.
        int rc = mDb.update(NETWORKS_TABLE, args, KEY_ROWID + "=" + rowId, null);
        if(rc <= 0) {
        	Logging.e(TAG, "Updating config failed");
        	return false;
        }
        return true;
    }
    
    /**
     * Database object definition which stores one row of database, stored as primitive types
     *
     */
    public static class DBObject {
    	/**
    	 * Database row id
    	 */
    	public long id = 0;
    	/**
    	 * Value of the name column
    	 */
    	public String name = "";
    	/**
    	 * Column configuration
    	 */
    	public String config = "";
    }
    
}

package com.bridanix.Bridanix_Camera_Viewer.DatabaseManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bridanix.Bridanix_Camera_Viewer.NodeManager.DvrController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.IPCamController;
import com.bridanix.Bridanix_Camera_Viewer.NodeManager.NodeSite;
import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

/**
 * Stores camera and DVR entries in one SQLite table and fills the shared pool lists from it. The
 * helper and the lists are static, so each new instance replaces them for all callers.
 */
public class IPCamDatabase {

	// table
	private final static String TABLE_NAME = "camera";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs; add an upgrade step
	 * for the old version when changing the schema.
	 */
	private static final int DATABASE_VERSION = 5;
	private final static String DATABASE_NAME = "camera.db";

	// Column Names
	public final static String _ID = "_id";
	public final static String IPCAM = "ipcam";
	public final static String NAME = "name";
	public final static String IP = "ip";
	public final static String PORT = "port";
	public final static String MAC = "mac";
	public final static String ACCOUNT = "account";
	public final static String PASSWORD = "password";
	// 0 No , 1 Yes, -1 not supported
	public final static String PUSH = "push";
	// 1 High quality , 0 Low quality
	public final static String STREAM = "stream";
	// 1 videoServer; 0 non videoserver
	public final static String VIDEOSERVER = "videoserver";
	//number of channel
	public final static String VIDEOSERVERCH = "videoserverch";
    //ONQ_Device
    public final static String ONQDEVICE = "onq_device";
	
	private static final String TAG = "IPCamDatabase";

	private static DatabaseHelper mOpenHelper;

	// Global variable
	private static ArrayList<IPCamController> mIPCamPoolList;
	private static ArrayList<DvrController> mDvrPoolList;

	/**
	 * Opens the "camera.db" file. Each operation below gets a database from it and closes it again
	 * afterwards.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Database Helper constructor
		 * 
		 * @param context
		 *            The Context in which the database is to be used
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Create database tables
		 * 
		 * @param db
		 *            Database to be created
		 * 
		 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			LogUtil.e("DatabaseHelper.onCreate()");
			// The column order here is what initiateIPCamPool reads by index (0 to 12). Keep both
			// in step when adding or moving columns.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + _ID
					+ " INTEGER PRIMARY KEY," + NAME + " TEXT," + IP + " TEXT,"
					+ PORT + " TEXT," + ACCOUNT + " TEXT," + PASSWORD
					+ " TEXT," + IPCAM + " BOOLEAN," + PUSH + " INTEGER,"
					+ MAC + " TEXT," + STREAM +" INTEGER,"+ VIDEOSERVER +" BOOLEAN," + VIDEOSERVERCH + " INTEGER," + ONQDEVICE +" INTEGER"
					+ ");");
		}

		/**
		 * This is called when the database needs to be upgraded.
		 * 
		 * @param db
		 *            The database
		 * @param oldVersion
		 *            The version of the database before being upgraded
		 * @param newVersion
		 *            The version of the database after being upgraded
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtil.w("Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// The transaction is committed only when a case below sets success; otherwise
			// endTransaction rolls back every statement run in it.
			boolean success = false;
			db.beginTransaction();
			if(newVersion > oldVersion)
			{
				Log.i(TAG, "updata Database !!!");
				// Only one step runs, because each case breaks after incrementing oldVersion.
				// Starting from 2 adds push, mac, stream, videoserver, videoserverch and
				// onq_device. Starting from 4 adds videoserver, videoserverch and onq_device. Any
				// other old version changes nothing.
				switch(oldVersion)
				{
				case 2:
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PUSH + " INTEGER");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + MAC + " TEXT");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + STREAM + " INTEGER");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVER + " BOOLEAN");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVERCH + " INTEGER");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ONQDEVICE + " INTEGER");
					success = true;
					oldVersion++;
					break;
				case 4:
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVER + " BOOLEAN");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + VIDEOSERVERCH + " INTEGER");
					db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + ONQDEVICE + " INTEGER");
					success = true;
					oldVersion++;
					break;
				}
				if(success) db.setTransactionSuccessful();
				db.endTransaction();
			}
			else
			{
				onCreate(db);
			}
		}
	}

	/**
	 * Keeps the caller's lists; initiateIPCamPool appends to them rather than replacing them.
	 */
	public IPCamDatabase(Context context, ArrayList<IPCamController> inIPCamPoolList, ArrayList<DvrController> inDvrPoolList) {
		mOpenHelper = new DatabaseHelper(context);
		mIPCamPoolList = inIPCamPoolList;
		mDvrPoolList = inDvrPoolList;
	}

	/**
	 * Initiate IPCam Pool which get all dvr id form SQLite and store those IPCam
	 * in to ArrayList
	 */
	public void initiateIPCamPool() {
		LogUtil.e("Initiate IPCamPool");
		NodeSite currentSiteInfo;
		// Select IPCamInfo form SQLite
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Passing null for the columns returns all of them in table order, which the index reads
		// below rely on.
		Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		c.moveToFirst();
		while (!c.isAfterLast()) {
			currentSiteInfo = new NodeSite();
			currentSiteInfo.setId(c.getInt(0));
			currentSiteInfo.setName(c.getString(1));
			currentSiteInfo.setIp(c.getString(2));
			currentSiteInfo.setPort(c.getString(3));
			currentSiteInfo.setAccount(c.getString(4));
			currentSiteInfo.setPassword(c.getString(5));
			// The stored value is treated as an integer flag here, while addIPCam writes the
			// boolean from isIpcam.
			currentSiteInfo.setIpcam(c.getInt(6));
			currentSiteInfo.setPush(c.getInt(7));
			currentSiteInfo.setMac(c.getString(8));
			// The stream column holds 1 for high quality, so any other value, including 0 or NULL,
			// reads as low quality.
			currentSiteInfo.setHighQuality(c.getInt(9) == 1);
			currentSiteInfo.setVideoServer(c.getInt(10));
			currentSiteInfo.setVideoServerCH(c.getInt(11));
			currentSiteInfo.setOnQ_Device(c.getInt(12));

			Log.i(TAG, "Id " + currentSiteInfo.getId().toString());
			Log.i(TAG, "Name " + currentSiteInfo.getName());
			Log.i(TAG, "Ip " + currentSiteInfo.getIp());
			Log.i(TAG, "Port " + currentSiteInfo.getPort());
			Log.i(TAG, "Account " + currentSiteInfo.getAccount());
			Log.i(TAG, "Password ******");
			Log.i(TAG, "isIpcam " + currentSiteInfo.isIpcam());
			Log.i(TAG, "mac " + currentSiteInfo.getMac());
			Log.i(TAG, "isVideoServer " + currentSiteInfo.isVideoServer());
			Log.i(TAG, "isVideoServer_CH " + currentSiteInfo.getVideoServerCH());
			Log.i(TAG, "isOnQ_Device " + currentSiteInfo.getOnQ_Device());
			
			// Each row becomes a DvrController or an IPCamController depending on the ipcam flag.
			// Rows are only appended, so calling this twice duplicates the entries.
			if(!currentSiteInfo.isIpcam()){
				mDvrPoolList.add(new DvrController(currentSiteInfo));
			}else{
				mIPCamPoolList.add(new IPCamController(currentSiteInfo));
			}			
			c.moveToNext();
		}
		c.close();
		db.close();
		LogUtil.d("IPCamPoolList size: " + mIPCamPoolList.size());
		LogUtil.d("DvrPoolList size: " + mDvrPoolList.size());
	}

	/**
	 * 
	 * @param newIPCamSiteInfo
	 *            IPCam Info which user add
	 * @return row id of the inserted entry, or -1 on error
	 */
	public Integer addIPCam(NodeSite newIPCamSiteInfo) {
		ContentValues addIPCamDBValues = new ContentValues();
		addIPCamDBValues.put(IPCamDatabase.NAME, newIPCamSiteInfo.getName());
		addIPCamDBValues.put(IPCamDatabase.IP, newIPCamSiteInfo.getIp());
		addIPCamDBValues.put(IPCamDatabase.PORT, newIPCamSiteInfo.getPort());
		addIPCamDBValues
				.put(IPCamDatabase.ACCOUNT, newIPCamSiteInfo.getAccount());
		addIPCamDBValues.put(IPCamDatabase.PASSWORD,
				newIPCamSiteInfo.getPassword());
		addIPCamDBValues
				.put(IPCamDatabase.IPCAM, newIPCamSiteInfo.isIpcam());
		addIPCamDBValues.put(IPCamDatabase.MAC, newIPCamSiteInfo.getMac());
		// The push column holds -1 when push is unsupported, 1 when it is on and 0 when it is off.
		if(newIPCamSiteInfo.canPush())
		{
			if(newIPCamSiteInfo.isPushEnabled())
			addIPCamDBValues.put(IPCamDatabase.PUSH, 1);
			else
			addIPCamDBValues.put(IPCamDatabase.PUSH, 0);	
		}
		else
		{
			addIPCamDBValues.put(IPCamDatabase.PUSH, -1);
		}
		addIPCamDBValues.put(IPCamDatabase.STREAM, newIPCamSiteInfo.getHighQuality());
		addIPCamDBValues.put(IPCamDatabase.VIDEOSERVER, newIPCamSiteInfo.isVideoServer());
		addIPCamDBValues.put(IPCamDatabase.VIDEOSERVERCH, newIPCamSiteInfo.getVideoServerCH());
        addIPCamDBValues.put(IPCamDatabase.ONQDEVICE, newIPCamSiteInfo.getOnQ_Device());
		// Log without the password
		ContentValues addIPCamLogValues = new ContentValues(addIPCamDBValues);
		addIPCamLogValues.remove(IPCamDatabase.PASSWORD);
		Log.i(TAG, "Add IPCam: " + addIPCamLogValues.toString());
		// Store new dvr information in to SQLiteDatabase
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns a long row id, or -1 on failure. The id is narrowed to int
		// here.
		Integer addIPCamDBResult = (int) db.insert(IPCamDatabase.TABLE_NAME,
				null, addIPCamDBValues);
		db.close();
		Log.i(TAG, "Add IPCam: "+addIPCamDBResult);	
		return addIPCamDBResult;
	}

	/**
	 * Update IPCam information which IPCamID is specified by parameter
	 * updateIPCamID
	 * 
	 * @param updateIPCamID
	 *            IPCamID of specified IPCam
	 * @param updateIPCamSiteInfo
	 *            IPCam Info which user updated
	 * @return true if a row was updated
	 */
	public Boolean updateIPCam(Integer updateIPCamID,
			NodeSite updateIPCamSiteInfo) {
		ContentValues updateIPCamDBValues = new ContentValues();
		updateIPCamDBValues
				.put(IPCamDatabase.NAME, updateIPCamSiteInfo.getName());
		updateIPCamDBValues.put(IPCamDatabase.IP, updateIPCamSiteInfo.getIp());
		updateIPCamDBValues.put(IPCamDatabase.PORT,
				updateIPCamSiteInfo.getPort());
		updateIPCamDBValues.put(IPCamDatabase.ACCOUNT,
				updateIPCamSiteInfo.getAccount());
		updateIPCamDBValues.put(IPCamDatabase.PASSWORD,
				updateIPCamSiteInfo.getPassword());
		updateIPCamDBValues.put(IPCamDatabase.IPCAM,
				updateIPCamSiteInfo.isIpcam());
		updateIPCamDBValues.put(IPCamDatabase.MAC, updateIPCamSiteInfo.getMac());
		if(updateIPCamSiteInfo.canPush())
		{
			if(updateIPCamSiteInfo.isPushEnabled())
			updateIPCamDBValues.put(IPCamDatabase.PUSH, 1);
			else
			updateIPCamDBValues.put(IPCamDatabase.PUSH, 0);	
		}
		else
		{
			updateIPCamDBValues.put(IPCamDatabase.PUSH, -1);	
		}
		// The id is inlined as its decimal text, for example "_id=7". A null id throws a
		// NullPointerException here.
		String updateIPCamDBWhereClause = IPCamDatabase._ID + "="
				+ updateIPCamID.toString();
		updateIPCamDBValues.put(IPCamDatabase.STREAM, updateIPCamSiteInfo.getHighQuality());
		updateIPCamDBValues.put(IPCamDatabase.VIDEOSERVER, updateIPCamSiteInfo.isVideoServer());
		updateIPCamDBValues.put(IPCamDatabase.VIDEOSERVERCH, updateIPCamSiteInfo.getVideoServerCH());
        updateIPCamDBValues.put(IPCamDatabase.ONQDEVICE, updateIPCamSiteInfo.getOnQ_Device());
		// Log without the password
		ContentValues updateIPCamLogValues = new ContentValues(updateIPCamDBValues);
		updateIPCamLogValues.remove(IPCamDatabase.PASSWORD);
		Log.i(TAG, "Edit IPCam: " + updateIPCamLogValues.toString());
		Log.i(TAG, "Where " + updateIPCamDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		Integer updateIPCamDBResult = db.update(TABLE_NAME,
				updateIPCamDBValues, updateIPCamDBWhereClause, null);
		db.close();
		// Zero rows updated, for example when no row has this id, is reported as false.
		if (updateIPCamDBResult > 0) {
			return true;
		} else {
			Log.e(TAG, "Error Update IPCam");
			return false;
		}
	}

	/**
	 * Remove IPCam information which IPCamId is specified by parameter
	 * IPCamId
	 * 
	 * @param IPCamId
	 *            IPCamId of specified IPCam
	 */
	public Boolean removeIPCam(Integer IPCamId) {
		// The table has one id space for cameras and DVRs, so this deletes whichever row has the
		// id.
		String removeIPCamDBWhereClause = IPCamDatabase._ID + "="
				+ IPCamId.toString();
		Log.i(TAG, "Remove IPCam: " + removeIPCamDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int iResult = db.delete(IPCamDatabase.TABLE_NAME,
				removeIPCamDBWhereClause, null);
		db.close();
		// Returns false when no row matched the id.
		if (iResult > 0) {
			return true;
		} else {
			Log.e(TAG, "Error Remove IPCam");
			return false;
		}
	}

	/**
	 * Remove DVR information which DvrId is specified by parameter
	 * DvrId
	 * 
	 * @param DvrId
	 *            DvrId of specified DVR
	 */
	public Boolean removeDvr(Integer DvrId) {
		// Same delete as removeIPCam, since DVR and camera rows share the table.
		String removeDVRDBWhereClause = IPCamDatabase._ID + "="
				+ DvrId.toString();
		Log.i(TAG, "Remove Dvr: " + removeDVRDBWhereClause);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int iResult = db.delete(IPCamDatabase.TABLE_NAME,
				removeDVRDBWhereClause, null);
		db.close();
		if (iResult > 0) {
			return true;
		} else {
			Log.e(TAG, "Error Remove Dvr");
			return false;
		}
	}
}

/*
 * Stores app data in a SQLite database with three tables. MeterSync holds serialized Meter objects
 * in named lists, ordered by listorder. ObjectCache holds serialized objects under string keys,
 * with a timestamp used for expiry. MiscData holds name/value pairs. The methods that change meter
 * lists also update the matching in-memory SyncList from AppState, so the two stay in step.
 * getInstance builds a new helper on every call, and the static MONITOR lock serializes database
 * work across all those helpers.
 */
package com.talnorio.sigmadataentry.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talnorio.sigmadataentry.Debug;
import com.talnorio.sigmadataentry.ItemCache;
import com.talnorio.sigmadataentry.comms.proxies.ItemProxy;
import com.talnorio.sigmadataentry.comms.proxies.Meter;
import com.talnorio.sigmadataentry.tools.AppState;
import com.talnorio.sigmadataentry.tools.SyncList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SiSQL extends SQLiteOpenHelper {

	private static final String TABLE_METER_SYNC = "MeterSync";
	private static final String TABLE_OBJECT_CACHE="ObjectCache";
	private static final String TABLE_MISC="MiscData";
	/**
	 * Raising this value runs onUpgrade, which drops every table and so loses all stored meters,
	 * cache entries and values.
	 */
	private static final int VERSION = 9;
	private static final String DBNAME = "SigmaSQL";
	public static final String MISC_IS_DIRTY = "isDirty";
	private Context context;
	private static SiSQL instance;
	/**
	 * The lock is static because each getInstance call makes a new helper, and the synchronized
	 * instance methods lock only one helper.
	 */
	private static final Object MONITOR= new Object();

	public static final synchronized SiSQL getInstance(Context c){
		//In this case returning a new instance rather than a global 
		//shared adapter between all threads. 
		return new SiSQL(c.getApplicationContext());
	}
	
	private SiSQL(Context context) {
		super(context, DBNAME, null, VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE "
				+ TABLE_METER_SYNC
				+ " ( id int not null, serial BLOB NOT NULL, listorder int not null, listname VARCHAR(255) NOT NULL);");
		database.execSQL("CREATE TABLE "+TABLE_OBJECT_CACHE+ " (id VARCHAR(255) not null, dateUpdated LONG NOT NULL,className int NOT NULL, serial BLOB NOT NULL );");
		// value may be null, and name has no unique constraint.
		database.execSQL("CREATE TABLE "+TABLE_MISC+ " (name VARCHAR(255) NOT NULL, value VARCHAR(255))");
		database.execSQL("CREATE INDEX cache_updated ON ObjectCache(dateUpdated)");
		database.execSQL("CREATE INDEX cache_id ON ObjectCache(id)");
		database.execSQL("CREATE INDEX id_updated ON MeterSync(id)");
		database.execSQL("CREATE INDEX id_name ON MeterSync(listname)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// These two DROPs have no IF EXISTS, so they throw if the table is absent.
		database.execSQL("DROP TABLE " + TABLE_METER_SYNC);
		database.execSQL("DROP TABLE "+TABLE_OBJECT_CACHE);
		try {
			database.execSQL("DROP TABLE "+TABLE_MISC);
		}catch(Throwable t){
			//just incase table doesnt exist yet.
		}
		// The tables are rebuilt empty with the current schema.
		onCreate(database);
	}

	/**
	 * A count of -1 appends: the new listorder becomes the current list size, so a list with 3
	 * meters gives the new one order 3 after 0, 1 and 2. getMeters takes MONITOR again inside this
	 * block, which works because Java monitors are reentrant.
	 */
	public void addMeter(Meter m, int count, String listName) throws IOException {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			ObjectOutputStream oo = new ObjectOutputStream(bos);
			oo.writeObject(m);
			oo.close();
			if(count==-1){
				List<Meter> meters = getMeters(listName);
				count = meters.size();
			}
			ContentValues values = new ContentValues();
			values.put("id", m.getId());
			values.put("serial", bos.toByteArray());
			values.put("listorder", count);
			values.put("listname", listName);
			// A plain insert adds a row each time, so adding the same meter to the same list twice
			// stores two rows.
			database.insert(TABLE_METER_SYNC, "id", values);
			AppState.getInstance(context).getSyncList(listName).addMeter(m);
		}
	}
	
	/**
	 * Each call inserts a new row and does not replace one. getValue keeps the value of the last
	 * row the cursor returns.
	 */
	public void setValue(String name, String value){
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			ContentValues values = new ContentValues();
			values.put("name", name);
			values.put("value", value);
			database.insert(TABLE_MISC, null, values);
		}
	}
	
	public String getValue(String name){
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			// Returns null when no row has this name.
			Cursor c = database.rawQuery("SELECT value FROM "+TABLE_MISC+" WHERE name=?", new String[]{name});
			String v = null;
			while(c.moveToNext()){
				v=c.getString(0);
			}
			c.close();
			return v;
		}
	}


	/**
	 * Gives each meter its position in the given list, from 0 to n-1, matching by id within this
	 * list only. The in-memory list is replaced after the lock is released.
	 */
	public void reorderList(List<Meter> meters, String listName) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			int index = 0;
			for(Meter m:meters){
				ContentValues values = new ContentValues();
				values.put("listorder", index++);
				database.update(TABLE_METER_SYNC, values, "id=? AND listname=?", new String[]{Integer.toString(m.getId()), listName});
			}
		}
		SyncList list = AppState.getInstance(context).getSyncList(listName);
		list.setMeters(meters);
	}

	/**
	 * Meters come back in ascending listorder. A row whose class no longer deserializes is deleted
	 * by id alone, which removes that id from every list. Any other failure is logged and the row
	 * is skipped.
	 */
	public List<Meter> getMeters(String listName) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			Cursor c = database.rawQuery("SELECT serial,id,listorder FROM "
					+ TABLE_METER_SYNC + " WHERE listname=? ORDER BY listorder asc", new String[]{listName});
			ArrayList<Meter> meters = new ArrayList<Meter>();
			while (c.moveToNext()) {
				try {
					ByteArrayInputStream bin = new ByteArrayInputStream(c.getBlob(0));
					ObjectInputStream input = new ObjectInputStream(bin);
	                try{
	                	Meter m = (Meter) input.readObject();
	                	meters.add(m);
	                }catch(InvalidClassException ic){
	                	Debug.d("Invalid class for synced meter found(will be automatically removed) - cannot load (developer has changed class format):"+ic.getMessage());
	                	database.delete(TABLE_METER_SYNC, "id=?", new String[]{Integer.toString(c.getInt(1))});
	                }
					input.close();
				} catch (Throwable t) {
					Debug.d(t);
				}
			}
			c.close();
			return meters;
		}
	}
	
	/**
	 * Lists are found only through their rows, so a list with no meters is not returned. An
	 * existing SyncList object is cleared and refilled, and a new one is created only when none
	 * exists, which keeps references held elsewhere valid.
	 */
	public List<SyncList> loadAllLists(){
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			List<SyncList> lists = new ArrayList<SyncList>();
			Cursor c = database.rawQuery("SELECT DISTINCT listname FROM "+TABLE_METER_SYNC, null);
			while(c.moveToNext()){
				String listName = c.getString(0);
				List<Meter> meters = getMeters(listName);
				SyncList slist = AppState.getInstance(context).getSyncList(listName);
				if(slist==null){
					slist = AppState.getInstance(context).createSyncList(listName);
				}else
					slist.clear();
				slist.setMeters(meters);
				lists.add(slist);
			}
			c.close();
			return lists;
		}
	}
	
	/**
	 * Changes only the database rows, runs outside MONITOR, and leaves the in-memory SyncList as
	 * it is.
	 */
	public void deleteList(String name){
		SQLiteDatabase database = this.getWritableDatabase();
		database.delete(TABLE_METER_SYNC, "listname=?",	new String[] {name});
	}
	
	/**
	 * Renames only the database rows, outside MONITOR; the in-memory list keyed by the old name is
	 * not changed here.
	 */
	public void renameList(String oldName, String newName){
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("listname", newName);
		database.update(TABLE_METER_SYNC, values, "listname=?", new String[]{oldName});
	}
	
	
	/**
	 * Looks up the id across all lists and returns the first matching row. It returns null if
	 * there is no row or the row cannot be read.
	 */
	public Meter getMeter(int id) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			Cursor c = database.rawQuery("SELECT serial FROM "
					+ TABLE_METER_SYNC + " WHERE id=" + id, null);
			Meter m=null;
			if (c != null && c.moveToNext()) {
				try {
					ByteArrayInputStream bin = new ByteArrayInputStream(c.getBlob(0));
					ObjectInputStream input = new ObjectInputStream(bin);
					m = (Meter) input.readObject();
					input.close();
				} catch(InvalidClassException ic){
                	Debug.d("Invalid class for synced meter found(will be automatically removed) - cannot load (developer has changed class format):"+ic.getMessage());
                	database.delete(TABLE_METER_SYNC, "id=?", new String[]{Integer.toString(id)});
                }catch (Throwable t) {
					Debug.d(t);
				}
			}
			c.close();
			return m;
		}
	}	

	public void clearMeters(String listName) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			// The in-memory list is cleared before the rows are deleted.
			AppState.getInstance(context).getSyncList(listName).clear();
			database.delete(TABLE_METER_SYNC, "listname=?", new String[]{listName});
		}
	}

	public void	removeMeter(Meter m, String listName) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			SyncList list = AppState.getInstance(context).getSyncList(listName);
			if(list!=null)
				list.removeMeter(m);
			// Removes the meter only from the named list, so the same id in other lists is kept.
			database.delete(TABLE_METER_SYNC, "id=? AND listname=?", new String[]{Integer.toString(m.getId()), listName});
		}
	}

	public int countMeters(String listName) {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			// COUNT(*) always yields one row, so an unknown list gives 0.
			Cursor c = database.rawQuery("SELECT COUNT(*) AS count FROM " +TABLE_METER_SYNC + " WHERE listname=?", new String[]{listName});
			c.moveToNext();
			int count=c.getInt(0);
			c.close();
			return count;
		}
	}

	/**
	 * Checks the memory cache first, then the database under the key "id:className". For example,
	 * id 42 of com.a.Foo uses the key "42:com.a.Foo", with quotes and spaces replaced by
	 * underscores. Read errors, including a failed cast, are logged and give null.
	 */
	public ItemProxy storeGetItemProxy(Class classType, int id, long serverSideDateUpdated) {
		ItemProxy it = ItemCache.get(classType, id);

		if (it == null) {
			// not in the memory cache, try the database
			String key = (Integer.toString(id) + ":" + classType.getName()).replace("\"", "_").replace(" ", "_");
			try {
				it = (ItemProxy)storeGetData(key, classType);
			} catch (Throwable t) {
				Debug.d(t);
				it = null;
			}
		}
		return it;
	}

	public void storePutItemProxy(ItemProxy item)
			throws IOException {
		ItemCache.put(item);
		Debug.d("StoreProxy:" + item.getId() + " " + item.getClass() + " "
				+ item.getName());
		// The key uses the item's runtime class, so a later lookup finds it only when the same
		// class is passed.
		String key = (Integer.toString(item.getId()) + ":" + item.getClass()
				.getName()).replace("\"", "_").replace(" ", "_");
		this.storePutData(key, item);
	}

	public synchronized void storePutData(String okey, Object data)
			throws IOException {
		
		// Keys are cleaned again here, and cleaning an already clean key changes nothing.
		String key = okey.replace("\"", "_").replace(" ", "_");
		ByteArrayOutputStream bos = new ByteArrayOutputStream(8000);
		ObjectOutputStream oo = new ObjectOutputStream(bos);
		oo.writeObject(data);
		oo.close();
		ContentValues values = new ContentValues();
		values.put("id", key);
		values.put("serial", bos.toByteArray());
		// Stores the hash code of the class name, not the name itself.
		values.put("className", data.getClass().getName().hashCode());
		values.put("dateUpdated", System.currentTimeMillis());
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			// Deleting before inserting keeps at most one row per key and refreshes dateUpdated
			// for expiry.
			database.delete(TABLE_OBJECT_CACHE, "id=?", new String[]{key});
			if(database.insertOrThrow(TABLE_OBJECT_CACHE, "id", values)==-1)
				throw new RuntimeException("Object NULL for key: "+key);
		}
	}

	
	/**
	 * Returns null when the key is missing or the stored bytes cannot be deserialized.
	 */
	public synchronized Object storeGetData(String okey, Class clazz)
			throws IOException {

		String key = okey.replace("\"", "_").replace(" ", "_");
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			Cursor c = database.rawQuery("SELECT serial FROM "	+ TABLE_OBJECT_CACHE + " WHERE id=?", new String[]{key});
			Object o=null;
			if (c != null && c.getCount()>0) {
				c.moveToNext();
				try {
	                ByteArrayInputStream bin = new ByteArrayInputStream(c.getBlob(0));
	                ObjectInputStream input = new ObjectInputStream(bin);
	                o =  input.readObject();
	                input.close();
				} catch (Throwable t) {
					Debug.d(t);
				}
			}
			c.close();
			return o;
		}
	}

	public boolean hasItemsInObjectSync() {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			long count = DatabaseUtils.queryNumEntries(database, TABLE_OBJECT_CACHE);
			return count>0;
		}
	}

	public void expireOldCacheItems() {
		// 1000*60*60*24 is 86,400,000, which fits in an int. Multiplying by 14 in the long gives
		// 1,209,600,000 ms, so rows stored more than 14 days ago are deleted.
		long millis14Days = 1000*60*60*24;
		millis14Days*=14;
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			database.execSQL("DELETE FROM "+TABLE_OBJECT_CACHE+" WHERE dateUpdated < "+(System.currentTimeMillis()-millis14Days));
		}
	}

	public void clearObjectSyncTable() {
		SQLiteDatabase database = this.getWritableDatabase();
		synchronized(MONITOR){
			database.delete(TABLE_OBJECT_CACHE, null, null);
		}
	}

}

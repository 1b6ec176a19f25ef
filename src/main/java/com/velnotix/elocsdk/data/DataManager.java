/*
 * Keeps the lock SDK's local SQLite store and its in-memory caches of locks, unlock keys, grants,
 * ads, ad links and ad events. Server JSON arrives through updateLocks, updateGrants and putAd,
 * which rewrite tables inside transactions and rebuild the sorted caches. Readers fill those
 * caches lazily with loadLocks or loadGrants whenever they are null. One shared instance is handed
 * out through a weak reference. The default lock is tracked twice: as an index into the sorted
 * lock array and as the is_main flag in the lock table. Most lock and grant writers then notify
 * the matching OnChangeListener, if one is set.
 */
package com.velnotix.elocsdk.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestAdEventUpload;
import com.velnotix.elocsdk.network.request.RequestAdGet;
import com.velnotix.elocsdk.network.request.RequestLockGetKey;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
	/**
	 * DatabaseHelper.onUpgrade has one branch for each of versions 8, 7 and 6, and one that covers
	 * 5 and below.
	 */
	private static final String DATABASE_NAME = "eloc_lock.db";
	private static final int DATABASE_VERSION = 9;
	private static final String TABLE_VAR = "var";
	private static final String TABLE_KEY = "key";
	private static final String TABLE_LOCK = "lock";
	private static final String TABLE_GRANT = "grant";
	private static final String TABLE_AD = "ad";
	private static final String TABLE_ADL = "ad_link";
	private static final String TABLE_ADE = "ad_event";
	private static final String KEY_VAR_NAME = "name";
	private static final String KEY_VAR_VALUE = "value";
	private static final String KEY_ID = "_id";
	private static final String KEY_KEY_LOCK_ID = "id";
	private static final String KEY_KEY_EXPIRES_IN = "expires_in";
	private static final String KEY_KEY_KEY = "key";
	/**
	 * Column names visible within the package; getExtraInfo passes these names to ExtraInfo.set as
	 * keys, so renaming a column also changes those keys.
	 */
	static final String KEY_LOCK_SN = "sn";
	static final String KEY_LOCK_NAME = "name";
	static final String KEY_LOCK_LOCK_TYPE = "lock_type";
	static final String KEY_LOCK_USER_TYPE = "user_type";
	static final String KEY_LOCK_BLE_KEY = "lock_ble_key";
	static final String KEY_LOCK_ADD_AT = "add_at";
	static final String KEY_LOCK_UNLOCK_AT = "unlock_at";
	static final String KEY_LOCK_UNLOCK_COUNT = "unlock_count";
	static final String KEY_LOCK_GRANT_OWNER_ID = "grant_owner_id";
	static final String KEY_LOCK_GRANT_OWNER_NAME = "grant_owner_name";
	static final String KEY_LOCK_GRANT_ID = "grant_id";
	static final String KEY_LOCK_GRANT_START_AT = "grant_start_at";
	static final String KEY_LOCK_GRANT_END_AT = "grant_end_at";
	static final String KEY_LOCK_GRANT_MSG = "grant_msg";
	static final String KEY_LOCK_IS_MAIN = "is_main";
	static final String KEY_LOCK_GRANT_OWNER_ZONE = "grant_owner_zone";
	static final String KEY_LOCK_GRANT_TOTAL_COUNT = "grant_total_count";
	static final String KEY_LOCK_GRANT_REMAIN_COUNT = "grant_remain_count";
	static final String KEY_LOCK_FILTERS = "filters";
	static final String KEY_LOCK_POWER = "power";
	static final String KEY_LOCK_UNLOCK_MODE = "unlock_mode";
	static final String KEY_GRANT_USER_ID = "grant_user_id";
	static final String KEY_GRANT_USER_NAME = "grant_user_name";
	static final String KEY_GRANT_LOCK_ID = "lock_id";
	static final String KEY_GRANT_COUNT = "count";
	static final String KEY_GRANT_START_AT = "start_at";
	static final String KEY_GRANT_END_AT = "end_at";
	static final String KEY_GRANT_MSG = "msg";
	static final String KEY_GRANT_CREATED_AT = "created_at";
	static final String KEY_GRANT_UPDATED_AT = "updated_at";
	static final String KEY_GRANT_FILTERS = "filters";
	static final String KEY_GRANT_USER_ZONE = "grant_user_zone";
	private static final String KEY_AD_IMG = "img";
	private static final String KEY_AD_URL = "url";
	private static final String KEY_AD_CACHED = "cached";
	private static final String KEY_AD_VERSION = "version";
	private static final String KEY_ADL_AD_ID = "ad_id";
	private static final String KEY_ADL_LOCK_ID = "lock_id";
	private static final String KEY_ADL_SCORE = "score";
	private static final String KEY_ADE_EVENT_ID = "event_id";
	private static final String KEY_ADE_AD_ID = "ad_id";
	private static final String KEY_ADE_LOCK_ID = "lock_id";
	private static final String KEY_ADE_TIME = "event_time";
	private static final String KEY_ADE_EVENT_TYPE = "event_type";
	private static final String KEY_RANK = "rank";
	private static final String KEY_UPDATED = "updated";
	/**
	 * Selection on the primary key, shared by lock, grant, key and ad lookups; its single ? is
	 * filled with the id as a string.
	 */
	private static final String QUERY_ID_EQ = KEY_ID + "=?";
	/**
	 * LIMIT clause in offset,count form: skip 0 rows and return 1.
	 */
	private static final String QUERY_FIRST = "0,1";
	private static final String[] QUERY_COUNT = {"count(*)"};
	private static final String QUERY_KEY_LOCK_ID_EQ = KEY_KEY_LOCK_ID + "=?";
	/**
	 * Matches one ad-to-lock link; putAd deletes with it before each insert, so each pair is
	 * stored once.
	 */
	private static final String QUERY_ADL_AD_ID_LOCK_ID_EQ = KEY_ADL_AD_ID + "=? and " + KEY_ADL_LOCK_ID + "=?";
	/**
	 * Column sets for putAd's snapshot, getAd and the weighted pick; getRandomAd reads link index
	 * 0 as the ad id and index 1 as the score.
	 */
	private static final String[] QUERY_KEY_AD_SIMPLE = {KEY_ID, KEY_AD_IMG, KEY_AD_VERSION};
	private static final String[] QUERY_KEY_AD_SHOW = {KEY_ID, KEY_AD_IMG, KEY_AD_URL};
	private static final String[] QUERY_KEY_ADL_SIMPLE = {KEY_ADL_AD_ID, KEY_ADL_SCORE};
	/**
	 * Column order is relied on by position: loadLocks and initLockById read index 0 as id, 1
	 * name, 2 rank, 3 owner name, 4 grant id, 5 the is_main flag, 6 sn, 7 BLE key and 8 unlock
	 * mode.
	 */
	private static final String[] QUERY_LOCK_SIMPLE = new String[]{KEY_ID, KEY_LOCK_NAME, KEY_RANK, KEY_LOCK_GRANT_OWNER_NAME, KEY_LOCK_GRANT_ID, KEY_LOCK_IS_MAIN, KEY_LOCK_SN, KEY_LOCK_BLE_KEY, KEY_LOCK_UNLOCK_MODE};
	/**
	 * Columns copied by name in getExtraInfo(Lock); power is read only through this list.
	 */
	private static final String[] QUERY_LOCK_EXTRA = new String[]{KEY_LOCK_LOCK_TYPE, KEY_LOCK_USER_TYPE, KEY_LOCK_ADD_AT, KEY_LOCK_UNLOCK_AT, KEY_LOCK_UNLOCK_COUNT, KEY_LOCK_GRANT_OWNER_ID, KEY_LOCK_GRANT_START_AT, KEY_LOCK_GRANT_END_AT, KEY_LOCK_GRANT_TOTAL_COUNT, KEY_LOCK_GRANT_REMAIN_COUNT, KEY_LOCK_GRANT_MSG, KEY_LOCK_FILTERS, KEY_LOCK_POWER};
	/**
	 * Positions 0 to 2 feed the Grant constructor in loadGrants.
	 */
	private static final String[] QUERY_GRANT_SIMPLE = new String[]{KEY_ID, KEY_GRANT_LOCK_ID, KEY_GRANT_USER_NAME};
	private static final String[] QUERY_GRANT_EXTRA = new String[]{KEY_GRANT_COUNT, KEY_GRANT_START_AT, KEY_GRANT_END_AT, KEY_GRANT_MSG, KEY_GRANT_CREATED_AT, KEY_GRANT_UPDATED_AT, KEY_GRANT_FILTERS};
	private static final String[] QUERY_LOCK_LOG = new String[]{KEY_LOCK_UNLOCK_COUNT};

	/**
	 * JSON field names in server responses, which updateLocks, updateGrants and putAd map onto the
	 * KEY_ column names; several differ, such as times for the grant count column.
	 */
	private static final String PARAM_GRANT_ID = "id";
	private static final String PARAM_GRANT_LOCK_ID = "lock_id";
	private static final String PARAM_GRANT_USER_ID = "grant_user_id";
	private static final String PARAM_GRANT_USER_NAME = "grant_user_name";
	private static final String PARAM_GRANT_COUNT = "times";
	private static final String PARAM_GRANT_START_AT = "start_at";
	private static final String PARAM_GRANT_END_AT = "end_at";
	private static final String PARAM_GRANT_MSG = "msg";
	private static final String PARAM_GRANT_CREATED_AT = "created_at";
	private static final String PARAM_GRANT_UPDATED_AT = "updated_at";
	private static final String PARAM_GRANT_FILTERS = "filters";
	private static final String PARAM_GRANT_USER_ZONE = "grant_user_zone";
	private static final String PARAM_LOCK_ID = "lock_id";
	private static final String PARAM_LOCK_NAME = "lock_name";
	private static final String PARAM_LOCK_LOCK_TYPE = "lock_type";
	private static final String PARAM_LOCK_USER_TYPE = "type";
	private static final String PARAM_LOCK_SN = "lock_sn";
	private static final String PARAM_LOCK_BLE_KEY = "ble_sign_key";
	private static final String PARAM_LOCK_ADD_AT = "add_time";
	private static final String PARAM_LOCK_UNLOCK_AT = "last_unlock_datetime";
	private static final String PARAM_LOCK_UNLOCK_COUNT = "unlock_times";
	private static final String PARAM_LOCK_GRANT_OWNER_ID = "user_id";
	private static final String PARAM_LOCK_GRANT_OWNER_NAME = "user_name";
	private static final String PARAM_LOCK_GRANT_ID = "grant_id";
	private static final String PARAM_LOCK_GRANT_START_AT = "grant_start_at";
	private static final String PARAM_LOCK_GRANT_END_AT = "grant_end_at";
	private static final String PARAM_LOCK_GRANT_MSG = "grant_msg";
	private static final String PARAM_LOCK_GRANT_OWNER_ZONE = "user_zone";
	private static final String PARAM_LOCK_GRANT_TOTAL_COUNT = "grant_total_times";
	private static final String PARAM_LOCK_GRANT_REMAIN_COUNT = "grant_remain_times";
	private static final String PARAM_LOCK_FILTERS = "filters";
	private static final String PARAM_AD_AD_ID = "id";
	private static final String PARAM_AD_URL = "redirect_url";
	private static final String PARAM_AD_IMG = "img_url";
	private static final String PARAM_AD_VERSION = "version";
        /**
         * Lock user type for which updateLocks stores no grant owner name.
         */
        private static final String VALUE_LOCK_USER_TYPE_USER = "user";
	private static final String PARAM_ADL_AD_ID = "id";
	private static final String PARAM_ADL_LOCK_ID = "lock_id";
	private static final String PARAM_ADL_SCORE = "score";

        
	/**
	 * Shared instance held weakly. Once no caller holds it, the garbage collector may clear it,
	 * and newInstance then builds a fresh one with empty caches.
	 */
	private volatile static WeakReference<DataManager> locksManager = null;
	/**
	 * Lock cache sorted with Arrays.sort; null means not loaded, and the lock readers call
	 * loadLocks first in that case.
	 */
	private volatile Lock[] locks = null;
	/**
	 * Grant cache; while it is null the grant readers call loadGrants, which also rebuilds
	 * grantsGroup, grantWithHeader and grantById.
	 */
	private volatile Grant[] grants = null;
	/**
	 * Grants split into one array per lock id, in the sorted order that groupGrants builds.
	 */
	private volatile Grant[][] grantsGroup = null;
	/**
	 * Flat list for a sectioned display: each lock id, boxed as an Integer, is followed by that
	 * lock's grants.
	 */
	private volatile Object[] grantWithHeader = null;
	/**
	 * Position of the default lock in the sorted locks array. setDefaultLockByIndex keeps it in
	 * step with the is_main row, and loadLocks and updateLocks rebuild it.
	 */
	private volatile int defaultLockIndex;
	/**
	 * Locks keyed by lock id; initLockById may also fill it one lock at a time while locks is
	 * null.
	 */
	private volatile SparseArray<Lock> lockById = null;
	private volatile SparseArray<Grant> grantById = null;
	private volatile OnChangeListener onLocksChangeListener = null;
	private volatile OnChangeListener onGrantsChangeListener = null;
	/**
	 * Writable database opened once in the constructor and used for every read and write.
	 */
	private SQLiteDatabase database = null;

	/**
	 * getWritableDatabase creates or upgrades the schema through DatabaseHelper before it returns,
	 * so the constructor does disk work on the calling thread.
	 */
	private DataManager(Context context) {
		super();
		SQLiteOpenHelper helper = new DatabaseHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Returns the live instance if the weak reference still holds one, otherwise builds a new one.
	 * The method is synchronized so two callers cannot each create an instance.
	 */
	public static synchronized DataManager newInstance(Context context) {
		DataManager locksManager = null;
		if (DataManager.locksManager != null) {
			locksManager = DataManager.locksManager.get();
		}
		if (locksManager == null) {
			locksManager = new DataManager(context);
			DataManager.locksManager = new WeakReference<DataManager>(locksManager);
		}
		return locksManager;
	}

	/**
	 * Returns null before the first newInstance call or after the instance has been collected, so
	 * callers must check the result.
	 */
	public static DataManager getInstance() {
		if (locksManager != null) {
			return locksManager.get();
		} else {
			return null;
		}
	}

        
        /**
         * Tops up unlock keys from the server. For each cached lock whose isGrant, isOffline and
         * isBle all return false, it counts the stored keys, and at 100 or fewer it starts a
         * request for 10 more. For example, a lock with 100 keys triggers a request and one with
         * 101 does not.
         */
        public void checkKeysSize(){
            if(locks == null) {
			loadLocks();
        	} 
                
                for(Lock aLock:locks){
                    if(!aLock.isGrant()) {
                        if(!aLock.isOffline()) {
				if(!aLock.isBle()){
                                    
					int size = getKeySize(aLock.getLockId());
                                        if(size <= 100) {
						new HttpTask(new RequestLockGetKey(aLock, 10)).start();
					}
                                        
				}
                            
                        }
                    }
                }
            
            
            
        }
        
        
	/**
	 * Replaces every stored key of the key's lock with this one: the delete runs first, so the
	 * lock ends with exactly one row. Returns the new row id, which SQLiteDatabase.insert gives as
	 * -1 on failure.
	 */
	public synchronized long putOfflineKey(final Key key) {
		ContentValues values = new ContentValues();
		values.put(KEY_KEY_LOCK_ID, key.getLock().getLockId());
		values.put(KEY_KEY_KEY, key.getData());
		values.put(KEY_KEY_EXPIRES_IN, key.getExpire());
		database.delete(TABLE_KEY, QUERY_KEY_LOCK_ID_EQ, new String[] {String.valueOf(key.getLock().getLockId())});
		long rowId = database.insert(TABLE_KEY, null, values);
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
		return rowId;
	}

	/**
	 * Adds each byte array as a new key row for the lock and keeps the existing ones. The
	 * ContentValues keeps the lock id across the loop and only the key column is overwritten.
	 * expires_in is never set, so these rows store null, which getKey reads as an expiry of 0.
	 */
	public synchronized void putKeys(final Lock lock, final byte[][] array) {
		ContentValues values = new ContentValues();
		values.put(KEY_KEY_LOCK_ID, lock.getLockId());
		for (byte[] data:array) {
			values.put(KEY_KEY_KEY, data);
			database.insert(TABLE_KEY, null, values);
		}
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Returns the oldest key row of the lock (lowest autoincrement _id), or null for grant locks
	 * and for locks with no keys. A key that fails isValid is deleted and null is returned, so the
	 * next call sees the following key.
	 */
	public synchronized Key getKey(final Lock lock) {
		if (lock.isGrant()) {
			return null;
		} else {
			Key key;
			byte[] data;
			Cursor cursor = simpleQueryFirst(TABLE_KEY, new String[] {KEY_ID, KEY_KEY_KEY, KEY_KEY_EXPIRES_IN}, QUERY_KEY_LOCK_ID_EQ, new String[]{String.valueOf(lock.getLockId())}, KEY_ID);
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				data = cursor.getBlob(1);
                                  int kid = cursor.getInt(0);
				long expire = 0;
				// A null expires_in, as stored by putKeys, leaves expire at 0.
				if (cursor.getType(2) == Cursor.FIELD_TYPE_INTEGER) {
					expire = cursor.getLong(2);
				}
	                   key = new Key(kid, lock, data, expire);
                      
			} else {
				key = null;
			}
			cursor.close();
			if (key == null || key.isValid()) {
				return key;
			} else {
				deleteKey(key);
				return null;
			}
		}
	}

	/**
	 * Deletes by row id. Ids in the autoincrement key table start at 1, so a key with kid 0 or
	 * less has no row and is ignored without notifying.
	 */
	public synchronized void deleteKey(final Key key) {
                int kid = key.getKid();
		if(kid > 0) {
 			database.delete(TABLE_KEY, QUERY_ID_EQ, new String[] {String.valueOf(kid)});
			if (onLocksChangeListener != null) {
				onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
			}
		}
	}

	/**
	 * Removes every key of the lock; unlike the other key writers, it sends no change
	 * notification.
	 */
	public synchronized void deleteKeysByLockId(final Lock lock) {
		database.delete(TABLE_KEY, QUERY_KEY_LOCK_ID_EQ, new String[] {String.valueOf(lock.getLockId())});
	}

	/**
	 * True when the default lock is not the last in sorted order; with no locks, index 0 is not
	 * below -1, so the result is false.
	 */
	public boolean hasNext() {
		if (locks == null) {
			loadLocks();
		}
		return defaultLockIndex < locks.length - 1;
	}

	public boolean hasPrev() {
		if (locks == null) {
			loadLocks();
		}
		return defaultLockIndex > 0;
	}

	/**
	 * Advances the default lock with wraparound: with 3 locks, index 2 becomes (2+1)%3 = 0. With 0
	 * or 1 lock nothing changes.
	 */
	public void moveToNextCircle() {
		if (locks == null) {
			loadLocks();
		}
		if (locks.length > 1) {

			setDefaultLockByIndex((defaultLockIndex + 1) % locks.length);
		}
        }

	/**
	 * Steps back with wraparound; adding locks.length keeps the operand non-negative, so index 0
	 * of 3 becomes (0-1+3)%3 = 2.
	 */
	public void moveToPrevCircle() {
		if (locks == null) {
			loadLocks();
		}
		if (locks.length > 1) {
			setDefaultLockByIndex((defaultLockIndex - 1 + locks.length) % locks.length);
		}
        }

    /**
     * Indexes out of range are ignored. The index is updated before the database flag, so the
     * cache reflects the choice at once.
     */
    public void setDefaultLockByIndex(int index) {
		if (locks == null) {
			loadLocks();
		}
		if (index >= 0 && index < locks.length) {
			defaultLockIndex = index;
			setDefaultLockById(locks[index].getLockId());
		}
	}

	/**
	 * Checks that the lock row exists, then in one transaction clears is_main on every flagged row
	 * and sets it to 1 on this row, so at most one row carries the flag. If the transaction does
	 * not complete, endTransaction rolls both updates back. Listeners are notified even when no
	 * such row exists.
	 */
	synchronized private void setDefaultLockById(int lockId) {
		Cursor cursor = simpleQuery(TABLE_LOCK, QUERY_COUNT, QUERY_ID_EQ, new String[] {String.valueOf(lockId)});
		cursor.moveToFirst();
		if (cursor.getInt(0) > 0) {
			ContentValues values = new ContentValues();
			try {
				database.beginTransaction();
				values.putNull(KEY_LOCK_IS_MAIN);
				database.update(TABLE_LOCK, values, KEY_LOCK_IS_MAIN + " is not null", null);
				values.put(KEY_LOCK_IS_MAIN, 1);
				database.update(TABLE_LOCK, values, QUERY_ID_EQ, new String[] {String.valueOf(lockId)});
				database.setTransactionSuccessful();
			} finally {
				database.endTransaction();
			}
		}
		cursor.close();
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Clamps an index left stale after the lock list shrank: index 4 with 3 locks becomes 2.
	 * Returns null only when there are no locks.
	 */
	public Lock getDefaultLock() {
		if (locks == null) {
			loadLocks();
		}
		if (defaultLockIndex >= locks.length) {
			if (locks.length > 0) {
				defaultLockIndex = locks.length - 1;
			} else  {
				return null;
			}
		}
		return locks[defaultLockIndex];
	}

	public int getDefaultLockIndex() {
		return defaultLockIndex;
	}

	/**
	 * Returns the lock that sits offset places from the default, with wraparound; with 4 locks and
	 * default 0, offset -1 gives index 3. The offset must be at least -locks.length so the sum
	 * stays non-negative. Returns null when there are fewer than 2 locks.
	 */
	public Lock getLockOffsetCircle(int offset) {
		if (locks == null) {
			loadLocks();
		}
		if (locks.length > 1) {
			return locks[(defaultLockIndex + offset + locks.length) % locks.length];
		} else {
			return null;
		}
	}

	/**
	 * Rebuilds the lock cache from every lock row. A non-null is_main (column 5) marks the
	 * default; if several rows are flagged, the last one read wins. After sorting, binarySearch
	 * finds the default's new position, or index 0 is used when no row is flagged. locks is
	 * assigned last, so unsynchronized readers, which test locks for null, never see it before
	 * lockById is set.
	 */
	synchronized private void loadLocks() {
		Cursor cursor = simpleQuery(TABLE_LOCK, QUERY_LOCK_SIMPLE, null, null);
		int size = cursor.getCount();
		Lock[] locks = new Lock[size];
		Lock mainLock = null;
		SparseArray<Lock> lockById = new SparseArray<Lock>();
		for (int i = 0;i < size; i ++) {
			cursor.moveToPosition(i);
			locks[i] = new Lock(
                            cursor.getInt(0) /*lockId*/, 
                            cursor.getString(1) /*lockName*/, 
                            cursor.getInt(2) /*rank*/, 
                            cursor.getString(3) /*grantOwnerName*/, 
                            cursor.getLong(4) /*grantId*/, 
                            cursor.getString(6) /*sn*/,
                            cursor.getString(7) /*bleKey*/,
                            cursor.getInt(8) /*unlockMode*/
                            );
			if (cursor.getType(5) != Cursor.FIELD_TYPE_NULL) {
				mainLock = locks[i];
			}
			lockById.put(locks[i].getLockId(), locks[i]);
		}
                cursor.close();
		Arrays.sort(locks);
		this.lockById = lockById;
		defaultLockIndex = mainLock != null ? Arrays.binarySearch(locks, mainLock) : 0;
		this.locks = locks;
	}

	/**
	 * Returns null for an index outside the sorted array instead of throwing.
	 */
	public Lock getLockByIndex(int index) {
		if (locks == null) {
			loadLocks();
		}
		if (index >= 0 && index < locks.length) {
			return locks[index];
		} else {
			return null;
		}
	}

	/**
	 * Looks up through lockById, which loadLocks fills together with locks.
	 */
	public Lock getLockById(int lockId) {
		if (locks == null) {
			loadLocks();
		}
		return lockById.get(lockId);
	}

	/**
	 * Returns the cached array itself, so any change a caller makes alters the cache.
	 */
	public Lock[] getLocks() {
		if (locks == null) {
			loadLocks();
		}
		return locks;
	}

	public int getLockSize() {
		if (locks == null) {
			loadLocks();
		}
		return locks.length;
	}

	/**
	 * Loads locks first if needed, then rebuilds the grant cache from every grant row, sorts it
	 * and regroups it by lock id. grantById keys are grant ids cast to int; getGrantById applies
	 * the same cast, so lookups match for ids within int range.
	 */
	private synchronized void loadGrants() {
		if (locks == null) {
			loadLocks();
		}
		Cursor cursor = simpleQuery(TABLE_GRANT, QUERY_GRANT_SIMPLE, null, null);
		int size = cursor.getCount();
		Grant[] grants = new Grant[size];
		SparseArray<Grant> grantById = new SparseArray<Grant>(size);
		for (int i = 0;i < size; i ++) {
			cursor.moveToPosition(i);
			long grantId = cursor.getLong(0);
			grants[i] = new Grant(grantId, cursor.getInt(1), cursor.getString(2));
			grantById.put((int) grantId, grants[i]);
		}
                cursor.close();
		Arrays.sort(grants);
		groupGrants(grants);
		this.grants = grants;
		this.grantById = grantById;
	}

	public Grant[] getGrants() {
		if (grants == null) {
			loadGrants();
		}
		return grants;
	}

	public int getGrantsSize() {
		if (grants == null) {
			loadGrants();
		}
		return grants.length;
	}

	/**
	 * loadGrants and updateGrants both call groupGrants before assigning grants, so a non-null
	 * grants means the groups are ready.
	 */
	public Grant[][] getGrantsGroup() {
		if (grants == null) {
			loadGrants();
		}
		return grantsGroup;
	}

	/**
	 * Expects grants sorted so that equal lock ids sit next to each other. Example: lock ids [3,
	 * 3, 5] give grantWithHeader [3, g0, g1, 5, g2], grantsGroup [[g0, g1], [g2]] and indexes 0,
	 * 1, 0 set on the grants. An empty array gives an empty list and no groups.
	 */
	private void groupGrants(final Grant[] grants) {
		int size = grants.length;
		Vector<Object> vector = new Vector<Object>();
		int groupCount = 0;
		for (int j = 0;j < size; j ++) {
			// First pass: counts runs and inserts the lock id as a header before each run.
			if (j == 0 || grants[j - 1].getLockId() != grants[j].getLockId()) {
				groupCount ++;
				vector.add(grants[j].getLockId());
			}
			vector.add(grants[j]);
		}
		grantWithHeader = vector.toArray();

		Grant[][] groups = new Grant[groupCount][];
		int runLength;
		Grant grant;
		int runStart = 0;
		int group = 0;
		for (int i = 0;i < size; i ++) {
			grant = grants[i];
			// Each grant gets its position within its own lock's run.
			grant.setIndex(i - runStart);
			// A run ends at the last grant or where the next lock id differs; that run is copied
			// into its own group array.
			if (i == size - 1 || grants[i].getLockId() != grants[i + 1].getLockId()) {
				runLength = i - runStart + 1;
				Grant[] array = new Grant[runLength];
				System.arraycopy(grants, runStart, array, 0, runLength);
				groups[group] = array;
				group ++;
				runStart = i + 1;
			}
		}
		grantsGroup = groups;
	}

	/**
	 * Removes the lock and its keys, then reloads the cache from the table; grant and ad link rows
	 * for the lock stay in place.
	 */
	public synchronized void deleteLockById(int lockId) {
 		database.delete(TABLE_LOCK, QUERY_ID_EQ, new String[] {String.valueOf(lockId)});
		database.delete(TABLE_KEY, QUERY_KEY_LOCK_ID_EQ, new String[] {String.valueOf(lockId)});
		loadLocks();
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Removes one grant and reloads the grant cache and groups before notifying.
	 */
	public synchronized void deleteGrantById(long grantId) {
 		database.delete(TABLE_GRANT, QUERY_ID_EQ, new String[] {String.valueOf(grantId)});
		loadGrants();
		if (onGrantsChangeListener != null) {
			onGrantsChangeListener.onChange(OnChangeListener.CHANGE_TYPE_GRANT);
		}
	}

	/**
	 * Clears the var, lock, grant and key tables and drops the lock and grant caches, so the next
	 * read reloads them. The ad tables and ad events are kept, and no listener is notified.
	 */
	public synchronized void deleteAll() {
		database.delete(TABLE_VAR, null, null);
		database.delete(TABLE_LOCK, null, null);
		database.delete(TABLE_GRANT, null, null);
		database.delete(TABLE_KEY, null, null);
		locks = null;
		// initLockById reads lockById without reloading.
		lockById = null;
		grants = null;
	}

	/**
	 * Syncs the lock table to the server list with a mark-and-sweep. Every row gets updated set to
	 * null, each received lock is written with updated = 1, and rows still null at the end are
	 * deleted. New locks get ranks after the highest rank read before the sweep. A JSONException
	 * from a malformed entry leaves the caches as they were and rolls back every table change.
	 */
	public synchronized void updateLocks(final JSONArray jsonArray) throws JSONException {
		// max(rank) over an empty table is NULL, which getInt reads as 0, so the first new lock
		// gets rank 1.
		Cursor cursor = simpleQuery(TABLE_LOCK, new String[] {"max(" + KEY_RANK + ")"}, null, null);
		cursor.moveToFirst();
		int rank = cursor.getInt(0);
                cursor.close();
		try {
			database.beginTransaction();
                        ContentValues values = new ContentValues();
			// Mark step: clear the flag on every row; each received lock sets it back to 1.
			values.putNull(KEY_UPDATED);
			database.update(TABLE_LOCK, values, null, null);
			int lockId;
			String lockSn;
			String lockName;
                        String lockBleKey;
			String lockType;
			String lockUserType;
			Lock[] locks = new Lock[jsonArray.length()];
			SparseArray<Lock> lockById = new SparseArray<Lock>();
                        int unlockMode = 0;
			int lockRank;
			int isMain;
                        String lockGrantOwnerName = null;
			Lock mainLock = null;

                        
			for (int i = 0; i < locks.length; i ++) {
				values.clear();
				values.put(KEY_UPDATED, 1);
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				values.put(KEY_ID, lockId = jsonObject.getInt(PARAM_LOCK_ID));
				values.put(KEY_LOCK_SN, lockSn = jsonObject.getString(PARAM_LOCK_SN));
				values.put(KEY_LOCK_NAME, lockName = jsonObject.getString(PARAM_LOCK_NAME));
                                // optString returns an empty string when the field is absent,
                                // which satisfies the not-null lock_type column; getString would
                                // throw instead.
                                values.put(KEY_LOCK_LOCK_TYPE, lockType = jsonObject.optString(PARAM_LOCK_LOCK_TYPE));
				values.put(KEY_LOCK_USER_TYPE, lockUserType = jsonObject.getString(PARAM_LOCK_USER_TYPE));
                                values.put(KEY_LOCK_BLE_KEY, lockBleKey = jsonObject.optString(PARAM_LOCK_BLE_KEY));
                                
				values.put(KEY_LOCK_ADD_AT, jsonObject.optString(PARAM_LOCK_ADD_AT));
				values.put(KEY_LOCK_UNLOCK_AT, jsonObject.optString(PARAM_LOCK_UNLOCK_AT));
				values.put(KEY_LOCK_UNLOCK_COUNT, jsonObject.optLong(PARAM_LOCK_UNLOCK_COUNT));
				values.put(KEY_LOCK_GRANT_OWNER_ID, jsonObject.optLong(PARAM_LOCK_GRANT_OWNER_ID));
				// The owner name is stored and cached as null for the user type; otherwise it is
				// taken from the JSON, with null as the fallback.
				values.put(KEY_LOCK_GRANT_OWNER_NAME, lockUserType.equals(VALUE_LOCK_USER_TYPE_USER) ? (lockGrantOwnerName = null) : (lockGrantOwnerName = jsonObject.optString(PARAM_LOCK_GRANT_OWNER_NAME, null)));
				long lockGrantId;
                                values.put(KEY_LOCK_GRANT_ID, lockGrantId=jsonObject.optLong(PARAM_LOCK_GRANT_ID));
				values.put(KEY_LOCK_GRANT_START_AT, jsonObject.optString(PARAM_LOCK_GRANT_START_AT));
				values.put(KEY_LOCK_GRANT_END_AT, jsonObject.optString(PARAM_LOCK_GRANT_END_AT));
				values.put(KEY_LOCK_GRANT_TOTAL_COUNT, jsonObject.optLong(PARAM_LOCK_GRANT_TOTAL_COUNT));
				values.put(KEY_LOCK_GRANT_REMAIN_COUNT, jsonObject.optLong(PARAM_LOCK_GRANT_REMAIN_COUNT));
				values.put(KEY_LOCK_GRANT_MSG, jsonObject.optString(PARAM_LOCK_GRANT_MSG));
				values.put(KEY_LOCK_FILTERS, jsonObject.optString(PARAM_LOCK_FILTERS));
				// Looks up the stored values that the server does not send.
				Cursor c = simpleQuery(TABLE_LOCK, new String[] {KEY_RANK, KEY_LOCK_IS_MAIN, KEY_LOCK_UNLOCK_MODE}, QUERY_ID_EQ, new String[] {String.valueOf(lockId)});
				if(c.getCount() != 0) {
					// known lock: keep its rank, unlock mode and main flag
					c.moveToFirst();
					lockRank=c.getInt(0);
                                        values.put(KEY_RANK, lockRank);
                                        
                                        unlockMode=c.getInt(2);
                                        values.put(KEY_LOCK_UNLOCK_MODE,unlockMode );
                                        
					if (c.getInt(1) > 0) {
						isMain = 1;
						values.put(KEY_LOCK_IS_MAIN, 1);
					} else {
						isMain = 0;
						values.putNull(KEY_LOCK_IS_MAIN);
					}
                                        // Updated on _id, which is the server lock id, so the columns
                                        // the server does not send (the battery power) are kept.
                                        database.update(TABLE_LOCK, values, QUERY_ID_EQ, new String[] {String.valueOf(lockId)});
                                                      
				}else {
					// new lock: append after the highest rank, the first one becomes main
					values.put(KEY_RANK, ++rank);
					// rank reaches 1 only when the table held no lock rows and this is the first
					// new lock, so only then is the new lock made main. Example: an empty table
					// and two new locks give ranks 1 and 2, with the first as main; after a
					// previous maximum of 4, a new lock gets 5 and no flag.
					if (rank == 1) {
						values.put(KEY_LOCK_IS_MAIN, 1);
						isMain = 1;
					} else {
						values.putNull(KEY_LOCK_IS_MAIN);
						isMain = 0;
					}
					database.insert(TABLE_LOCK, null, values);
					lockRank = rank;
                                        // A new row gets no unlock_mode value, so the cached Lock
                                        // starts at 0, the same value loadLocks reads from the
                                        // null column.
                                        unlockMode = 0;
				}
				lockById.put(lockId, locks[i] = new Lock(lockId, lockName, lockRank, lockGrantOwnerName,  lockGrantId, lockSn,  lockBleKey, unlockMode));
				if (isMain != 0) {
					mainLock = locks[i];
				}

				c.close();
			}
			// Sorts and locates the main lock the same way loadLocks does, so both paths give the
			// same order and default index.
			Arrays.sort(locks);
			this.defaultLockIndex = mainLock != null ? Arrays.binarySearch(locks, mainLock) : 0;
			this.locks = locks;
			this.lockById = lockById;
			// Sweep step: rows the server did not send still have updated set to null and are
			// removed.
			database.delete(TABLE_LOCK, KEY_UPDATED + " is null", null);
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Replaces the whole grant table with the server list inside one transaction and rebuilds the
	 * grant caches. A JSONException also rolls back the delete, leaving the old rows and caches in
	 * place. Missing optional fields become empty strings or 0 through the opt getters.
	 */
	public synchronized void updateGrants(final JSONArray jsonArray) throws JSONException {
		try {
			database.beginTransaction();
			database.delete(TABLE_GRANT, null, null);
			ContentValues values = new ContentValues();
			long grantId;
			int grantLockId;
			String grantUserName;
			Grant[] grants = new Grant[jsonArray.length()];
			SparseArray<Grant> grantById = new SparseArray<Grant>();
			for (int i = 0; i < grants.length; i ++) {
				values.clear();
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// getLong and getInt throw JSONException when id or lock_id is missing, which
				// aborts the whole update.
				values.put(KEY_ID, grantId = jsonObject.getLong(PARAM_GRANT_ID));
				values.put(KEY_GRANT_LOCK_ID, grantLockId = jsonObject.getInt(PARAM_GRANT_LOCK_ID));
				values.put(KEY_GRANT_USER_ID, jsonObject.optLong(PARAM_GRANT_USER_ID));
				values.put(KEY_GRANT_USER_NAME, grantUserName = jsonObject.optString(PARAM_GRANT_USER_NAME));
				values.put(KEY_GRANT_COUNT, jsonObject.optLong(PARAM_GRANT_COUNT));
				values.put(KEY_GRANT_START_AT, jsonObject.optString(PARAM_GRANT_START_AT));
				values.put(KEY_GRANT_END_AT, jsonObject.optString(PARAM_GRANT_END_AT));
				values.put(KEY_GRANT_MSG, jsonObject.optString(PARAM_GRANT_MSG));
                                values.put(KEY_GRANT_CREATED_AT, jsonObject.optString(PARAM_GRANT_CREATED_AT));
				values.put(KEY_GRANT_UPDATED_AT, jsonObject.optString(PARAM_GRANT_UPDATED_AT));
				values.put(KEY_GRANT_FILTERS, jsonObject.optString(PARAM_GRANT_FILTERS));
				database.insert(TABLE_GRANT, null, values);
				grantById.put((int) grantId, grants[i] = new Grant(grantId, grantLockId, grantUserName));
			}
			Arrays.sort(grants);
			groupGrants(grants);
			this.grants = grants;
			this.grantById = grantById;
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		if (onGrantsChangeListener != null) {
			onGrantsChangeListener.onChange(OnChangeListener.CHANGE_TYPE_GRANT);
		}
	}

	/**
	 * Counts the key rows for the lock; checkKeysSize compares the result with 100.
	 */
	synchronized public int getKeySize(int lockId) {
                int keySize = 0;
		Cursor cursor = simpleQuery(TABLE_KEY, QUERY_COUNT, QUERY_KEY_LOCK_ID_EQ, new String[] {String.valueOf(lockId)});
		cursor.moveToFirst();
		keySize = cursor.getInt(0);
                cursor.close();
		return keySize;
	}

	/**
	 * Reads the grant's extra columns and copies each integer or string value into ExtraInfo under
	 * its column name; NULL columns and other types are skipped. Returns null when no row has the
	 * grant's id.
	 */
	synchronized public Grant.ExtraInfo getExtraInfo(Grant grant) {
		Grant.ExtraInfo extraInfo = null;
		Cursor cursor = simpleQuery(TABLE_GRANT, QUERY_GRANT_EXTRA, QUERY_ID_EQ, new String[] {String.valueOf(grant.getGrantId())});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			extraInfo = new Grant.ExtraInfo();
			for (int i = 0, columnCount = cursor.getColumnCount();i < columnCount; i++) {
				String column = cursor.getColumnName(i);
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						extraInfo.set(column, cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						extraInfo.set(column, cursor.getString(i));
						break;
				}
			}
		}
                cursor.close();
		return extraInfo;
	}

	/**
	 * Same copy by column name as the grant version, over QUERY_LOCK_EXTRA; returns null when the
	 * lock row is gone.
	 */
	synchronized public Lock.ExtraInfo getExtraInfo(Lock lock) {
		Lock.ExtraInfo extraInfo = null;
		Cursor cursor = simpleQuery(TABLE_LOCK, QUERY_LOCK_EXTRA, QUERY_ID_EQ, new String[] {String.valueOf(lock.getLockId())});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			extraInfo = new Lock.ExtraInfo();
			for (int i = 0, columnCount = cursor.getColumnCount();i < columnCount; i++) {
				String column = cursor.getColumnName(i);
				switch (cursor.getType(i)) {
					case Cursor.FIELD_TYPE_INTEGER:
						extraInfo.set(column, cursor.getLong(i));
						break;
					case Cursor.FIELD_TYPE_STRING:
						extraInfo.set(column, cursor.getString(i));
						break;
				}
			}
		}
		cursor.close();
		return extraInfo;
	}

	/**
	 * Stores ads from the server in one transaction. When an ad's version changed, the bitmap
	 * cached under its image URL is removed and recycled. Every received image is then requested
	 * through UrlImageViewHelper with the request's cache duration. With deleteOld, the ad and
	 * link tables are emptied first, and ads missing from the new list have their cached bitmaps
	 * dropped. Bitmap cache changes made before an exception are not undone by the rollback.
	 */
	synchronized public void putAd(Context context, final JSONArray jsonArray, boolean deleteOld) {
		try {
			
			database.beginTransaction();
                        
			// Snapshot of the stored ads keyed by id, taken before any delete so deleteOld can
			// still find their image URLs.
			Cursor cursor = simpleQuery(TABLE_AD, QUERY_KEY_AD_SIMPLE, null, null);
			LongSparseArray<RequestAdGet.SimpleAd> oldAds = new LongSparseArray<RequestAdGet.SimpleAd>();
			for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {
				oldAds.put(cursor.getLong(0), new RequestAdGet.SimpleAd(cursor.getLong(0), cursor.getString(1), cursor.getInt(2)));
			}
                        cursor.close();
			RequestAdGet.SimpleAd oldAd;
			if (deleteOld) {
				database.delete(TABLE_AD, null, null);
				database.delete(TABLE_ADL, null, null);
			}
			ContentValues values = new ContentValues();
			ContentValues adl = new ContentValues();
			for (int i = 0, count = jsonArray.length(); i < count; i ++) {
				values.clear();
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				long adId = jsonObject.getLong(PARAM_AD_AD_ID);
				values.put(KEY_ID, adId);
				String url = jsonObject.getString(PARAM_AD_IMG);
				values.put(KEY_AD_IMG, url);
				values.put(KEY_AD_URL, (jsonObject.getString(PARAM_AD_URL)));
				int version = jsonObject.getInt(PARAM_AD_VERSION);
				values.put(KEY_AD_VERSION, version);
				// replace inserts the row or overwrites the one with the same _id, so an ad sent
				// twice keeps one row.
				database.replace(TABLE_AD, null, values);
				if ((oldAd = oldAds.get(adId)) != null) {
					// Ads still in oldAds after the loop are the ones the server no longer sends.
					oldAds.remove(adId);
					if (oldAd.version != version) {
						Bitmap bitmap = UrlImageViewHelper.remove(url);
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
					}
				}
				UrlImageViewHelper.loadUrlDrawable(context, url, RequestAdGet.CACHE_DURATION_MS);
				// Score and link rows come from the same JSON object as the ad; getDouble throws
				// when score is missing, which rolls back the whole call.
				double score = jsonObject.getDouble(PARAM_ADL_SCORE);
				adl.clear();
				adl.put(KEY_ADL_AD_ID, adId);
				adl.put(KEY_ADL_SCORE, score);
				JSONArray ids = jsonObject.optJSONArray(PARAM_ADL_LOCK_ID);
				if (ids != null) {
					for (int j = 0, idCount = ids.length();j < idCount; j ++) {
						adl.put(KEY_ADL_LOCK_ID, ids.getInt(j));
						// An ad stored again keeps one link per lock.
						database.delete(TABLE_ADL, QUERY_ADL_AD_ID_LOCK_ID_EQ, new String[] {String.valueOf(adId), adl.getAsString(KEY_ADL_LOCK_ID)});
						database.insert(TABLE_ADL, null, adl);
					}
				} else {
					// ads without lock ids go to the default list
					adl.put(KEY_ADL_LOCK_ID, -1);
					database.delete(TABLE_ADL, QUERY_ADL_AD_ID_LOCK_ID_EQ, new String[] {String.valueOf(adId), adl.getAsString(KEY_ADL_LOCK_ID)});
					database.insert(TABLE_ADL, null, adl);
				}
			}
			// Without deleteOld, the ads that were not sent stay in the tables and their bitmaps
			// stay cached.
			if (deleteOld) {
				for (int i = 0, count = oldAds.size();i < count; i ++) {
					String img = oldAds.valueAt(i).img;
					Bitmap bitmap = UrlImageViewHelper.remove(img);
					if (bitmap != null && !bitmap.isRecycled()) {
						bitmap.recycle();
					}
				}
			}
			database.setTransactionSuccessful();
		} catch (JSONException e) {
			// malformed data: the transaction is rolled back
		} finally {
			database.endTransaction();
		}
	}

	/**
	 * lockId is not read from the table; it is carried into ShowAd for the lock the ad is shown
	 * for. Returns null when no ad row has this id.
	 */
	synchronized public RequestAdGet.ShowAd getAd(long adId, int lockId) {
		RequestAdGet.ShowAd ad = null;
		Cursor cursor = simpleQuery(TABLE_AD, QUERY_KEY_AD_SHOW, QUERY_ID_EQ, new String[] {String.valueOf(adId)});
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			ad = new RequestAdGet.ShowAd(cursor.getLong(0), lockId, cursor.getString(1), cursor.getString(2));
		}
                cursor.close();
		return ad;
	}

	/**
	 * Picks an ad for the default lock: first among ads linked to that lock, then from the default
	 * list stored under lock id -1. Returns null when there are no locks or no matching ads.
	 */
	public RequestAdGet.ShowAd getRandomAd() {
		Lock defaultLock = getDefaultLock();
		if (defaultLock == null) {
			return null;
		}
		final int lockId = defaultLock.getLockId();
		RequestAdGet.ShowAd ad = getRandomAd(lockId, false);
		if (ad == null) {
			ad = getRandomAd(lockId, true);
		}
		return ad;
	}

	/**
	 * Weighted pick: sums the scores of the matching links, draws a number in [0, sum) and returns
	 * the first link whose running total reaches it. Example: scores 1 and 3 give a sum of 4; a
	 * draw of 2.5 passes 1 and stops at 4, so the second ad is chosen three times in four on
	 * average. When every score is 0, the draw is 0 and the first row is taken. With the default
	 * list, the real lockId is still passed to getAd.
	 */
	synchronized private RequestAdGet.ShowAd getRandomAd(int lockId, boolean defaultList) {
		RequestAdGet.ShowAd ad = null;
		Cursor cursor = simpleQuery(TABLE_ADL, QUERY_KEY_ADL_SIMPLE, KEY_ADL_LOCK_ID + "=?", new String[] {String.valueOf(defaultList ? -1 : lockId)});
		if (cursor.getCount() > 0) {
			double sum = 0;
			double checked = 0;

			for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {
				sum += cursor.getDouble(1);
			}
			// pick an ad weighted by its score
			double draw = RequestAdEventUpload.random.nextDouble() * sum;
			for (cursor.moveToFirst();!cursor.isAfterLast(); cursor.moveToNext()) {
				checked += cursor.getDouble(1);
				if (checked >= draw) {
					ad = getAd(cursor.getLong(0), lockId);
					break;
				}
			}
		}
                cursor.close();
		return ad;
	}

	/**
	 * Sends every stored ad event in one upload request. The rows are not removed here;
	 * deleteAdEvent removes them one at a time by event id. A request is started even when there
	 * are no events.
	 */
	synchronized public void uploadAdEvent() {
		// A null projection returns every column in table order, so indexes 1 to 5 are event_id,
		// ad_id, lock_id, event_time and event_type.
		Cursor cursor = simpleQuery(TABLE_ADE, null, null, null);
		int count = cursor.getCount();
		RequestAdEventUpload.Event[] events = new RequestAdEventUpload.Event[count];
		for (int i = 0;i < count; i ++) {
			cursor.moveToPosition(i);
			events[i] = new RequestAdEventUpload.Event(cursor.getString(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4), cursor.getString(5));
		}
                new HttpTask(new RequestAdEventUpload(events)).startParallel();
                cursor.close();
	}

	/**
	 * Stamps the event with the current time in whole seconds; for example, 5,999 ms gives 5.
	 */
	public long putAdEvent(long adId, long lockId, String eventType) {
		return putAdEvent(adId, lockId, eventType, System.currentTimeMillis()/1000);
	}

	/**
	 * Each event gets a generated event id, which deleteAdEvent matches on. Returns the row id, or
	 * -1 if the insert fails.
	 */
	synchronized public long putAdEvent(long adId, long lockId, String eventType, long time) {
		ContentValues values = new ContentValues();
		values.put(KEY_ADE_EVENT_ID, RequestAdEventUpload.Event.generateId());
		values.put(KEY_ADE_AD_ID, adId);
		values.put(KEY_ADE_LOCK_ID, lockId);
		values.put(KEY_ADE_TIME, time);
		values.put(KEY_ADE_EVENT_TYPE, eventType);
		return database.insert(TABLE_ADE, null, values);
	}

	synchronized public void deleteAdEvent(String eventId) {
		database.delete(TABLE_ADE, KEY_ADE_EVENT_ID + "=?", new String[] {eventId});
	}

	/**
	 * No grouping, having or order is given, so rows come back in whatever order SQLite scans
	 * them.
	 */
	synchronized private Cursor simpleQuery(String table, String[] columns, String selection, String[] selectionArgs) {
		return database.query(table, columns, selection, selectionArgs, null, null, null);
	}

	synchronized private Cursor simpleQueryFirst(String table, String[] columns, String selection, String[] selectionArgs) {
		return database.query(table, columns, selection, selectionArgs, null, null, null, QUERY_FIRST);
	}

	/**
	 * Returns at most the first row in orderBy order; getKey orders by _id to get the oldest key.
	 */
	synchronized private Cursor simpleQueryFirst(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
		return database.query(table, columns, selection, selectionArgs, null, null, orderBy, QUERY_FIRST);
	}

	/**
	 * Only one listener of each kind is kept; setting another replaces it, and null turns
	 * notifications off.
	 */
	public void setOnLocksChangeListener(OnChangeListener onLocksChangeListener) {
		this.onLocksChangeListener = onLocksChangeListener;
	}

	public void setOnGrantsChangeListener(OnChangeListener onGrantsChangeListener) {
		this.onGrantsChangeListener = onGrantsChangeListener;
	}

	/**
	 * Number of lock groups, one for each distinct lock id among the grants.
	 */
	public int getGrantGroupSize() {
		if (grants == null) {
			loadGrants();
		}
		return grantsGroup.length;
	}

	public Object[] getGrantWithHeader() {
		if (grants == null) {
			loadGrants();
		}
		return grantWithHeader;
	}

	/**
	 * Each entry is either an Integer lock id header or a Grant, so callers tell them apart by
	 * type. The index must be within the list, or the array access throws.
	 */
	public Object getGrantWithHeader(int index) {
		if (grants == null) {
			loadGrants();
		}
		return grantWithHeader[index];
	}

	/**
	 * Returns a lock without loading the whole list: the cached lockById entry if there is one,
	 * otherwise the row read from the table, which is then cached. After deleteAll the map is
	 * null, so a new empty one is made. A missing row returns null and caches nothing.
	 */
	synchronized public Lock initLockById(int lockId) {
		Lock lock;

		if (lockById == null) {
			lockById = new SparseArray<Lock>();
			lock = null;
		} else {
			lock = lockById.get(lockId);
		}
		if (lock == null) {
			Cursor cursor = simpleQuery(TABLE_LOCK, QUERY_LOCK_SIMPLE, QUERY_ID_EQ, new String[]{String.valueOf(lockId)});
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				lockById.put(lockId, lock = new Lock(
						cursor.getInt(0) /*lockId*/, 
                                                cursor.getString(1) /*lockName*/, 
                                                cursor.getInt(2) /*rank*/, 
                                                cursor.getString(3) /*grantOwnerName*/, 
                                                cursor.getLong(4) /*grantId*/, 
                                                cursor.getString(6) /*sn*/,
                                                cursor.getString(7) /*bleKey*/,
                                                cursor.getInt(8) /*unlockMode*/
                                                ));
			}
			cursor.close();
		}
		return lock;
	}

	/**
	 * Records an unlock: reads the stored count, then writes count + 1 and the current time as
	 * yyyy-MM-dd HH:mm:ss in GMT+8. A null count reads as 0, so it becomes 1. Listeners are
	 * notified even when no such lock row exists.
	 */
	synchronized public void putLog(int lockId) {
		String[] selectionArgs = new String[]{String.valueOf(lockId)};
		Cursor cursor = simpleQuery(TABLE_LOCK, QUERY_LOCK_LOG, QUERY_ID_EQ, selectionArgs);
		int count;
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(0);
			Date now = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
			ContentValues values = new ContentValues();
			// The _id value equals the row's own id, so the update leaves it unchanged.
			values.put(KEY_ID, lockId);
			values.put(KEY_LOCK_UNLOCK_AT, sdf.format(now));
			values.put(KEY_LOCK_UNLOCK_COUNT, count + 1);
			database.update(TABLE_LOCK, values, QUERY_ID_EQ, selectionArgs);
		}
		cursor.close();
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Same int cast that loadGrants and updateGrants use for the map key.
	 */
	public Grant getGrantById(long id) {
		if (grants == null) {
			loadGrants();
		}
		return grantById.get((int) id);
	}

    /**
     * Notifies the lock listener without touching the database or the caches.
     */
    public void shlockUpdate() {
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}

	/**
	 * Stores the unlock mode without notifying and without touching cached Lock objects; they read
	 * the new value when locks are loaded again, and updateLocks keeps it for known locks.
	 */
	public void setMode(int lockId, int unlockMode) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOCK_UNLOCK_MODE, unlockMode);
		database.update(TABLE_LOCK, values, QUERY_ID_EQ, new String[]{String.valueOf(lockId)});
	}
	
	/**
	 * power is read only by getExtraInfo(Lock), and updateLocks leaves it untouched, so the stored
	 * value survives a sync.
	 */
	public void setBatteryPower(int lockId, int value) {
		ContentValues values = new ContentValues();
		values.put(KEY_LOCK_POWER, value);
		database.update(TABLE_LOCK, values, QUERY_ID_EQ, new String[]{String.valueOf(lockId)});
		if (onLocksChangeListener != null) {
			onLocksChangeListener.onChange(OnChangeListener.CHANGE_TYPE_LOCK);
		}
	}
	
        
        
        public void dumpLocks() {
            Cursor cursor = simpleQuery(TABLE_LOCK, null, null, null);
            dump(cursor);
            cursor.close();
        }
        public void dumpGrants() {
            Cursor cursor = simpleQuery(TABLE_GRANT, null, null, null);
            dump(cursor);
            cursor.close();
        }
        
	public static void dump(Cursor cursor) {
		int columnCount = cursor.getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			String name = cursor.getColumnName(i);
		}
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			for (int column = 0; column < columnCount; column++) {
				int type = cursor.getType(column);
				switch (type) {
					case Cursor.FIELD_TYPE_FLOAT:
						double d = cursor.getDouble(column);
						break;
					case Cursor.FIELD_TYPE_INTEGER:
						long l = cursor.getLong(column);
						break;
					case Cursor.FIELD_TYPE_STRING:
						String s = cursor.getString(column);
						break;
					case Cursor.FIELD_TYPE_BLOB:
						byte[] blob = cursor.getBlob(column);
						for (int i = 0; i < blob.length; i++) {
							byte t = blob[i];
						}
						break;
				}
			}
		}
	}
	/**
	 * Creates and upgrades the schema for the constructor's getWritableDatabase call.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(final Context context) {
			this(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		private DatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only for a new database file; creates the var, key, lock and grant tables and the
		 * three ad tables.
		 */
		@Override
		public void onCreate(final SQLiteDatabase db) {
			createVarTable(db);
			createKeyTable(db);
			createLockTable(db);
			createGrantTable(db);
			createAdTable(db);
		}

		/**
		 * Each branch takes one old version straight to the current schema, so only one branch
		 * runs. Versions 5 and below drop the var, key, lock and grant tables, losing their data,
		 * and recreate the schema. Versions 6, 7 and 8 add the lock and grant columns their tables
		 * lack.
		 */
		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, int newVersion) {
			if (oldVersion <= 5) {
				db.execSQL("DROP TABLE var;");
				db.execSQL("DROP TABLE key;");
				db.execSQL("DROP TABLE lock;");
				db.execSQL("DROP TABLE grant;");
				onCreate(db);
			} else if (oldVersion == 6) {
				db.execSQL("ALTER TABLE lock ADD COLUMN filters text;");
				db.execSQL("ALTER TABLE grant ADD COLUMN filters text;");
				db.execSQL("ALTER TABLE lock ADD COLUMN lock_ble_key text;");
                db.execSQL("ALTER TABLE lock ADD COLUMN unlock_mode int;");
                db.execSQL("ALTER TABLE lock ADD COLUMN power int;");
			} else if (oldVersion == 7) {
				db.execSQL("ALTER TABLE lock ADD COLUMN lock_ble_key text;");
                db.execSQL("ALTER TABLE lock ADD COLUMN unlock_mode int;");
                db.execSQL("ALTER TABLE lock ADD COLUMN power int;");
			} else if (oldVersion == 8) {
                db.execSQL("ALTER TABLE lock ADD COLUMN power int;");
			}
		}

		/**
		 * Name-value table; in this class it is only cleared, by deleteAll.
		 */
		private void createVarTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_VAR + " (" + KEY_VAR_NAME + " text," + KEY_VAR_VALUE + " text);");
		}

		/**
		 * updated is the mark used by the sweep in updateLocks; rank is not null, so every insert
		 * must supply it.
		 */
		private void createLockTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_LOCK + " (" +
					KEY_ID/*lock_id*/ + " int primary key not null," +
					KEY_RANK/*user_rank*/ + " int not null," +
                                   
					KEY_LOCK_IS_MAIN/*default_lock*/ + " int," +
					
                                   
					KEY_LOCK_SN/*mac-like*/ + " text not null," +
					KEY_LOCK_NAME/*alias*/ + " text not null," +
					KEY_LOCK_LOCK_TYPE/*type*/ + " text not null," +
					KEY_LOCK_USER_TYPE/*role*/ + " text not null," +
					KEY_LOCK_BLE_KEY + " text," +
                    KEY_LOCK_UNLOCK_MODE/*unlock_Mode*/ + " int," +
                    KEY_LOCK_POWER/*power*/ + " int," +
					KEY_LOCK_ADD_AT/*add_datetime*/ + " text," +
					KEY_LOCK_UNLOCK_AT/*last_use_datetime*/ + " text," +
					KEY_LOCK_UNLOCK_COUNT/*unlock_count*/ + " int," +
					KEY_LOCK_GRANT_ID + " int," +
					KEY_LOCK_GRANT_OWNER_ID + " int," +
					KEY_LOCK_GRANT_OWNER_NAME + " text," +
					KEY_LOCK_GRANT_START_AT + " text," +
					KEY_LOCK_GRANT_END_AT + " text," +
					KEY_LOCK_GRANT_TOTAL_COUNT + " int," +
					KEY_LOCK_GRANT_REMAIN_COUNT + " int," +
					KEY_LOCK_GRANT_MSG + " text," +
					KEY_LOCK_FILTERS + " text," +
					KEY_UPDATED + " int" +
					");");
		}

		/**
		 * Grant rows; start_at and end_at are not null, and updateGrants meets this by storing
		 * empty strings for missing fields.
		 */
		private void createGrantTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_GRANT + " (" +
					KEY_ID/*id*/ + " int primary key not null," +
					KEY_GRANT_USER_ID + " int not null," +
					KEY_GRANT_USER_NAME + " text not null," +
					KEY_GRANT_LOCK_ID/*lockId*/ + " int not null," +
					KEY_GRANT_START_AT + " text not null," +
					KEY_GRANT_END_AT + " text not null," +
                                        KEY_GRANT_COUNT + " int," +
					KEY_GRANT_MSG + " text," +
                                        KEY_GRANT_CREATED_AT + " text," +
					KEY_GRANT_UPDATED_AT + " text," +
					KEY_GRANT_FILTERS + " text" +
					");");
		}

		/**
		 * Autoincrement ids keep rising, so ordering by _id gives insertion order and getKey takes
		 * the oldest key.
		 */
		private void createKeyTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_KEY + " (" +
					KEY_ID/*key_id*/ + " integer primary key autoincrement," +
					KEY_KEY_LOCK_ID/*lock_id*/ + " int not null," +
					KEY_KEY_EXPIRES_IN/*exp*/ + " int," +
					KEY_KEY_KEY/*content*/ + " blob not null" +
					");");
		}

		/**
		 * ad holds one row per ad, ad_link maps ads to lock ids with a score (lock id -1 for the
		 * default list), and ad_event queues events for upload.
		 */
		private void createAdTable(SQLiteDatabase db) {
			db.execSQL("create table " + TABLE_AD + " (" +
					KEY_ID/*ad_id*/ + " int primary key not null," +
					KEY_AD_IMG/*image_url*/ + " text not null," +
					KEY_AD_URL/*redirect_url*/ + " text," +
					KEY_AD_VERSION + " int," +
					KEY_AD_CACHED + " int" +
					");");
			db.execSQL("create table " + TABLE_ADL + " (" +
					KEY_ID/*key_id*/ + " integer primary key autoincrement," +
					KEY_ADL_AD_ID/*ad_id*/ + " int not null," +
					KEY_ADL_LOCK_ID/*lock_id*/ + " int not null," +
					KEY_ADL_SCORE/*score*/ + " real not null" +
					");");
			db.execSQL("create table " + TABLE_ADE + " (" +
					KEY_ID/*key_id*/ + " integer primary key autoincrement," +
					KEY_ADE_EVENT_ID + " text not null," +
					KEY_ADE_AD_ID + " int not null," +
					KEY_ADE_LOCK_ID + " int not null," +
					KEY_ADE_TIME + " int not null," +
					KEY_ADE_EVENT_TYPE + " text not null" +
					");");
		}
	}

	/**
	 * Receives CHANGE_TYPE_LOCK or CHANGE_TYPE_GRANT after the matching data changed; onChange
	 * runs on whichever thread performed the write.
	 */
	public interface OnChangeListener {
		/**
		 * 修改了数据表现的列表
		 */
		int CHANGE_TYPE_LOCK = 1;

		/**
		 * 修改了授权列表
		 */
		int CHANGE_TYPE_GRANT = 2;

		void onChange(int changeType);
	}

}

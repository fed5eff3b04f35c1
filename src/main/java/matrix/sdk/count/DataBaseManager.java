/*
 * Turns each event map into a JSON text row, and reads back, counts and deletes those rows for the
 * upload code. Writes and deletes hold databaseLock for the whole operation, while reads hold it
 * only while the database is being opened. Uploads first take getLastRowid as a boundary and pass
 * it to getDataSlice and deleteEventSlice, so rows added after that snapshot are neither sent nor
 * removed.
 */
package matrix.sdk.count;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stores, reads, counts and deletes queued event slices. Type is an EventDataType code, or -1 for
 * all types in deleteEventSlice. Reads and deletes take only rows up to lastRowid.
 */
class DataBaseManager {
	/**
	 * Static but set by the constructor, so the context from the first getInstance call is the one
	 * used.
	 */
	private static DataBaseHelper helper;
	private static volatile DataBaseManager instance;

	public static DataBaseManager getInstance(Context context) {
		if (instance == null) {
			synchronized (DataBaseHelper.class) {
				if (instance == null) {
					instance = new DataBaseManager(context);
				}
			}
		}
		return instance;
	}

	private DataBaseManager(Context context) {
		helper = DataBaseHelper.getInstance(context);
	}

	/**
	 * Java monitors are reentrant, so addEventSlice and deleteEventSlice can hold this lock and
	 * still call the getters that take it again.
	 */
	Object databaseLock = new Object();

	private SQLiteDatabase getReadableDatabase() {
		synchronized (databaseLock) {
			return helper.getReadableDatabase();
		}
	}

	private SQLiteDatabase getWritableDatabase() {
		synchronized (databaseLock) {
			return helper.getWritableDatabase();
		}
	}

	public void addEventSlice(int type, Map<String, String> data) {
		synchronized (databaseLock) {
			SQLiteDatabase database = null;
			try {
				database = getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put(DataBaseHelper.FIELD_TYPE, type);
				// For example, {eventid=5} becomes the text {"eventid":"5"}.
				cv.put(DataBaseHelper.FIELD_DATA, new JSONObject(data).toString());
				// insert returns -1 on failure, and any exception is swallowed, so a failed write
				// drops the event without telling the caller.
				long insert = database.insert(DataBaseHelper.TABLE_DATA_SLICE, null, cv);
				Log.d("tong","insert============"+insert);
				Log.d("tong",EventDataType.valueOf(type)+":"+data.toString());
			} catch (Exception e) {
			} finally {
				// Because of this close, the next get reopens the database through the helper.
				if (database != null) database.close();
			}
		}
	}

	public void deleteEventSlice(int type, long lastRowid) {
		synchronized (databaseLock) {
			SQLiteDatabase db = getWritableDatabase();
			// -1 removes the rows of every type. Any other value removes only rows with that
			// code.
			if (type == -1) {
				int delete = db.delete(DataBaseHelper.TABLE_DATA_SLICE, DataBaseHelper.FIELD_ROWID + "<=?", new String[] {String.valueOf(lastRowid)});
				Log.d("tong","delete==type == -1 all====="+delete);
			} else {
				int delete = db.delete(DataBaseHelper.TABLE_DATA_SLICE, DataBaseHelper.FIELD_TYPE + "=? AND " + DataBaseHelper.FIELD_ROWID + "<=?", new String[] {String.valueOf(type), String.valueOf(lastRowid)});
				Log.d("tong","delete==type == other====="+delete);
			}
		}

	}

	public List<Map<String, String>> getDataSlice(int type, long lastRowid) {
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		SQLiteDatabase db = getReadableDatabase();
		// There is no ORDER BY, so rows come back in whatever order SQLite returns them, and rows
		// added after lastRowid was read are left out.
		Cursor cursor = db.query(DataBaseHelper.TABLE_DATA_SLICE, null,
				DataBaseHelper.FIELD_TYPE + "=? AND " + DataBaseHelper.FIELD_ROWID + "<=?", new String[] {String.valueOf(type), String.valueOf(lastRowid)}, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				String data = cursor.getString(cursor.getColumnIndex(DataBaseHelper.FIELD_DATA));
				// A row whose text fails to parse adds a null entry to the list instead of being
				// skipped.
				list.add(getMapForJson(data));
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The largest rowid queued so far, or 0 when there are no rows.
	 */
	public long getLastRowid() {
		SQLiteDatabase db = getReadableDatabase();
		// On an empty table, max() yields one row holding NULL, which getLong reads as 0.
		Cursor cursor = db.rawQuery("SELECT max(" + DataBaseHelper.FIELD_ROWID + ") FROM " + DataBaseHelper.TABLE_DATA_SLICE, null);
		try {
			return cursor.moveToNext() ? cursor.getLong(0) : 0;
		} finally {
			cursor.close();
		}
	}

	public int getDataSliceCountByType(int type) {
		SQLiteDatabase db = getReadableDatabase();
		int result = 0;
		// Counts every row of the type, with no rowid limit.
		Cursor cursor = db.rawQuery("SELECT count(1) FROM " + DataBaseHelper.TABLE_DATA_SLICE + " WHERE " + DataBaseHelper.FIELD_TYPE + "=?", new String[] {String.valueOf(type)});
		try {
			if (cursor.moveToNext()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		return result;
	}

	private Map<String, String> getMapForJson(String jsonStr) {
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);

			Iterator<String> keyIter = jsonObject.keys();
			String key;
			String value;
			Map<String, String> valueMap = new HashMap<String, String>();
			while (keyIter.hasNext()) {
				key = keyIter.next();
				// Every value is flattened to text: {"n":1,"o":{"a":true}} gives n -> "1" and o ->
				// "{"a":true}". Input that cannot be parsed returns null.
				value = jsonObject.get(key).toString();
				valueMap.put(key, value);
			}
			return valueMap;
		} catch (Exception e) {
			return null;
		}
	}
}

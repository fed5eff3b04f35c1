/*
 * Creates and opens the local SQLite database that queues event rows. It has one table, and each
 * row holds a numeric type code and a JSON text payload. getInstance builds one helper per process
 * using double-checked locking on the volatile field.
 */
package matrix.sdk.count;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DataBaseHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME="weimi_count_db";
	public static final int DATABASE_VERSION=1;
	public static final String TABLE_DATA_SLICE = "data_slice";
	public static final String FIELD_ROWID = "rowid";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATA = "data";
	/**
	 * INTEGER PRIMARY KEY makes rowid the SQLite row id, so each new row gets one more than the
	 * current largest rowid, and a max(rowid) snapshot separates older rows from newer ones.
	 */
	private static final String sql_create_data_slice_table = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_DATA_SLICE + " ("
					+ FIELD_ROWID + " INTEGER PRIMARY KEY, "
					+ FIELD_TYPE + " INTEGER NOT NULL, "
					+ FIELD_DATA + "  TEXT)";

	private static volatile DataBaseHelper instance;

	public static DataBaseHelper getInstance(Context context) {
		if(instance == null) {
			synchronized (DataBaseHelper.class) {
				if(instance == null) {
					instance = new DataBaseHelper(context);
				}
			}
		}
		return instance;
	}
	private DataBaseHelper(Context context) {
		super(context,DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(sql_create_data_slice_table);
	}

	/**
	 * Runs only when DATABASE_VERSION is raised above the stored version, and the empty body
	 * leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
		
	}
  
}

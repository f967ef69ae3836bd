/*
 * Opens the local SQLite file mall.db and creates the history table from Tables when the file is
 * new.
 */
package cn.lorlavik.tekismmall.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LocalDataHelper extends SQLiteOpenHelper {

	private static final String DATABASE = "mall.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases.
	 */
	private static final int VERSION = 2;

	private static final String TAG = LocalDataHelper.class.getSimpleName();

	public LocalDataHelper(Context context) {
		super(context, DATABASE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(Tables.history.sql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, String.format("oldVersion=%d, newVersion=%d", oldVersion, newVersion));
		// Only version 1 is migrated: its old tables are dropped, which loses stored history, and
		// history is recreated; other versions are left as they are.
		if (oldVersion == 1) {
			db.execSQL("drop table if exists config");
			db.execSQL("drop table if exists member");
			db.execSQL("drop table if exists loginlog");
			db.execSQL("drop table if exists history");

			db.execSQL(Tables.history.sql());
		}
	}

}

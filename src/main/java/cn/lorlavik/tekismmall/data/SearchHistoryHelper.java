/*
 * Stores search keywords in the local history table and reads them back newest first; each call
 * opens the database through LocalDataHelper and closes it before returning.
 */
package cn.lorlavik.tekismmall.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.lorlavik.tekismmall.model.SearchHistory;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class SearchHistoryHelper {
	private LocalDataHelper dataHelper;

	/**
	 * @param context 上下文
	 */
	public SearchHistoryHelper(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("非法上下文参数");
		}
		dataHelper = new LocalDataHelper(context);
	}

	/**
	 * 获取搜索历史数据
	 * @return 搜索历史列表
	 */
	public List<SearchHistory> loadSearchHistory(){
		List<SearchHistory> result = new LinkedList<SearchHistory>();
		SQLiteDatabase db = dataHelper.getReadableDatabase();
		Cursor cursor = db.query(Tables.history.name(), new String[]{"id", "key", "createDate"}, null, null, null, null, "createDate desc");
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			SearchHistory history = new SearchHistory();
			history.setId(cursor.getInt(0));
			history.setKey(cursor.getString(1));
			history.setCreateDate(cursor.getLong(2));

			result.add(history);

			cursor.moveToNext();
		}
		cursor.close();
		db.close();

		return result;
	}

	/**
	 * 保存查询记录为历史记录
	 * @param key
	 * @return 是否保存成功
	 */
	public boolean saveSearchHistory(String key){
		SQLiteDatabase db = dataHelper.getReadableDatabase();

		Date date = new Date();
		// The lookup keeps one row per keyword: an existing key only gets its createDate
		// refreshed, which moves it to the top of loadSearchHistory, and a new key is inserted.
		Cursor cursor = db.query(Tables.history.name(), new String[]{"id"}, "key=?", new String[]{key}, null, null, null);

		if(cursor.getCount() > 0){
			cursor.moveToFirst();

			ContentValues values = new ContentValues();
			// The millisecond time is stored as text; the num column's numeric affinity turns it
			// back into an integer that getLong can read.
			values.put("createDate", String.valueOf(date.getTime()));
			db.update(Tables.history.name(), values, "id=?", new String[]{cursor.getString(0)});
		}else{
			ContentValues values = new ContentValues();
			values.put("key", key);
			values.put("createDate", String.valueOf(date.getTime()));
			db.insert(Tables.history.name(), null, values);
		}
		cursor.close();

		db.close();

		return true;
	}
}

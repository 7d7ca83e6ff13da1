package me.wellevex.pebblepluspro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps how many notifications each package has posted, one row per package. ChooseApps reads the
 * counts to sort its list; NotificationService adds to them.
 */
public class PackageDatabaseHandler extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "packages.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_NOTIF = "notif_count";
	private static final String KEY_PACKAGE = "package_name";
	private static final String KEY_COUNT = "cnt";

	public PackageDatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NOTIF + " (" + KEY_PACKAGE
				+ " TEXT PRIMARY KEY, " + KEY_COUNT
				+ " INTEGER NOT NULL DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIF);
		onCreate(db);
	}

	/**
	 * The number of notifications counted for the package; 0 when it has none.
	 */
	public int getNotifCount(String packageName) {
		int cnt = 0;
		Cursor cursor = getReadableDatabase().rawQuery(
				"SELECT " + KEY_COUNT + " FROM " + TABLE_NOTIF + " WHERE "
						+ KEY_PACKAGE + " = ?", new String[] { packageName });
		try {
			if (cursor.moveToFirst()) {
				cnt = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return cnt;
	}

	/**
	 * Adds one to the package's count, creating its row on the first notification.
	 */
	public void addNotif(String packageName) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("INSERT OR IGNORE INTO " + TABLE_NOTIF + " (" + KEY_PACKAGE
					+ ", " + KEY_COUNT + ") VALUES (?, 0)",
					new Object[] { packageName });
			db.execSQL("UPDATE " + TABLE_NOTIF + " SET " + KEY_COUNT + " = "
					+ KEY_COUNT + " + 1 WHERE " + KEY_PACKAGE + " = ?",
					new Object[] { packageName });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}

package me.wellevex.pebblepluspro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import me.wellevex.pebblepluspro.model.Font;

/**
 * The GNU Unifont font table, one row per code point: the code point as 4 or more upper-case hex
 * digits and the glyph's hex (32 digits for an 8x16 glyph, 64 for 16x16). The table is filled
 * once, from the app's asset unifont.hex, when the database is created.
 */
public class DatabaseHandler {

	private static final String DATABASE_NAME = "unifont.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_FONT = "font";
	private static final String KEY_CODEPOINT = "codepoint";
	private static final String KEY_HEX = "hex";

	private static final String FONT_ASSET = "unifont.hex";

	private final Context mContext;
	private final FontOpenHelper mHelper;
	private SQLiteDatabase mDb;

	public DatabaseHandler(Context context) {
		mContext = context;
		mHelper = new FontOpenHelper();
	}

	public void open() {
		mDb = mHelper.getWritableDatabase();
	}

	/**
	 * The glyph of a code point written as the caller builds it (upper-case hex, at least 4
	 * digits); null when the font has no such code point.
	 */
	public Font getFont(String codepoint) {
		Cursor cursor = mDb.rawQuery("SELECT " + KEY_HEX + " FROM " + TABLE_FONT + " WHERE "
				+ KEY_CODEPOINT + " = ?", new String[] { codepoint });
		try {
			if (cursor.moveToFirst()) {
				return new Font(codepoint, cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	public void close() {
		mHelper.close();
		mDb = null;
	}

	/**
	 * Reads the asset's CODEPOINT:HEX lines into the new table with one compiled statement, inside
	 * the transaction that SQLiteOpenHelper gives onCreate; lines of any other shape are skipped.
	 */
	private void fill(SQLiteDatabase db) {
		SQLiteStatement insert = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_FONT
				+ " (" + KEY_CODEPOINT + ", " + KEY_HEX + ") VALUES (?, ?)");
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(
					FONT_ASSET), "US-ASCII"));
			String line;
			while ((line = reader.readLine()) != null) {
				int colon = line.indexOf(':');
				if (colon < 4) {
					continue;
				}
				String hex = line.substring(colon + 1).trim();
				if (hex.length() != 32 && hex.length() != 64) {
					continue;
				}
				insert.bindString(1, line.substring(0, colon).toUpperCase());
				insert.bindString(2, hex);
				insert.executeInsert();
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the font asset " + FONT_ASSET, e);
		} finally {
			insert.close();
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}
	}

	private class FontOpenHelper extends SQLiteOpenHelper {

		FontOpenHelper() {
			super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_FONT + " (" + KEY_CODEPOINT
					+ " TEXT PRIMARY KEY, " + KEY_HEX + " TEXT NOT NULL)");
			fill(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FONT);
			onCreate(db);
		}
	}
}

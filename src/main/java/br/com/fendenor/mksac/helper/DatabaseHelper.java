/*
 * Keeps the Wi-Fi zones in one SQLite table whose columns match the insertZone parameters, with id
 * as the primary key. insertZone replaces any row with the same id and removeAllZone empties the
 * table. getZoneByCod returns the first row with a matching code as ContentValues, or null if
 * there is none. An upgrade drops the table and creates it again, so stored zones are lost.
 */
package br.com.fendenor.mksac.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Banco local com as zonas WIFI que o servidor envia (WebrunConnector.obterZonaWIFI).
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "mksac.db";
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_ZONE = "zona";

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_ZONE + " (id TEXT PRIMARY KEY, link_anuncio TEXT, msg_anuncio TEXT,"
				+ " auto_login TEXT, ssid TEXT, cod TEXT, token_hotspot TEXT, dns_hotspot TEXT, site_inicial TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ZONE);
		onCreate(db);
	}

	public void removeAllZone() {
		getWritableDatabase().delete(TABLE_ZONE, null, null);
	}

	public long insertZone(String id, String link_anuncio, String msg_anuncio, String auto_login, String ssid,
			String cod, String token_hotspot, String dns_hotspot, String site_inicial) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("link_anuncio", link_anuncio);
		values.put("msg_anuncio", msg_anuncio);
		values.put("auto_login", auto_login);
		values.put("ssid", ssid);
		values.put("cod", cod);
		values.put("token_hotspot", token_hotspot);
		values.put("dns_hotspot", dns_hotspot);
		values.put("site_inicial", site_inicial);
		// CONFLICT_REPLACE makes a repeated id overwrite the old row. The returned value is the
		// row id, or -1 if the insert fails.
		return getWritableDatabase().insertWithOnConflict(TABLE_ZONE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A zona com o código dado, ou null. */
	public ContentValues getZoneByCod(String cod) {
		// cod is not unique, so when codes repeat only the first row found is returned. The
		// try-with-resources closes the cursor on both return paths.
		try (Cursor c = getReadableDatabase().query(TABLE_ZONE, null, "cod = ?", new String[]{cod}, null, null, null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			ContentValues zone = new ContentValues();
			// Copies every column of the current row keyed by column name, so callers read fields
			// such as ssid by name.
			DatabaseUtils.cursorRowToContentValues(c, zone);
			return zone;
		}
	}
}

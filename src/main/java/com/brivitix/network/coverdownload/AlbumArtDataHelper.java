package com.brivitix.network.coverdownload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * AlbumArtDataHelper stores cover art by its "album|artist" key in a local SQLite database. A row
 * without an image records that a lookup already found none.
 */
public class AlbumArtDataHelper {
	private static final String DATABASE_NAME = "albumart.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "AlbumArt";

	/**
	 * status 1: artImage holds the stored image; 0: a lookup found none; 2: nothing stored yet.
	 */
	public static class QueryResult {
		public int status;
		public Bitmap artImage;
	}

	private SQLiteDatabase db;

	/**
	 * Opening errors are only logged; every key then reads as not stored yet.
	 */
	public AlbumArtDataHelper(Context context) {
		try {
			this.db = new OpenHelper(context).getWritableDatabase();
		} catch (Exception e) {
			Log.e("AlbumArtDataHelper constructor",
					(e.getLocalizedMessage() == null ? "" : e
							.getLocalizedMessage()));
		}
	}

	public void close() {
		if (this.db != null) {
			db.close();
		}
	}

	public QueryResult getAlbumArt(String key) {
		QueryResult ret = new QueryResult();
		ret.status = 2;
		Cursor cursor = null;
		try {
			if (this.db != null) {
				cursor = this.db.query(TABLE_NAME, new String[] { "art_image" },
						"art_key=?", new String[] { key }, null, null, null);
				if (cursor.moveToFirst()) {
					byte[] blob = cursor.getBlob(0);
					if (blob == null) {
						ret.status = 0;
					} else {
						ret.artImage = BitmapFactory.decodeByteArray(blob, 0, blob.length);
						ret.status = ret.artImage == null ? 0 : 1;
					}
				}
			}
		} catch (Exception ex) {
			Log.e("AlbumArtDataHelper.getAlbumArt", ex.getLocalizedMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * Stores the image for the key, or a null image when none was found.
	 */
	public void insertAlbumArt(String key, Bitmap artImage) {
		try {
			byte[] blob = null;
			if (artImage != null) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				artImage.compress(Bitmap.CompressFormat.PNG, 100, bos);
				blob = bos.toByteArray();
			}
			this.db.execSQL("INSERT OR REPLACE INTO " + TABLE_NAME
					+ " (art_key, art_image) VALUES (?, ?)", new Object[] { key, blob });
		} catch (Exception ex) {
			Log.e("AlbumArtDataHelper.insertAlbumArt", ex.getLocalizedMessage());
		}
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (art_key varchar PRIMARY KEY, art_image BLOB)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}

/*
 * Persists serialized query results in one SQLite table whose primary key is the six-part lookup
 * key, with a write time for each row. The constructor opens the database and compiles the insert;
 * a failure there is only logged, so later lookups return null and inserts return 0. Storing
 * deletes any row with the same key before inserting, and reading returns a row only if its write
 * time is at or after the caller's refresh timestamp. Callers close each instance after use.
 */
package com.brivitix.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * MetaDataDBHelper class stores serialized metadata query results in a local
 * SQLite database
 */
public class MetaDataDBHelper {
	private static final String DATABASE_NAME = "snapmeta.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "MetaDataQueryResult";

	private Context context;
	private SQLiteDatabase db;
	private SQLiteStatement insertStmt;
	/**
	 * Placeholders bind in column order: 1 customer, 2 command, 3 host, 4 term, 5 start index, 6
	 * item number, 7 blob, 8 write time in milliseconds.
	 */
	private static final String INSERT = "insert into " + TABLE_NAME
			+ "(customer_id, command_name, host_name, search_term, start_index, item_number, "
			+ "meta_data, last_update_time)" + " values (?, ?, ?,?,?, ?, ?,?)";

	public MetaDataDBHelper(Context context) {
		this.context = context;

		try {
			OpenHelper openHelper = new OpenHelper(this.context);
			// On first use this creates the table through OpenHelper.onCreate, and it rebuilds the
			// table through onUpgrade when DATABASE_VERSION rises.
			this.db = openHelper.getWritableDatabase();
			this.insertStmt = this.db.compileStatement(INSERT);
		} catch (Exception e) {
			Log.e("MetaDataDBHelper constructor",
					(e.getLocalizedMessage() == null ? "" : e
							.getLocalizedMessage()));
		}
	}

	public void close() {
		// db stays null if the constructor failed, so close is still safe to call.
		if (this.db != null) {
			db.close();
		}
	}

	/**
	 * Returns null when the bytes cannot be read or name a class that cannot be loaded. The lookup
	 * passes that on as a miss, so the caller refetches.
	 */
	private Serializable deserialize(byte[] b) {

		Serializable ret = null;
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new ByteArrayInputStream(b));
			ret = (Serializable) in.readObject();
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null if writing fails, for example when an object in the graph does not implement
	 * Serializable.
	 */
	private byte[] serialize(Serializable obj) {
		byte[] buf = null;
		ByteArrayOutputStream bos = null;
		ObjectOutput out = null;
		try {
			bos = new ByteArrayOutputStream();
			out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			buf = bos.toByteArray();
		} catch (IOException e) {
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
		}
		return buf;
	}

	/**
	 * Non-paged form: fixes start index at 0 to match the non-paged lookup overload.
	 */
	public long insertMetaQueryResult(int customer_id, String command_name,
			String host_name, String search_term, int item_number,
			Serializable metaData) {
		return insertMetaQueryResult(customer_id, command_name, host_name,
				search_term, 0, item_number, metaData);

	}

	public long insertMetaQueryResult(int customer_id, String command_name,
			String host_name, String search_term, int start_index,
			int item_number, Serializable metaData) {
		long ret = 0L;
		try {
			// The primary key rejects a second row with the same six values, so the old row has to
			// be removed before the insert.
			db.delete(
					TABLE_NAME,
					"customer_id=? AND " + "command_name=? AND "
							+ "host_name=? AND " + "search_term=? AND "
							+ "start_index=? AND " + "item_number=?",
					new String[] { String.valueOf(customer_id), command_name,
							host_name, search_term,
							String.valueOf(start_index),
							String.valueOf(item_number) });
			byte[] metaDataBlob = serialize(metaData);
			if (this.insertStmt != null) {
				this.insertStmt.bindLong(1, customer_id);
				this.insertStmt.bindString(2, command_name);
				this.insertStmt.bindString(3, host_name);
				this.insertStmt.bindString(4, search_term);
				this.insertStmt.bindLong(5, start_index);
				this.insertStmt.bindLong(6, item_number);
				this.insertStmt.bindBlob(7, metaDataBlob);
				// Current time in milliseconds since the epoch; the lookup compares it with the
				// refresh timestamp.
				this.insertStmt.bindLong(8, (new Date()).getTime());
				// Returns the new row id. The method returns 0 when the statement was never
				// compiled or any step throws.
				ret = this.insertStmt.executeInsert();
			}
		} catch (Exception ex) {
			Log.e("MetaDataDBHelper.insertMetaQueryResult",
					ex.getLocalizedMessage());
		}
		return ret;
	}

	public Serializable getMetaDataQueryResult(int customer_id,
			String command_name, String host_name, String search_term,
			int item_number, long currentRefreshTimestamp) {
		return getMetaDataQueryResult(customer_id, command_name, host_name,
				search_term, 0, item_number, currentRefreshTimestamp);
	}

	public Serializable getMetaDataQueryResult(int customer_id,
			String command_name, String host_name, String search_term,
			int start_index, int item_number, long currentRefreshTimestamp) {
		Serializable result = null;
		Cursor cursor = null;
		try {

			if (this.db != null) {
				// Arguments are bound as strings, and the integer-typed columns compare them as
				// numbers. For example, a row written at 1000 matches a refresh timestamp of 900
				// but not 1100.
				cursor = this.db.query(
						TABLE_NAME,
						new String[] { "meta_data" },
						"customer_id=? AND " + "command_name=? AND "
								+ "host_name=? AND " + "search_term=? AND "
								+ "start_index=? AND " + "item_number=? AND "
								+ "last_update_time>=?",
						new String[] { String.valueOf(customer_id),
								command_name, host_name, search_term,
								String.valueOf(start_index),
								String.valueOf(item_number),
								String.valueOf(currentRefreshTimestamp) },
						null, null, null);
				// At most one row can match, because the query pins every primary-key column.
				if (cursor.moveToFirst()) {
					byte[] blob = cursor.getBlob(0);
					result = deserialize(blob);
				}
			}
		} catch (Exception ex) {
			Log.e("MetaDataDBHelper.getMetaDataQueryResult",
					ex.getLocalizedMessage());
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return result;
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE "+ TABLE_NAME + " (customer_id int, command_name varchar, host_name varchar, "
					+ "search_term varchar, start_index int, item_number int, meta_data BLOB, last_update_time INTEGER, "
					+ "PRIMARY KEY (customer_id, command_name, host_name, search_term, start_index, item_number))"); 
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading discards every cached result instead of migrating it; the cache refills
			// from later web-service calls.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}

}

/*
 * Common superclass of the DAO classes, declaring a protected SQLiteDatabase field.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

public class BaseDao {
	protected SQLiteDatabase database;
}

/*
 * Reports whether a table has a row matching a raw SQL condition by testing whether the query's
 * cursor reaches a first row.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DbUtils {
    public static boolean rowExists(SQLiteDatabase db, String table, String condition){
        final String query = "select * from " + table + " where " + condition;
        Cursor cursor = null;
        try {
            if (((cursor = db.rawQuery(query, null))  != null &&  cursor.moveToFirst())){
                return true;
            } else return false;
        } catch (Exception ex){
            // A query that throws is counted as a match.
            return true;
        } finally {
            if (cursor != null) cursor.close();
        }
    }
}

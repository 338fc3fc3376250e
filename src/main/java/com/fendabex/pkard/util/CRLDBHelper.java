/*
 * Keeps one SQLite row per cached revocation result: a lookup key in SerialNum and an expiry time
 * in epoch milliseconds in ExpDate. addCrlRef inserts rows. canValidate reports whether a key has
 * rows and whether any of them has expired, and it deletes the key's rows when one has. age
 * deletes every expired row. A schema version change in either direction drops and recreates the
 * table, so all cached rows are lost.
 */
package com.fendabex.pkard.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class CRLDBHelper extends SQLiteOpenHelper {
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "CrlDataBase.db";

    /**
     * Result codes of canValidate. getResponseText maps them to log text, and CRLCache treats only
     * VALIDATE_FOUND_VALID as a cache hit.
     */
    public static final int VALIDATE_INTERNAL_ERROR = -2;
    public static final int VALIDATE_NOT_FOUND = -1;
    public static final int VALIDATE_FOUND_NOT_VALID = 0;
    public static final int VALIDATE_FOUND_VALID = 1;

    public static final String TABLE_NAME = "CrlTable";

    public static final String COLUMN_NAME_ENTRY_ID = "entryid";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_SERIAL_NUM = "SerialNum";
    public static final String COLUMN_EXP_DATE = "ExpDate";

    /**
     * Columns returned by canValidate and getAllRows. Of these, canValidate reads only ExpDate.
     */
    public static final String[] ALL_KEYS = new String[]{
            COLUMN_ID,
            COLUMN_SERIAL_NUM,
            COLUMN_EXP_DATE
    };

    public CRLDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Any value other than the four VALIDATE_ codes falls through to "Undefined".
     */
    public static String getResponseText(int response) {
        String strResp = "Undefined";

        switch (response) {
            case VALIDATE_FOUND_VALID:
                strResp = "Valid";
                break;

            case VALIDATE_FOUND_NOT_VALID:
                strResp = "Found, but NOT Valid";
                break;

            case VALIDATE_NOT_FOUND:
                strResp = "Not Found";
                break;

            case VALIDATE_INTERNAL_ERROR:
                strResp = "Internal Error";
                break;

            default:
                break;
        }

        return strResp;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ( "
                + "TEXT," + COLUMN_ID + " INTEGER PRIMARY KEY,"
                + COLUMN_NAME_ENTRY_ID + " TEXT,"
                + COLUMN_SERIAL_NUM + " TEXT,"
                + COLUMN_EXP_DATE + " NUMBER )";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(CRLDBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * The caller's key string is stored in SerialNum. Inserting the same key again adds another
     * row rather than replacing the first, and canValidate later checks all such rows together.
     */
    public void addCrlRef(String serial, long expTime) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_SERIAL_NUM, serial); // SerialNum
        values.put(COLUMN_EXP_DATE, expTime); // Date Expired

        // Inserting Row
        db.insert(TABLE_NAME, null, values);
        db.close(); // Closing database connection
    }

    /**
     * With now at 5000 ms the clause reads ExpDate<5000, so a row expiring at 5000 survives and
     * one expiring at 4999 is deleted.
     */
    public void age() {
        SQLiteDatabase db = this.getWritableDatabase();
        Date now = new Date();

        String where = COLUMN_EXP_DATE + "<" + now.getTime();

        db.delete(TABLE_NAME, where, null);
    }

    /**
     * Queries the distinct rows whose SerialNum equals the key. No rows gives VALIDATE_NOT_FOUND.
     * Otherwise it walks the rows, and the first one whose expiry lies strictly before now yields
     * VALIDATE_FOUND_NOT_VALID. If none has expired, the result is VALIDATE_FOUND_VALID. For
     * example, rows expiring at 10 and 30, checked at time 20, give FOUND_NOT_VALID, and both rows
     * are removed.
     */
    public int canValidate(String serial) {
        int ret = VALIDATE_NOT_FOUND;
        String whereClause = COLUMN_SERIAL_NUM + "=?";
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(
                true,
                TABLE_NAME,
                ALL_KEYS,
                whereClause,
                new String[]{serial}, null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() == 0) {
                cursor.close();
                return ret;
            }

            // okay we have one or more... we need to find one that's not expired
            Date now = new Date();

            // A do-while fits because moveToFirst has already placed the cursor on the first row
            // once the count is known to be non-zero. An expiry equal to now still counts as
            // valid, since after is strict.
            do {
                long date = cursor.getLong(cursor.getColumnIndex(COLUMN_EXP_DATE));
                Date expired = new Date(date);

                // we found it expired.
                if (now.after(expired)) {
                    db.close(); // Closing database connection
                    // deleteEntry removes every row with this key, not only the expired one, so a
                    // single stale row also discards any fresher rows for the same certificate.
                    deleteEntry(serial);
                    ret = VALIDATE_FOUND_NOT_VALID;
                    break;
                }
            } while (cursor.moveToNext());
            cursor.close();

            if (ret == VALIDATE_NOT_FOUND) {
                ret = VALIDATE_FOUND_VALID;
                db.close(); // Closing database connection
            }
        }

        return ret;
    }

    public void clearCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close(); // Closing database connection
    }

    /**
     * Returns true when at least one row carried the key.
     */
    public boolean deleteEntry(String serial) {
        SQLiteDatabase db = this.getWritableDatabase();

        return db.delete(TABLE_NAME, COLUMN_SERIAL_NUM + "=?", new String[]{serial}) > 0;
    }

    /**
     * position is a zero-based index into the order of getAllRows. A position past the last row
     * makes getIdAtPosition return -1, and the method then returns false without deleting
     * anything.
     */
    public boolean deleteRow(long position) {
        long id = getIdAtPosition(position);

        if (id < 0)
            return false;

        return deleteRowById(id);
    }

    /**
     * The returned cursor is already moved to its first row and is still open, so the caller is
     * responsible for closing it.
     */
    public Cursor getAllRows() {
        Cursor cursor;

        SQLiteDatabase db = this.getWritableDatabase();

        cursor = db.query(
                true,
                TABLE_NAME,
                ALL_KEYS,
                null, null, null, null, null, null);

        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    private boolean deleteRowById(long rowid) {
        SQLiteDatabase db = this.getWritableDatabase();
        int ret = db.delete(TABLE_NAME, COLUMN_ID + "=" + rowid, null);

        return ret != 0;
    }

    private long getIdAtPosition(long pos) {
        Cursor c = getAllRows();
        int idColumn = c.getColumnIndexOrThrow(COLUMN_ID);

        // moveToPosition returns false for a position outside the rows, which is reported as -1, a
        // value no real ID reaches here.
        if (c.moveToPosition((int) pos))
            return c.getLong(idColumn);
        else
            return -1L;
    }
}

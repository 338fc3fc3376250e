/*
 * Keeps a local SQLite cache of certificate serial numbers, each with an expiry time in epoch
 * milliseconds, so a serial can be checked without asking a responder. addOcspRef stores rows.
 * canVerify reads them back as one of the VALIDATE_ codes and drops a serial's rows once any of
 * them has expired. age, clearCache, deleteEntry and deleteRow remove rows by time, in bulk, by
 * serial or by list position. Each method opens the writable database itself.
 */
package com.fendabex.pkard.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class OCSPDBHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "OcspDataBase.db";
    public static final String TABLE_NAME = "OcspTable";
    public static final String COLUMN_NAME_ENTRY_ID = "entryid";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_SERIAL_NUM = "SerialNum";
    public static final String COLUMN_EXP_DATE = "ExpDate";

    /**
     * canVerify returns these codes; getResponseText maps each to display text, and any other
     * value to Undefined.
     */
    public static final int VALIDATE_FOUND_VALID		=1;
    public static final int VALIDATE_FOUND_NOT_VALID	=0;
    public static final int VALIDATE_NOT_FOUND	=-1;
    public static final int VALIDATE_INTERNAL_ERROR =-2;

    public static String getResponseText(int nResp)
    {
        switch (nResp)
        {
            case VALIDATE_FOUND_VALID: return "Valid";
            case VALIDATE_FOUND_NOT_VALID: return "Found, but NOT Valid";
            case VALIDATE_NOT_FOUND: return "Not Found";
            case VALIDATE_INTERNAL_ERROR: return "Internal Error";
            default: return "Undefined";
        }
    }

    public static final int DATABASE_VERSION = 1;

    public static final String[] ALL_KEYS = new String[] {
            COLUMN_ID,COLUMN_SERIAL_NUM, COLUMN_EXP_DATE};

    public OCSPDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // ID as INTEGER PRIMARY KEY aliases SQLite's rowid, so inserts that omit it get a fresh
        // key. ExpDate has numeric affinity, so the millisecond comparisons in age and canVerify
        // compare numbers.
        String toCreateDataBase =
                "CREATE TABLE "
                        + TABLE_NAME+
                        " ( TEXT"+
                        "," +
                        COLUMN_ID+ " INTEGER PRIMARY KEY"+
                        ","+
                        COLUMN_NAME_ENTRY_ID+" TEXT"+
                        ","+
                        COLUMN_SERIAL_NUM+" TEXT"+
                        ","+
                        COLUMN_EXP_DATE+" NUMBER"+
                        " )";
        db.execSQL(toCreateDataBase);

    }

    /**
     * The framework's default downgrade throws, so a downgrade takes the same drop-and-recreate
     * path as an upgrade and the cache starts empty.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(OCSPDBHelper.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        String drop_dataBase_string = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(drop_dataBase_string);
        onCreate(db);
    }

    /**
     * SerialNum has no unique constraint, so two calls for one serial store two rows, and
     * canVerify then checks both.
     */
    public void addOcspRef(String serial, long exp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_SERIAL_NUM, serial);
        values.put(COLUMN_EXP_DATE, exp);
        db.insert(TABLE_NAME, null, values);
        db.close();
    }

    /**
     * Deletes every row whose expiry is before the current time; a row stored with exp 0 is always
     * removed.
     */
    public void age() {
        Date date = new Date();
        long currentTime =date.getTime();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, COLUMN_EXP_DATE + "<" + currentTime, null);
    }

    /**
     * Returns VALIDATE_NOT_FOUND when no row matches. Returns VALIDATE_FOUND_VALID only when every
     * matching row expires at or after now. Otherwise it deletes all rows for the serial and
     * returns VALIDATE_FOUND_NOT_VALID. Example: rows with exp 5000 and 9000 checked at time 7000;
     * the loop stops on the 5000 row, both rows are deleted and the result is FOUND_NOT_VALID.
     */
    public int canVerify(String sn) {
        String   selection = COLUMN_SERIAL_NUM + "=?";

        SQLiteDatabase db = this.getWritableDatabase();
        // String.valueOf turns a null serial into the text "null", so null matches only a row
        // stored with that text.
        Cursor c = db.query(true, TABLE_NAME, ALL_KEYS,
                selection, new String[] {String.valueOf(sn)}, null, null, null, null);
        if (c != null) {

            c.moveToFirst();
            int rows=c.getCount();
            if (rows == 0) {
                c.close();
                return VALIDATE_NOT_FOUND;
            }
            Date date = new Date();
            do {
                long exp = c.getLong(c.getColumnIndex(OCSPDBHelper.COLUMN_EXP_DATE));
                Date exp_date = new Date(exp);

                if (date.after(exp_date))
                {
                    c.close();
                    // The database is closed before deleteEntry, which opens it again through
                    // getWritableDatabase.
                    db.close();
                    deleteEntry(sn);
                    return VALIDATE_FOUND_NOT_VALID;
                }
            }while (c.moveToNext());
            c.close();
            db.close();
            return VALIDATE_FOUND_VALID;
        }
        return VALIDATE_NOT_FOUND;
    }

    public void clearCache() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_NAME, null, null);
        db.close();
    }



    /**
     * Removes the entries with the given serial number
     * @param serial serial number
     * @return true if at least one entry was deleted
     */
    public boolean deleteEntry(String serial) {
        SQLiteDatabase db = this.getWritableDatabase();
        int nRet = db.delete(TABLE_NAME, COLUMN_SERIAL_NUM+ "=?", new String[] {String.valueOf(serial)});
        return  nRet>0;
    }


    /**
     * Maps a list position to that row's ID, using the order getAllRows returns, which has no
     * ORDER BY. Returns -1 when moveToPosition fails, as for a negative position or one at or past
     * the row count.
     */
    private long getIdAtPosition(long row) {
        Cursor c = getAllRows();
        int idColumn = c.getColumnIndexOrThrow(COLUMN_ID);
        if (c.moveToPosition((int) row)) {
            return c.getLong(idColumn);
        }

        return -1;
    }

    /**
     * Delete a row by id
     * @param rowId
     * @return true if deleted, false if failure
     */
    private boolean deleteRowById(long rowId) {
        SQLiteDatabase db = this.getWritableDatabase();
        String whereClause = COLUMN_ID+"="+ rowId;
        int affected_rows = db.delete(TABLE_NAME,whereClause,null);
        return affected_rows != 0;
    }

    /**
     * Deletes a single row, identified by its position in the list.
     */
    public boolean deleteRow(long row) {
        final long id = getIdAtPosition(row);

        if (id < 0) {
            return false;
        }

        return deleteRowById(id);
    }

    /**
     * Returns a Cursor over all rows in the table
     *
     * @return Cursor over all rows
     */
    public Cursor getAllRows() {
        // The cursor starts on the first row, if there is one; closing it is left to the caller.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor c = db.query(true, TABLE_NAME, ALL_KEYS,
                null, null, null, null,
                null, null);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }
}

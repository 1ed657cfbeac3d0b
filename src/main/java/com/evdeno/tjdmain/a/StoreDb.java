/*
 * Owns the one SQLiteOpenHelper that all the stores share. db() hands out its writable database,
 * and save() turns alternating column and value strings into a single insert. Every table gets
 * either a primary key or a UNIQUE pair, and together with CONFLICT_REPLACE this makes save an
 * upsert on that key. The tables are created once, on the database's first open at version 1.
 */
package com.evdeno.tjdmain.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evdeno.tjdmain.icentre.AppHolder;

/**
 * The stores' database "tjdmain_store.db" in the app's context: a table per record, its columns the
 * record's fields; a record saved again under the same key replaces its row.
 */
public class StoreDb extends SQLiteOpenHelper {
    /**
     * helper and helperContext change together, only inside db() and under the class lock.
     */
    private static StoreDb helper;
    private static Context helperContext;

    private StoreDb(Context context) {
        super(context, "tjdmain_store.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // DeviceInfo and DeviceState have the same four columns, but one is keyed by mac and the
        // other by address.
        db.execSQL("CREATE TABLE DeviceInfo (mac TEXT PRIMARY KEY, address TEXT, deviceCode TEXT, name TEXT)");
        db.execSQL("CREATE TABLE DeviceState (address TEXT PRIMARY KEY, macAddress TEXT, deviceCode TEXT, name TEXT)");
        db.execSQL("CREATE TABLE PersonInfo (userId TEXT PRIMARY KEY, paramOne TEXT, paramTwo TEXT, paramThree TEXT)");
        // The record tables have no primary key; replaces match on the UNIQUE pair. For example, a
        // second PedoDay for the same device and date removes the first row. A NULL in either
        // column never conflicts in SQLite, so such rows pile up instead of replacing.
        db.execSQL("CREATE TABLE PedoDay (mAE_DevCode TEXT, mDateTime TEXT, mDate TEXT, mStep TEXT,"
                + " mDistance TEXT, mCalorie TEXT, UNIQUE (mAE_DevCode, mDate))");
        db.execSQL("CREATE TABLE SleepDay (mAE_DevCode TEXT, mStartTime TEXT, mDate TEXT, mTime TEXT,"
                + " mAllTimLen TEXT, mTurnNum TEXT, mSlpLevel TEXT, UNIQUE (mAE_DevCode, mDate))");
        db.execSQL("CREATE TABLE HeartRate (mAE_DevCode TEXT, mMsrTime TEXT, mDate TEXT, mTime TEXT,"
                + " mHrtRate TEXT, UNIQUE (mAE_DevCode, mMsrTime))");
        db.execSQL("CREATE TABLE BpRecord (mAE_DevCode TEXT, mMsrTime TEXT, mDate TEXT, mHPress TEXT,"
                + " mLPress TEXT, UNIQUE (mAE_DevCode, mMsrTime))");
        db.execSQL("CREATE TABLE PedoTime (mAE_DevCode TEXT, mDateTime TEXT, mDate TEXT, mTime TEXT,"
                + " mStep TEXT, mDistance TEXT, mCalorie TEXT, UNIQUE (mAE_DevCode, mDateTime))");
        db.execSQL("CREATE TABLE SleepTime (mAE_DevCode TEXT, mStartTime TEXT, mDate TEXT, mTime TEXT,"
                + " mTimeLen TEXT, mSlpLevel TEXT, UNIQUE (mAE_DevCode, mStartTime))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A new helper when the app's context changed, so the database always lives in the current app.
     */
    public static synchronized SQLiteDatabase db() {
        Context context = AppHolder.getContext();
        if (helper == null || helperContext != context) {
            helper = new StoreDb(context);
            helperContext = context;
        }
        // getWritableDatabase opens or creates the file on first use, and a fresh file runs
        // onCreate.
        return helper.getWritableDatabase();
    }

    /**
     * Saves a row given as column, value pairs.
     */
    public static void save(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Elements are read in pairs as column then value. An odd trailing element is ignored: (a,
        // 1, b) stores only a=1.
        for (int i = 0; i + 1 < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        // CONFLICT_REPLACE deletes the conflicting row and inserts a new one. Columns not passed
        // therefore become NULL rather than keeping their old values.
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}

/*
 * Creates the whole schema in one step when a database file is first made. The tables cover blood
 * oxygen, temperature, function settings, five clock tables, records, ECG data and
 * temperature-check devices. Each DAO opens its own file through this helper, so every such file
 * receives all of the tables even though each DAO reads only one. The version number passed in
 * decides whether onUpgrade runs.
 */
package com.melroRen.tjdmain.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // mDateTime is UNIQUE, so a second reading with the same timestamp cannot be inserted
        // beside the first.
        sqLiteDatabase.execSQL("CREATE TABLE BldOxyGenData (_id INTEGER PRIMARY KEY AUTOINCREMENT,mDate DATETIME NOT NULL,mDateTime DATETIME NOT NULL UNIQUE,"
                               + "mAE_DevCode TEXT,mBldOxyGen TEXT)");

        sqLiteDatabase.execSQL("CREATE TABLE TemptureData (tempt_id INTEGER PRIMARY KEY AUTOINCREMENT,mTemDate DATETIME NOT NULL,mTemDateTime DATETIME NOT NULL UNIQUE,"
                               + "mTemAE_DevCode TEXT,mHeadTemData TEXT,mWristTemData TEXT)");

        // mAE_DevCode is UNIQUE, so each device has at most one settings row.
        sqLiteDatabase.execSQL("CREATE TABLE FunSett (id INTEGER PRIMARY KEY AUTOINCREMENT,mAE_DevCode TEXT UNIQUE,mSW_manage TEXT,mSW_sed TEXT,mSW_drink TEXT,"
                               + "mSW_camera TEXT,mSW_antilost TEXT)");

        // Creates five tables, Clock0 to Clock4, with the index appended to every column name. For
        // ClockId 2 this gives table Clock2 with id2, mAE_DevCode2, a unique mIndex2, mSw2,
        // mRepeat2, mInterval2, mWeeks2 as a BLOB, mHour2 and mMin2.
        for(int ClockId=0;ClockId < 5;ClockId ++){
            sqLiteDatabase.execSQL("CREATE TABLE Clock" + ClockId + " (id" + ClockId + " INTEGER PRIMARY KEY AUTOINCREMENT,mAE_DevCode" + ClockId + " TEXT,mIndex" + ClockId + " TEXT UNIQUE,mSw" + ClockId + " TEXT,mRepeat" + ClockId + " TEXT,mInterval" + ClockId + " TEXT,mWeeks" + ClockId + " BLOB,mHour" + ClockId + " TEXT,mMin" + ClockId + " TEXT)");
        }

        sqLiteDatabase.execSQL("CREATE TABLE record (r_id INTEGER PRIMARY KEY AUTOINCREMENT,tempAddr TEXT,title_name VARCHAR(30),text_body TEXT,"
                               + "create_time DATETIME NOT NULL,notice_time DATETIME NOT NULL,plan_em TEXT,plan_flag TEXT)");

        sqLiteDatabase.execSQL("CREATE TABLE EcgData (e_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                               "mDateTime DATETIME NOT NULL," +
                               "mAE_DevCode TEXT," +
                               "mHisEcgPath TEXT," +
                               "mHealthSorce TEXT," +
                               "mHeartRate TEXT," +
                               "mMentalStress TEXT," +
                               "mFatigueIndex TEXT," +
                               "mHeartAge TEXT," +
                               "mRelaxation TEXT," +
                               "mHeartVitality TEXT," +
                               "mSympathy TEXT)");

        // mTemptCheck_DevCode is UNIQUE, so each device code is listed once.
        sqLiteDatabase.execSQL("CREATE TABLE TemptCheck (tc_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                               + "mTemptCheck_DevName TEXT,"
                               + "mTemptCheck_DevCode TEXT UNIQUE)");
    }

    /**
     * Version is 1 at every call site (the three DAOs), so this is never reached; raising the version
     * without filling it in keeps the old schema.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }
}

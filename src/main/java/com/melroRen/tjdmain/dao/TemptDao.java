/*
 * Reads temperature readings from Tempt.db through the same DbHelper, so that file also holds all
 * of the other tables. One lazily created instance serves the process. Each query opens the
 * database, maps every matching TemptureData row to a TemperatureData and closes the database
 * again.
 */
package com.melroRen.tjdmain.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melroRen.tjdmain.model.TemperatureData;

import java.util.ArrayList;
import java.util.List;

public class TemptDao {
    DbHelper helper;
    private SQLiteDatabase db = null;
    private static TemptDao instance;

    private TemptDao(Context context){
        helper = new DbHelper(context,"Tempt.db",null, 1);

    }

    /**
     * Synchronized lazy creation, so only the first caller's context is kept.
     */
    public static synchronized TemptDao getInstance(Context context) {
        if(instance == null) {
            instance = new TemptDao(context);
        }
        return instance;
    }

    /**
     * 根据设备号和时间戳拉取数据
     * @param mTemAE_DevCode
     * @param mTemDate
     * @return List<TemperatureData>
     */
    public List<TemperatureData> queryByDevCodeAndDate(String mTemAE_DevCode, String mTemDate){
        List<TemperatureData> list = new ArrayList<TemperatureData>();
        db = helper.getReadableDatabase();
        // Device code and day must match exactly as bound parameters, and rows come newest
        // mTemDateTime first.
        Cursor cursor = db.rawQuery("select * from TemptureData where mTemAE_DevCode = ? and mTemDate= ?order by mTemDateTime desc",new String[]{mTemAE_DevCode,mTemDate});
        //判断是否拿到值
        if(cursor.moveToFirst() == true){
            //循环拿值
            while(!cursor.isAfterLast()){
                TemperatureData data = new TemperatureData();
                // tempt_id is read as text and turned into an Integer, so it must hold digits; the
                // head and wrist columns are copied as plain strings.
                data.setTemptId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("tempt_id"))));
                data.setDateTime(cursor.getString(cursor.getColumnIndex("mTemDateTime")));
                data.setDate(cursor.getString(cursor.getColumnIndex("mTemDate")));
                data.setDevCode(cursor.getString(cursor.getColumnIndex("mTemAE_DevCode")));
                data.setHeadTemData(cursor.getString(cursor.getColumnIndex("mHeadTemData")));
                data.setWristTemData(cursor.getString(cursor.getColumnIndex("mWristTemData")));
                list.add(data);

                cursor.moveToNext();
            }
        }

        // An empty result returns an empty list, never null, and the database is closed so that
        // the next call reopens it.
        cursor.close();
        db.close();
        return list;
    }

}

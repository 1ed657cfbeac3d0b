/*
 * Reads blood-oxygen readings from the BldOxyGen.db database, whose tables DbHelper creates on
 * first open. One lazily created instance serves the process and keeps the context from the first
 * getInstance call. queryByDevCodeAndDate opens the database, copies every matching row into a
 * BldOxyGenData and closes the database again before returning.
 */
package com.melroRen.tjdmain.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melroRen.tjdmain.model.BldOxyGenData;

import java.util.ArrayList;
import java.util.List;

public class BldOxyGenDao {
    DbHelper helper;
    private SQLiteDatabase db = null;
    private static BldOxyGenDao instance;

    private BldOxyGenDao(Context context){
        helper = new DbHelper(context,"BldOxyGen.db",null, 1);

    }

    /**
     * Synchronized so that two threads cannot both see null and build two helpers; contexts passed
     * on later calls are ignored.
     */
    public static synchronized BldOxyGenDao getInstance(Context context) {
        if(instance == null) {
            instance = new BldOxyGenDao(context);
        }
        return instance;
    }

    /**
     * 根据设备号和时间戳拉取数据
     * @param mAE_DevCode
     * @param mDate
     * @return List<BldOxyGenData>
     */
    public List<BldOxyGenData> queryByDevCodeAndDate(String mAE_DevCode, String mDate){
        List<BldOxyGenData> list = new ArrayList<BldOxyGenData>();
        db = helper.getReadableDatabase();
        // Device code and day are bound as parameters, and rows come newest mDateTime first, which
        // Health_BldoxyGen relies on when it treats index 0 as the latest reading.
        Cursor cursor = db.rawQuery("select * from BldOxyGenData where mAE_DevCode = ? and mDate= ?order by mDateTime desc",new String[]{mAE_DevCode,mDate});
        //判断是否拿到值
        if(cursor.moveToFirst() == true){
            //循环拿值
            while(!cursor.isAfterLast()){
                BldOxyGenData data = new BldOxyGenData();
                // _id is read as text and converted with Integer.valueOf, so it must hold digits.
                data.setId(Integer.valueOf(cursor.getString(cursor.getColumnIndex("_id"))));
                data.setmDateTime(cursor.getString(cursor.getColumnIndex("mDateTime")));
                data.setmDate(cursor.getString(cursor.getColumnIndex("mDate")));
                data.setmAE_DevCode(cursor.getString(cursor.getColumnIndex("mAE_DevCode")));
                data.setmBldOxyGen(cursor.getString(cursor.getColumnIndex("mBldOxyGen")));

                list.add(data);

                cursor.moveToNext();
            }
        }

        // No matching rows give an empty list, never null. Because the database is closed on each
        // call, the next call opens it again.
        cursor.close();
        db.close();
        return list;
    }

}

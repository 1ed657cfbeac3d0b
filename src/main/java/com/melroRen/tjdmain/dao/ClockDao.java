/*
 * Maps each FunSett row whose mAE_DevCode matches into a ClockData carrying its five switch
 * columns as text, opening the database for each query and closing it afterward.
 */
package com.melroRen.tjdmain.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melroRen.tjdmain.model.ClockData;

import java.util.ArrayList;
import java.util.List;

/**
 * Same singleton pattern as BldOxyGenDao, on the file "Clock.db"; reads the FunSett table.
 */
public class ClockDao {
    DbHelper helper;
    private SQLiteDatabase db = null;
    private static ClockDao instance;

    private ClockDao(Context context){
        helper = new DbHelper(context,"Clock.db",null, 1);

    }

    /**
     * Synchronized so only one instance is built; the Context given first is the one kept, and
     * later ones are ignored.
     */
    public static synchronized ClockDao getInstance(Context context) {
        if(instance == null) {
            instance = new ClockDao(context);
        }
        return instance;
    }

    /**
     * 根据设备号拉取功能开关
     * @param mAE_DevCode
     * @return List<ClockData>
     */
    public List<ClockData> queryByDevCode(String mAE_DevCode){
        List<ClockData> list = new ArrayList<ClockData>();
        db = helper.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from FunSett where mAE_DevCode = ?",new String[]{mAE_DevCode});
        // moveToFirst is false when nothing matches, so the loop is skipped and an empty list,
        // never null, is returned.
        if(cursor.moveToFirst() == true){
            while(!cursor.isAfterLast()){
                ClockData data = new ClockData();
                data.setSwManage(cursor.getString(cursor.getColumnIndex("mSW_manage")));
                data.setSwSed(cursor.getString(cursor.getColumnIndex("mSW_sed")));
                data.setSwDrink(cursor.getString(cursor.getColumnIndex("mSW_drink")));
                data.setSwCamera(cursor.getString(cursor.getColumnIndex("mSW_camera")));
                data.setSwAntilost(cursor.getString(cursor.getColumnIndex("mSW_antilost")));
                list.add(data);

                cursor.moveToNext();
            }
        }

        // The cursor and the database are both closed before returning, so the next query opens
        // the database again through the helper.
        cursor.close();
        db.close();
        return list;
    }

}

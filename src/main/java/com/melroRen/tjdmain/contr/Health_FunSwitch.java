/*
 * Builds a device's function-switch flags from the rows ClockDao returns, turning each stored 1
 * into true and any other number into false. When the query finds no rows, fixed defaults are
 * used, while a null device code leaves all five flags false. GetSwitchData is static and uses the
 * static DAO field, so calling it does not need the singleton from getIntance.
 */
package com.melroRen.tjdmain.contr;

import android.content.Context;

import com.melroRen.tjdmain.dao.ClockDao;
import com.melroRen.tjdmain.model.ClockData;

import java.util.List;

public class Health_FunSwitch {
    private static final String TAG = "Health_Clock";
    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance.
     */
    private static Health_FunSwitch intance = new Health_FunSwitch();

    public static Health_FunSwitch getIntance() {
        return intance;
    }

    private Health_FunSwitch() {

    }
    static ClockDao mClockDaoImpl;

    public static class FunSwitchData {
        public boolean mSW_manage;
        public boolean mSW_sed;
        public boolean mSW_drink;
        public boolean mSW_camera;
        public boolean mSW_antilost;
    }

    public static FunSwitchData GetSwitchData(Context context, String mcurDeviceCode) {
        FunSwitchData funSwitchData = new FunSwitchData();
        mClockDaoImpl = ClockDao.getInstance(context);

        if (mcurDeviceCode == null) return funSwitchData;

        List<ClockData> tempList = mClockDaoImpl.queryByDevCode(mcurDeviceCode);
        if (tempList != null && tempList.size() > 0) {
            // Each row overwrites all five flags, so with several rows the last one decides.
            // parseInt throws NumberFormatException when a stored value is null or not a number.
            for (int j = 0; j < tempList.size(); j++) {
                ClockData clockData = tempList.get(j);
                funSwitchData.mSW_manage = Integer.parseInt(clockData.getSwManage()) == 1;
                funSwitchData.mSW_sed = Integer.parseInt(clockData.getSwSed()) == 1;
                funSwitchData.mSW_drink = Integer.parseInt(clockData.getSwDrink()) == 1;
                funSwitchData.mSW_camera = Integer.parseInt(clockData.getSwCamera()) == 1;
                funSwitchData.mSW_antilost = Integer.parseInt(clockData.getSwAntilost()) == 1;
            }
        } else {
            //拉取到的数据为空则初始化开关状况
            {//默认为打开
                funSwitchData.mSW_manage = true;
            }
            {//久坐提醒--------------------------默认为关闭
                funSwitchData.mSW_sed = false;
            }
            {//喝水提醒--------------------------默认为关闭
                funSwitchData.mSW_drink = false;
            }
            {//拍照-----------------------------默认为关闭
                funSwitchData.mSW_camera = false;
            }
            {//防丢提醒--------------------------默认为打开
                funSwitchData.mSW_antilost = true;
            }
        }

        return funSwitchData;
    }

}

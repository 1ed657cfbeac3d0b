/*
 * Reads a device's stored blood-oxygen readings for one day into a page model, and runs one live
 * blood-oxygen measurement over the Bluetooth link using static state. Get_BldOxyGenMeasureResult
 * stores the caller's listener, sends the start frame built by OpenTemp, and registers an L4M
 * result listener that parses the device's replies. TestFlag stops a measurement from being
 * started twice: a second call while it is 1 stops the measurement instead of starting another.
 * InitData, ForceEnd and ForceClose each reset TestFlag together with TestCnt. All state is
 * static, so only one listener and one running measurement exist at a time.
 */
package com.melroRen.tjdmain.contr;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.comm.utils.TimeUtils;
import com.evdeno.tjdmain.data.DevListInfoDO;
import com.evdeno.tjdmain.devices.btv1.Btv1Protocol;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.melroRen.tjdmain.L4M;
import com.melroRen.tjdmain.dao.BldOxyGenDao;
import com.melroRen.tjdmain.model.BldOxyGenData;

import java.util.ArrayList;
import java.util.List;

public class Health_BldoxyGen {
    private static final String TAG = "Health_BldoxyGen";

    public static final String CONNECT = "Connect";
    public static final String CONNECTLATER = "ConnectLater";
    public static final String START = "Start";
    public static final String NOTSUPPORT = "NotSuppport";
    public static final String CLOSE = "Close";
    public static final String OPENSTART = "OpenStart";
    public static final String WRONGCONNECTION = "WrongConnection";
    public static final String ARESYNCHRONIZED = "AreSynchronized";
    public static final String OPENOK = "OpenOK";
    public static final String RESULTDATA = "ResultData";
    public static final String END = "End";
    public static final String ERROR = "ERROR";
    public static final String FAIL = "Fail";
    public static final String TIMEOUT = "TimerOut";


    static BldOxyGenDao mBldOxyGenDaoImpl;
    /**
     * One stored reading as the page shows it: the day, the full measurement time and the
     * blood-oxygen value, each copied as a string from a BldOxyGenData row.
     */
    public static class BldOxyGenDiz{
        public String mDate;
        public String mMsrTime;
        public String mBldOxyGen;
    }
    /**
     * Page model in which mBldOxyGenDiz holds the day's readings newest first, or null when there
     * are none, and BldOxyGen holds the newest value or "00"; DevType is never set here.
     */
    public static class BldOxyGenPageData {
        public String DevType;
        public String BldOxyGen;
        public List<BldOxyGenDiz> mBldOxyGenDiz;

    }

    public static DevListInfoDO mDevListInfoDO = new DevListInfoDO();

    public static void InitData() {
        TestFlag = 0;
        TestCnt = 0;

    }

    public static BldOxyGenPageData GetBodOxyGenPageData(Context context, String mcurDeviceCode, String mheartDataDate) {
        BldOxyGenPageData BodOxyGenPageData = new BldOxyGenPageData();
        String strQueryDay = TimeUtils.normalizeDate(mheartDataDate);

        // With no device code the empty model is returned, so the list, BldOxyGen and DevType all
        // stay null, unlike the "00" given to a device that simply has no readings.
        if (mcurDeviceCode == null) return BodOxyGenPageData;

        mBldOxyGenDaoImpl = BldOxyGenDao.getInstance(context);
        List<BldOxyGenData> tempList = mBldOxyGenDaoImpl.queryByDevCodeAndDate(mcurDeviceCode, strQueryDay);
        List<BldOxyGenDiz> BldOxyGenDizlist = null;
        if (tempList != null && tempList.size() > 0) {
            BldOxyGenDizlist = new ArrayList<BldOxyGenDiz>();
            for (int j = 0; j < tempList.size(); j++) {
                BldOxyGenDiz oxyDiz = new BldOxyGenDiz();
                BldOxyGenData oxyData = tempList.get(j);
                oxyDiz.mDate = oxyData.getmDate();
                oxyDiz.mMsrTime = oxyData.getmDateTime();
                oxyDiz.mBldOxyGen = oxyData.getmBldOxyGen();
                BldOxyGenDizlist.add(oxyDiz);
            }
        }

        BodOxyGenPageData.mBldOxyGenDiz = BldOxyGenDizlist;

        // The DAO orders rows by mDateTime descending, so index 0 is the day's latest reading;
        // rows at 09:00 and 14:30 give the 14:30 value.
        if (BldOxyGenDizlist != null && BldOxyGenDizlist.size() > 0) {
            BodOxyGenPageData.BldOxyGen =BldOxyGenDizlist.get(0).mBldOxyGen;
        } else {
            BodOxyGenPageData.BldOxyGen = "00";
        }

        return BodOxyGenPageData;
    }

    /**
     * Returns the sendPacket result code: -3 not connected, -2 link not up, -1 a reply is pending.
     */
    public static int HGET0() {
        return BTManager.getInstance().sendPacket(0, 0, Btv1Protocol.getDeviceInfoCommand, "", 3000);//开始发数据，控制方式
    }
    /**
     * Builds one frame with command "0F" and the single payload byte 4 (hex "04") and sends it.
     * Get_BldOxyGenMeasureResult checks the return code, and only 0 leads it to wait for replies.
     */
    public static int OpenTemp() {
        String Cmd0F = "0F";

        String buffer = PhoneNumberFormatter.byteToHex((byte) 4);

        String buf = Btv1Protocol.buildFrame("AB", Cmd0F, "", buffer);
        return BTManager.getInstance().sendPackets(0, "", new String[]{buf}, 2000);//开始发数据，控制方式
    }
    public static BldOxyGenListener mBldOxyGenListener = null;
    static Handler mHandler = new Handler();
    /**
     * TestFlag is 1 while a measurement runs and 0 otherwise; TestCnt counts start
     * acknowledgements that arrive while it is 1.
     */
    static int TestFlag = 0, TestCnt = 0;

    public static void ForceEnd_BldOxyGenMeasure() {
        TestFlag = 0;
        TestCnt = 0;
    }

    public static void ForceClose_BldOxyGenMeasure() {

        TestFlag = 0;
        TestCnt = 0;
        // A null listener makes Get_BldOxyGenMeasureResult return at its first check, so this call
        // only leaves the counters cleared and does not notify the current listener.
        Get_BldOxyGenMeasureResult(null);
    }

    public interface BldOxyGenListener {
        public void OnErr(String mFlag, String mMsg);//错误信息

        public void OnOpen(String mMsg);//开始测量

        public void OnClose(String mMsg);//测量完成


        public void OnData(String mA, String mV);
    }

    public static void Get_BldOxyGenMeasureResult(final BldOxyGenListener l) {
        int ret = 0;

        if (l == null) {
            return;
        }

        mBldOxyGenListener = l;
        // With remote version 0 no measurement starts: HGET0 requests device info and the caller
        // is told to connect later.
        if (L4M.GetRemoteVer() == 0) {
            HGET0();

            mBldOxyGenListener.OnErr(CONNECT, CONNECTLATER);
            return;
        }
        // Without a connected MAC the method returns with no callback, although the listener has
        // already been stored above.
        if (L4M.GetConnectedMAC() == null) return;

        // A call while a measurement runs works as a stop toggle: the flag is cleared and
        // OnClose(CLOSE) is sent without sending any frame.
        if (TestFlag == 1) {
            TestFlag = 0;
            mBldOxyGenListener.OnClose(CLOSE);
            return;
        }
        TestFlag = 1;///防多次启动

        mBldOxyGenListener.OnOpen(OPENSTART);//设置可停止标志

        ret = OpenTemp();
        // Any nonzero send result clears the flag so that a new start is allowed; each code then
        // maps to a CONNECT error, for example -2 gives ARESYNCHRONIZED.
        if (ret != 0) TestFlag = 0;
        if (ret == -3 || ret == -4) {
            mBldOxyGenListener.OnErr(CONNECT, WRONGCONNECTION);//连接错误
        } else if (ret == -2) mBldOxyGenListener.OnErr(CONNECT, ARESYNCHRONIZED);//数据同步
        else if (ret == -1) {
            mBldOxyGenListener.OnErr(CONNECT, CONNECTLATER);//错误
        } else if (ret == 0) {//已经接通L4连接，等待设备返回
            // Replaces any earlier result listener, so every later device reply arrives here until
            // it is cleared after a result.
            L4M.SetResultListener(new L4M.BTResultListenr() {
                public void On_Result(String mClass, String mVal, Object listdata) {
                    String Scmd = "";

                    if (mClass.equals(ERROR) && mVal.equals("TIMEOUT")) {
                        return;
                    }

                    // For remote type 1 the reply is reduced by updateLastKey to a key string; for
                    // other types Scmd stays empty and neither key branch below can match.
                    if (L4M.GetRemoteType() == 1) {//l4或v1设备可能出现OK的情况，屏蔽
                        if (mVal.equals("OK")||TextUtils.isEmpty(mVal)) return;
                        Scmd = Btv1Protocol.updateLastKey(1, "", mVal);
                    }

                    // The start acknowledgement counts only while TestFlag is 1, so one that
                    // arrives after a stop is ignored.
                    if (Scmd.equals("0F@04")) {
                        if (TestFlag == 1) {
                            TestCnt++;
                            mBldOxyGenListener.OnOpen(OPENOK);//开始测量
                        }
                    } else if (L4M.GetRemoteType() == 1 && Scmd.equals("10@04")) {//获取测量数据
                        // Both flags are cleared before any check. Byte 3 equal to 4 gives a
                        // RESULTDATA report from byte 4 and any other value gives FAIL. The mask &
                        // 0xff reads byte 4 as unsigned, so 0x62 gives 98 and 0xFE gives 254
                        // rather than -2.
                        byte[] bzBuff = PhoneNumberFormatter.hexToBytes(mVal.toCharArray());

                        TestFlag = 0;
                        TestCnt = 0;
                        if (bzBuff[3] == 4){
                            mBldOxyGenListener.OnData(RESULTDATA, String.valueOf(bzBuff[4]&0xff));//发送结果
                            mBldOxyGenListener.OnClose(END);//结束结果
                            // Cleared, and this callback dropped, so that later replies can no longer
                            // reach a finished caller.
                            mBldOxyGenListener = null;
                            L4M.SetResultListener(null);
                        }else {
                            mBldOxyGenListener.OnData(FAIL, "");//发送结果
                            mBldOxyGenListener.OnClose(END);//结束结果
                            mBldOxyGenListener = null;
                            L4M.SetResultListener(null);
                        }

                    } else if (mClass.equals(ERROR) && mVal.equals(TIMEOUT)) {

                    }
                }
            });
        }
    }



}

/*
 * Runs a body-temperature measurement on the connected device and reads stored temperature records
 * back for display. Get_TemptMeasureResult sends the open command through L4Command and registers
 * a result listener with L4M. That listener parses the device's hex replies into a reading and a
 * timestamp and reports them to the static TemptListener. The static TestFlag marks an open
 * session, so a second call closes it instead; ForceEnd_TemptMeasure and ForceClose_TemptMeasure
 * clear that flag. GetTemptPageData queries TemptDao by device and day and turns stored hundredths
 * into one-decimal strings, in Fahrenheit when the profile unit is IN LB, plus current, previous
 * and maximum values.
 */
package com.melroRen.tjdmain.contr;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.evdeno.comm.utils.TimeUtils;
import com.evdeno.tjdmain.icentre.UserProfile;
import com.melroRen.tjdmain.L4M;
import com.melroRen.tjdmain.dao.TemptDao;
import com.melroRen.tjdmain.model.TemperatureData;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 体温功能类
 */
public class Health_Tempt
{
	private static final String TAG = "Health_Tempt";

	/**
	 * 打开体温测量
	 */
	
	public static final String CMD_Brlt_OpenTempt ="380101";
	/*
	 * 体温测量结果
	 */
	public static final String CMD_Brlt_OpenTemptResult ="3800";

	/**
	 * 设备连接失败。
	 */
	public static final String CONNECT ="Connect";
	/**
	 * 设备即将连接，请稍后。
	 */
	public static final String CONNECTLATER = "ConnectLater";
	/**
	 * 开始测量
	 */
	public static final String START = "Start";

	/**
	 * 设备当前不支持
	 */
	public static final String NOTSUPPORT = "NotSuppport";

	/**
	 * 关闭测量
	 */

	public static final String CLOSE = "Close";

	/**
	 * Passed to OnOpen before the open command is sent.
	 */
	public static final String OPENSTART ="OpenStart";

	/**
	 * 设备连接错误
	 */
	public static final String WRONGCONNECTION ="WrongConnection";

	/**
	 * Error message for result code -2 from the open command.
	 */
	public static final String ARESYNCHRONIZED = "AreSynchronized";

	/**
	 * Passed to OnOpen each time the device acknowledges the open command while a session is
	 * running.
	 */
	public static final String OPENOK = "OpenOK";

	/**
	 * Passed to OnData together with a parsed reading and its time.
	 */
	public static final String RESULTDATA ="ResultData";

	/**
	 * Passed to OnClose once a reading or a timeout failure has been reported.
	 */
	public static final String END = "End";

	/**
	 * Compared with the class of an incoming result to detect a timeout.
	 */
	public static final String ERROR = "ERROR";

	/**
	 * Passed to OnData, with empty temperature and date, when the measurement times out.
	 */
	public static final String FAIL ="Fail";

	/**
	 * With class ERROR this value reports a failed measurement; the literal TIMEOUT checked first
	 * in the result listener is a different value and is dropped there.
	 */
	public static final String TIMEOUT ="TimerOut";
	/**
	 * Set from TemptDao.getInstance on each GetTemptPageData call that has a device code.
	 */
	static TemptDao mTemptDaoImpl;
	/**
	 * Pads each date and time field to two digits, e.g. 5 becomes 05.
	 */
	private static DecimalFormat decimalF = new DecimalFormat("00");
	private static DecimalFormat decimalFormat = new DecimalFormat("0.00");

	/**
	 * Only one listener is kept, in mTemptListener; each non-null call to Get_TemptMeasureResult
	 * replaces it, and it is set to null once a result or timeout ends the session.
	 */
	public interface TemptListener
	{
		/**
		 * 打开体温测量时回调 respCode: {@link #OPENSTART}，
		 * 设备确认打开后 respCode: {@link #OPENOK}。
		 * @param msg
		 */
		public void OnOpen(String msg);

		/**
		 * 打开测量时连接出错 respCode: {@link #CONNECT}，
		 * msg: {@link #CONNECTLATER},{@link #WRONGCONNECTION},{@link #ARESYNCHRONIZED}
		 * @param msg:错误信息
		 */

		public void OnErr(String respCode, String msg);
		/**
		 *测量关闭时
		 * respCode: {@link #CLOSE},{@link #END}
		 */
		public void OnClose(String msg);
		/**
		 *测量结果
		 * respCode: {@link #RESULTDATA},{@link #FAIL}
		 */
		public void OnData(String respCode, String Tempt, String date);

	}

	/**关闭体温测量
	 *
	 */
	public static void ForceEnd_TemptMeasure()
	{
		// Resets the session state without calling any listener, so the next
		// Get_TemptMeasureResult opens a new measurement.
		TestFlag = 0;
		TestCnt =0;
	}

	public static void ForceClose_TemptMeasure()
	{
		TestFlag = 0;
		TestCnt =0;
		// With a null listener this call returns at its first check, so the state reset above is
		// its whole effect.
		Get_TemptMeasureResult(null);
	}

	//体温监听器（在UI中使用）
	public static TemptListener mTemptListener = null;
	static Handler mHandler = new Handler();
	/**
	 * 打开体温检测，建立通讯。并反馈是否设备以及连接。<br>
	 *
	 * 返回参数里面的 {@link TemptListener#OnErr(String, String)}：表示设备连接出错。
	 */
	static int TestFlag =0;
	/**
	 * Counts device acknowledgements of the open command in the current session; reset when a
	 * result arrives or the measurement is ended.
	 */
	static int TestCnt =0;
	/**
	 * Acts as a toggle: while TestFlag is 1 a second call closes the measurement with CLOSE
	 * instead of reopening it. Does nothing if the listener is null; with no device MAC connected it
	 * only stores the listener.
	 */
	public static void Get_TemptMeasureResult(final TemptListener l)
	{
		// A null listener returns before anything is stored, keeping any earlier listener.
		if (l == null)
		{
			return;
		}
		mTemptListener = l;
		String mac = L4M.GetConnectedMAC();
		if (mac == null)
		{
			return;
		}
		if(TestFlag == 1)
		{
			TestFlag = 0;
			mTemptListener.OnClose(CLOSE);
			return;
		}
		TestFlag = 1;
		// OnOpen fires before the command is sent, so the caller sees OPENSTART even when the send
		// then fails.
		mTemptListener.OnOpen(OPENSTART);
		int code=L4Command.OpenTempt();
		// Any non-zero code clears the flag, so a failed open does not leave the toggle set and
		// turn the next call into a close.
		if (code != 0) TestFlag = 0;
		// Codes -4 and -3 report a wrong connection, -2 ARESYNCHRONIZED and -1 CONNECTLATER; other
		// non-zero codes reach no callback.
		if (code == -3||code == -4)
		{
			mTemptListener.OnErr(CONNECT, WRONGCONNECTION);
		}
		else if (code == -2)
		{
			mTemptListener.OnErr(CONNECT, ARESYNCHRONIZED);
		}
		else if (code == -1)
		{
			mTemptListener.OnErr(CONNECT, CONNECTLATER);
		}
		else if(code==0)
		{
			//测试数据监听器
			L4M.SetResultListener(new L4M.BTResultListenr()
			{
				@Override
				public void On_Result(String mClass, String mVal, Object data) {
					if(mClass.equals("ERROR")&&mVal.equals("TIMEOUT"))
					{
						return;
					}
					// OPCode stays empty unless the remote type is 1, and an empty code matches
					// neither opcode branch, leaving only the timeout branch.
					String OPCode = "";
					if(L4M.GetRemoteType() == 1)
					{
						if(mVal.equals("OK") || TextUtils.isEmpty(mVal))
						{
							return;
						}
						// The opcode is the six hex characters after the first four, e.g. a reply
						// whose characters 4 to 9 read 380101 is the open acknowledgement.
						OPCode = mVal.substring(4,10);
					}
					if(OPCode.equals(CMD_Brlt_OpenTempt))
					{
						if(TestFlag == 1)
						{
							TestCnt++;
							mTemptListener.OnOpen(OPENOK);
						}
					}
					else if(OPCode.contains(CMD_Brlt_OpenTemptResult))
					{
						if(mVal.equals("OK") || TextUtils.isEmpty(mVal))
						{
							return;
						}
						// The reading is the hex byte at characters 8-9 times 100 plus the hex
						// byte at 10-11, e.g. 24 and 39 give 36*100+57 = 3657.
						int MsrTempt = Integer.parseInt(mVal.substring(8,10),16)*100 + Integer.parseInt(mVal.substring(10,12),16);
						// Each date and time field is one hex byte, zero-padded to two digits; the
						// year gets the prefix 20.
						String year_Str = "20" + decimalF.format(Integer.parseInt(mVal.substring(12,14),16));
						String mon_Str = decimalF.format(Integer.parseInt(mVal.substring(14,16),16));
						String day_Str = decimalF.format(Integer.parseInt(mVal.substring(16,18),16));
						String hour_Str = decimalF.format(Integer.parseInt(mVal.substring(18,20),16));
						String min_Str = decimalF.format(Integer.parseInt(mVal.substring(20,22),16));
						String sec_Str = decimalF.format(Integer.parseInt(mVal.substring(22,24),16));
						String MsrTime = year_Str + "-" + mon_Str + "-" + day_Str + " " + hour_Str + ":" + min_Str + ":" + sec_Str;
						// Cleared before the callbacks, so a Get_TemptMeasureResult made
						// afterwards opens a new session rather than closing one.
						TestFlag = 0;
						TestCnt = 0;
						mTemptListener.OnData(RESULTDATA,String.valueOf(MsrTempt),MsrTime);
						mTemptListener.OnClose(END);
						// Cleared after END, and this callback dropped, so a second result packet
						// for this session reaches no listener.
						mTemptListener = null;
						L4M.SetResultListener(null);
					}
					else
					if (mClass.equals(ERROR)
							&& mVal.equals(TIMEOUT))
					{
						// Reached only for class ERROR with value TimerOut; the listener gets FAIL
						// with empty temperature and date, then END.
						mTemptListener.OnData(FAIL,"","");
						mTemptListener.OnClose(END);
						mTemptListener = null;
						L4M.SetResultListener(null);
					}
				}});
		}
	}

	/**
	 * 体温参数数据类
	 */
	public static class TemptDiz {
		public String mDate;
		public String mMsrTime;
		public String mTemptHeadData;
		public String mTemptWristData;
	}

	/**
	 * 体温总数据类
	 *
	 */
	public static class TemptPageData {

		public int unit;
		public List<TemptDiz> mTemptDiz;
		public String currentTempHead;
		public String currentTempWrist;
		public String lastTempHead;
		public String lastTempWrist;
		public String maxTempHead;
		public String maxTempWrist;
	}

	/**
	 * 从数据库中查询出指定日期的体温数据
	 * @param mContext 上下文
	 * @return 体温数据
	 */
	public static TemptPageData GetTemptPageData(Context mContext,String DeviceCode, String Date) {
		// Values are stored as hundredths; dividing by 100 and keeping one decimal truncates, e.g.
		// 3657 gives "36.57" then "36.5".
		DecimalFormat df = new DecimalFormat("0.00");
		// With an empty DeviceCode this object is returned with every field unset: unit 0, and
		// null strings and list.
		TemptPageData mTempPageData = new TemptPageData();

		// Records are looked up by the start of the given day, as TimeUtils.getDayStart returns
		// it.
		String Date00 = TimeUtils.getDayStart(Date);
		if (!TextUtils.isEmpty(DeviceCode))
		{
			mTemptDaoImpl = TemptDao.getInstance(mContext);
			List<TemperatureData> timeData = mTemptDaoImpl
					.queryByDevCodeAndDate(DeviceCode, Date00);
			TemptDiz temptData;
			List<TemptDiz> TemptDy = null;
			// No records leaves TemptDy null, so mTemptDiz is null and the placeholders below are
			// used.
			if (timeData != null && timeData.size() > 0)
			{
				TemptDy = new ArrayList<TemptDiz>();
				for (int i = 0; i < timeData.size(); i++)
				{
					temptData = new TemptDiz();
					TemperatureData temp = timeData.get(i);
					temptData.mDate = temp.getDate();
					temptData.mMsrTime = temp.getDateTime();
					String TemptHeadData=df.format(Float.parseFloat(temp.getHeadTemData())/100.0f);
					String TemptWristData=df.format(Float.parseFloat(temp.getWristTemData())/100.0f);
					temptData.mTemptHeadData = TemptHeadData.substring(0,TemptHeadData.indexOf(".") + 2);
					temptData.mTemptWristData = TemptWristData.substring(0,TemptWristData.indexOf(".") + 2);
					// unit is written per record, so it reflects the profile unit read on the last
					// record; with no records it stays 0.
					mTempPageData.unit =0;
					if(UserProfile.getUnit().equals("IN LB"))
					{
						// Fahrenheit is computed from the raw hundredths, not from the truncated
						// Celsius text, e.g. 3657 gives 36.57, then about 97.83, shown as 97.8.
						temptData.mTemptHeadData = Unit(Float.parseFloat(temp.getHeadTemData())/100.0f);
						temptData.mTemptWristData = Unit(Float.parseFloat(temp.getWristTemData())/100.0f);
						mTempPageData.unit =1;
					}
					TemptDy.add(temptData);
				}
			}
			mTempPageData.mTemptDiz = TemptDy;
			List<Float> TemptMaxHead=new ArrayList<Float>();
			List<Float> TemptMaxWrist=new ArrayList<Float>();
			if(TemptDy!=null&&TemptDy.size()>0)
			{
				for(int i=0;i<TemptDy.size();i++)
				{
					TemptDiz temptimedata = TemptDy.get(i);

					// Maxima are parsed back from the display strings, so they share the entries'
					// unit and one-decimal precision.
					float HD = Float.parseFloat(temptimedata.mTemptHeadData);
					float WD = Float.parseFloat(temptimedata.mTemptWristData);
					TemptMaxHead.add(HD);
					TemptMaxWrist.add(WD);
				}

				// The first record is taken as current and the second as last, in the order the
				// DAO query returns them; a single record fills both.
				TemptDiz temptimedata = TemptDy.get(0);
				mTempPageData.currentTempHead=temptimedata.mTemptHeadData;
				mTempPageData.currentTempWrist=temptimedata.mTemptWristData;
				if(TemptDy.size()>1) {
					temptimedata = TemptDy.get(1);
					mTempPageData.lastTempHead=temptimedata.mTemptHeadData;
					mTempPageData.lastTempWrist=temptimedata.mTemptWristData;
				}
				else
				{
					mTempPageData.lastTempHead=mTempPageData.currentTempHead;
					mTempPageData.lastTempWrist=mTempPageData.currentTempWrist;
				}
			}
			else
			{
				// Without records every summary value is the placeholder 00.
				mTempPageData.currentTempHead="00";
				mTempPageData.currentTempWrist="00";
				mTempPageData.lastTempHead="00";
				mTempPageData.lastTempWrist="00";
			}

			// These lists are never null; they are empty only when there were no records, and then
			// the maximum falls back to the 00 placeholder.
			if(TemptMaxHead!=null&&TemptMaxHead.size()>0) {
				mTempPageData.maxTempHead = String.valueOf(Collections.max(TemptMaxHead));
			}
			else
			{
				mTempPageData.maxTempHead = mTempPageData.currentTempHead;
			}
			if(TemptMaxWrist!=null&&TemptMaxWrist.size()>0) {
				mTempPageData.maxTempWrist = String.valueOf(Collections.max(TemptMaxWrist));
			}
			else
			{
				mTempPageData.maxTempWrist = mTempPageData.currentTempWrist;
			}
		}
		return mTempPageData;
	}

	/**
	 * Converts Celsius to Fahrenheit by 9*T/5+32, rounds to two decimals and cuts to one, e.g.
	 * 37.0 gives 98.60 and then 98.6.
	 */
	private static String Unit(float Temp)
	{
		DecimalFormat df = new DecimalFormat("0.00");
		String UnitStr = df.format((9 * Temp)/5 + 32);
		UnitStr = UnitStr.substring(0,UnitStr.indexOf(".") + 2);
		return UnitStr;
	}

}

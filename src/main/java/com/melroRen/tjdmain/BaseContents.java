/*
 * Shared application constants plus a few mutable static fields that act as global state: request
 * codes, text and icon limits, metric–imperial conversion factors, device capability bit masks,
 * vendor code strings and hex command strings. Dev compares device type codes against the vendor
 * strings here to decide which feature checks apply, and the non-final statics (the dataStr_
 * strings and the boolean flags) can be read and reassigned by any caller.
 */
package com.melroRen.tjdmain;

public class BaseContents {


	/**************************************** Activity Result Video *************************************************/

	public static final int SELECTDATE = 0;
	public static final int REQUEST_ENABLE_BT = 1;//请求打开蓝牙权限
	public static final int CAMERA = 2;//请求相机权限
	public static final int SEARCHBLE = 3;//请求定位权限
	public static final int UpdateView = 4;//刷新app icon

	public static final int APP_ICON_WIDTH = 40;
	public static final int APP_ICON_HEIGHT = 40;
	public static final int NOTIFYMINIHEADERLENTH = 8;
	public static final int NOTIFYSYNCLENTH = 4;
	public static final int TEXT_MAX_LENGH = 256;
	public static final int TICKER_TEXT_MAX_LENGH = 128;
	public static final int TITLE_TEXT_MAX_LENGH = 128;
	public static final String TEXT_POSTFIX = "...";
	/*	公制 和 英制 的 单位转换 	*/
	public static final double KG_TO_LBS = 2.205;   /*  千克/公斤 到 磅 的转换 */
	/**
	 * This is a rounded reciprocal of KG_TO_LBS, so round trips drift: 10 kg × 2.205 = 22.05 lbs,
	 * then 22.05 × 0.454 ≈ 10.011 kg.
	 */
	public static final double LBS_TO_KG = 0.454;   /*  磅 到 千克/公斤 的转换 */

	public static final double CM_TO_IN = 0.394;	/*  公分/厘米 到 英寸 的转换 */
	public static final double IN_TO_CM = 2.54;		/*  英寸 到  公分/厘米 的转换 */

	/**
	 * Per the unit comments, MI here means metre: 1 m × 3.2808399 ≈ 3.28 ft, and 10 ft × 0.3048 =
	 * 3.048 m.
	 */
	public static  final double MI_TO_FT = 3.2808399;	/*  米 到 英尺 的转换 */
	public static  final double FT_TO_MI = 0.3048;		/*  英尺 到 米 的转换 */

	/**
	 * This is about 1/1024: 2048 bytes × 0.0009766 ≈ 2.0 KB.
	 */
	public static final double BYTE_TO_KB = 0.0009766;

	public static final double KM_TO_Mile = 0.6213712;
	/**
	 * This converts metres, not kilometres, to miles: 1609 m × 0.0006214 ≈ 1.0 mile.
	 */
	public static final double MI_TO_Mile = 0.0006214;


	/**
	 * These start as null and stay null until some caller assigns them, so readers must handle
	 * null.
	 */
	public static String dataStr_Today = null;
	public static String dataStr_StepCnt = null;
	public static String dataStr_Sleep = null;


	/**************************************** Activity Result Video *************************************************/


	public static int DEV_SUPPORT_PowerSW = 0x0001;
	public static int DEV_SUPPORT_Pedo = 0x0002;
	public static int DEV_SUPPORT_HeartRate = 0x0004;
	public static int DEV_SUPPORT_BP = 0x0008;
	public static int DEV_SUPPORT_RaiseBLight = 0x0010;
	public static int DEV_SUPPORT_Sedentary = 0x0020;
	public static int DEV_SUPPORT_Drink = 0x0040;
	public static int DEV_SUPPORT_ShakeCap = 0x0080;
	public static int DEV_SUPPORT_FindDev = 0x0100;
	public static int DEV_SUPPORT_FindPhone = 0x0200;
	public static int DEV_SUPPORT_FalseEcg = 0x0800;
	public static int DEV_SUPPORT_Ecg = 0x1000;
	public static int DEV_SUPPORT_Dial_Push = 0x8000;


	public static String DEV_VendorCode_NULL = "";
	//Vendor Code
	public static String DEV_VendorCode_TJD = "544A4400";
	public static String DEV_VendorCode_MRC = "4D435200";
	public static String DEV_VendorCode_TJD_p = "544A4450"; //TJDP

	public static String DEV_VendorCode_QY1 = "01";
	public static String DEV_VendorCode_QY2 = "02";
	public static String DEV_VendorCode_QY0 = "00";
	public static String DEV_VendorCode_QY41 = "51593431";
	public static String DEV_VendorCode_PHY = "50";
	public static String DEV_VendorCode_PHY_Wall_P1 = "5031";
	public static String DEV_VendorCode_SYD = "53";
	public static String DEV_VendorCode_TELINK = "46";
	public static String DEV_VendorCode_DFU = "4D";

	public static String DEV_Type_PHY = "-P";

	public static String DEV_VendorCode_PM9 = "504D39";
	public static String DEV_VendorCode_CloseAlarm = "503135"; //close push alarm

	/*		Activity Contents Key	*/

	public static String DEV_EcgStart = "1A01";
	public static String DEV_EcgLine = "1A00";

	public static String DEV_MusicContr = "2701";//音乐启停
	public static String DEV_MusicNext = "2702";
	public static String DEV_MusicPrevious = "2703";
	public static String DEV_OpenCamera = "0D02";
	public static String DEV_OpenCamera0 = "0E35";
	public static boolean mCamera = true;
	public static String DEV_CloseClient = "3201";
	public static String DEV_Info = "1400";


	/**
	 * These are mutable process-wide flags with no owner: any class may set them, and they reset
	 * only when the process restarts.
	 */
	public static boolean DEV_Connected = false;
	public static boolean DevTempt = false;
	public static boolean DevSleep = false;
	public static boolean DevPedo = false;

	/**************************************** OTA Statics VALUE  *************************************************/
	public static String DEV_OtaNull = "Null";
	public static String DEV_OtaNotNull = "NotNull";
	/**************************************** OTA Statics VALUE  *************************************************/
}

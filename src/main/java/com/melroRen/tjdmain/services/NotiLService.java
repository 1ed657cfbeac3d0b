/*
 * Forwards selected phone events to a device reached through BTManager. Each forwarding path runs
 * only while BTManager's connect state is 1. Posted notifications from a fixed set of package
 * names go to L4Command.SendPushContent when their ICC_APPData flag is 1. Ringing and
 * ringing-then-idle phone-state broadcasts go to SendPhoneInstruction. An SMS broadcast schedules
 * a provider query, and its newest unread message goes to SendSMSInstruction. onCreate registers
 * the cancel-command, phone and SMS receivers and onDestroy unregisters all three, so the two
 * lists must stay paired.
 */
package com.melroRen.tjdmain.services;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.btv2.BTManager;
import com.evdeno.tjdmain.icentre.ICC_APPData;
import com.evdeno.tjdmain.icentre.StatusNotifier;
import com.melroRen.tjdmain.contr.L4Command;

import java.util.ArrayList;
import java.util.List;

public class NotiLService extends NotificationListenerService {
	/**
	 * Used only by logDebug, which puts the class's simple name in brackets before each message.
	 */
	private static final String logPrefix = "[" + NotiLService.class.getSimpleName() + "] ";
	/**
	 * getCurrentNotifications and the cancel_last command read only the array at index 0 of this
	 * list.
	 */
	public static List<StatusBarNotification[]> currentNotifications = new ArrayList();
	/**
	 * cancel_last cancels the entry at index notificationCount - 1 of the first array, so a count
	 * of 3 selects index 2.
	 */
	public static int notificationCount = 0;
	public static int slotCount = 0;
	public static int removedCount = 0;
	/**
	 * Set by pushNotification, so it changes only for notifications posted while the connect state
	 * is 1.
	 */
	public static StatusBarNotification lastPostedNotification;
	public static StatusBarNotification lastRemovedNotification;
	/**
	 * Registered in onCreate and unregistered in onDestroy; it is an inner class, so it can call
	 * this service's cancel methods.
	 */
	private CancelCommandReceiver cancelReceiver = new CancelCommandReceiver();
	/**
	 * The no-argument Handler binds to the thread that creates the service, so prepare() runs on a
	 * later pass of that thread's loop. Only message code 0 is handled; other codes are ignored.
	 */
	private Handler startupHandler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 0:
					prepare();
					break;
			}
		}
	};
	private Looper looper;
	private IntentHandler intentHandler;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e("NotiLService", "onCreate()--->");
		
		// CancelCommandReceiver checks for this same action string, so the two must be changed
		// together.
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("com.melroRen.tjdmain.services.NotiLService");
		// On API 33 and later the receiver is registered as not exported. Older versions instead
		// require senders to hold the permission returned by StatusNotifier.permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(this.cancelReceiver, localIntentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(this.cancelReceiver, localIntentFilter, StatusNotifier.permission(this), null);
		}
		this.startupHandler.sendMessage(this.startupHandler.obtainMessage(0));
		registerReceivers();
		
		// Building intentHandler on the main looper makes onStartCommand's messages run on the
		// main thread. It must exist before onStartCommand is first called.
		this.looper = Looper.getMainLooper();
		this.intentHandler = new IntentHandler(this.looper);
	}
	
	private void prepare() {
	}

	public void onNotificationPosted(StatusBarNotification sbn) {

      // Only connect state 1 forwards anything. Every other state falls to default, which only
      // checks the API level and the notification and then logs.
      switch (BTManager.getInstance().getConnectState()) {
			default:
				try {
					// Returning inside the try still leaves the switch, so nothing is forwarded on
					// these paths.
					if (Build.VERSION.SDK_INT < 18) {
						Log.i("NotiLService", "Android platform version is lower than 18.");
						return;
					}

					if (sbn.getNotification() == null) {
						Log.e("NotiLService", "Notification is null, return");
						return;
					}

					Log.i("NotiLService", "packagename = " + sbn.getPackageName() + "tag = " + sbn.getTag() + "Id = "
							 + sbn.getId());
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;

			case 1:
				prepare();
				
				// A NullPointerException from a missing package name or missing extras is caught
				// here, so one bad notification does not end the listener callback.
				try {
					pushNotification(sbn);
				}
				catch (NullPointerException e) {
					e.printStackTrace();
					Log.e("NotiLService", "onNotificationPosted --------------- return");
				}
		}
	}

	@SuppressLint("NewApi")
	private void pushNotification(StatusBarNotification sbn) {
		lastPostedNotification = sbn;

		Bundle extras = sbn.getNotification().extras;
		String notificationPkg = sbn.getPackageName();
		String notificationTitle = null;
		String notificationContent = null;

		Log.i("NotiLService", "notificationPkg <<" + notificationPkg);

		// Only these two packages read title and text before the dispatch chain. The other
		// branches read them only after their flag check passes.
		if (notificationPkg.equals("com.tencent.mobileqq") || notificationPkg.equals("com.tencent.mm")) {
			notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
			notificationContent = String.valueOf(extras.getCharSequence("android.text"));
			
			Log.i("NotiLService", "PostNotification <<" + notificationTitle + " & " + notificationContent);
		}
		
		// Each branch sends only when its ICC_APPData key equals 1, with a fixed code of 1 to 11
		// per package. For example, com.whatsapp with pushMsg_WhatsApp set to 1 sends code 6.
		// Packages not listed send nothing.
		if (sbn.getPackageName().equals("com.tencent.mobileqq")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_QQ") == 1){
	            L4Command.SendPushContent(1, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.tencent.mm")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_Wx") == 1){
		        L4Command.SendPushContent(2, notificationTitle, notificationContent);
	        }
		} else if (sbn.getPackageName().equals("com.facebook.katana")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_FaceBook") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "FaceBook-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(3, notificationTitle, notificationContent);
	        }
		} else if (sbn.getPackageName().equals("com.twitter.android")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_TwitTer") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "TwitTer-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(4, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.linkedin.android")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_LinkedIn") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "LinkedIn-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(5, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.whatsapp")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_WhatsApp") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "Whatsapp-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(6, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("jp.naver.line.android")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_Line") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "Line-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(7, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.kakao.talk")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_KakaoTalk") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "KakaoTalk-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(8, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.facebook.orca")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_FaceBook_Messenger") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "Messenger-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(9, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.instagram.android")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_Instagram") == 1){
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "Instagram-PostNotification <<" + notificationTitle + " & " + notificationContent);
		        L4Command.SendPushContent(10, notificationTitle, notificationContent);
			}
		} else if (sbn.getPackageName().equals("com.whatsapp.w4b")) {
			if (ICC_APPData.GetInstance().getIntData("pushMsg_WhatsBusiness") == 1) {
				notificationTitle = String.valueOf(extras.getCharSequence("android.title"));
				notificationContent = String.valueOf(extras.getCharSequence("android.text"));
				Log.i("NotiLService", "Instagram-PostNotification <<" + notificationTitle + " & " + notificationContent);
				L4Command.SendPushContent(11, notificationTitle, notificationContent);
			}
		}

	}
	
	/**
	 * sendIndex is the position in pendingMessages for the chained sender below. firstDelay and
	 * secondDelay are the gaps in milliseconds between its steps.
	 */
	int sendIndex = 0;
	int firstDelay = 50;
	int secondDelay = 50;
	Handler delayHandler = new Handler();
	/**
	 * Message 0 sends element 0, sets sendIndex to 1 and schedules sendRunnable. Message 1 sends
	 * the element at sendIndex, then advanceRunnable moves on. For a length of 2, this sends [0],
	 * then [1]; then sendIndex becomes 2 and the next message 1 finds 2 not below 2 and stops.
	 * pendingMessages must be non-null before either message arrives.
	 */
	Handler sendHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				sendIndex = 0;
				BTManager.getInstance().sendPackets(0, "", new String[]{pendingMessages[sendIndex]}, 3000);
				sendIndex++;
				sendHandler.postDelayed(sendRunnable, firstDelay);
			} else if (msg.what == 1) {
				// Clears everything queued on sendHandler so only one chain is active.
				// advanceRunnable is posted on delayHandler, so this clear does not remove it.
				sendHandler.removeCallbacksAndMessages(null);
				if (sendIndex < pendingMessages.length) {
					String msgToBeSent = pendingMessages[sendIndex];
					BTManager.getInstance().sendPackets(0, "", new String[]{msgToBeSent}, 3000);
					delayHandler.postDelayed(advanceRunnable, secondDelay);
				}
			}
		}
	};
	Runnable sendRunnable = new Runnable() {
		public void run()
		{
			// Keeps sendIndex within 1 to length. Message 1 then sends only when sendIndex is
			// strictly below the length.
			if ((sendIndex > 0) && (sendIndex <= pendingMessages.length))
			{
				sendHandler.sendEmptyMessage(1);
			}
		}
	};
	Runnable advanceRunnable = new Runnable() {
		public void run()
		{
			if (sendIndex < pendingMessages.length)
			{
				sendIndex += 1;
				sendHandler.postDelayed(sendRunnable, firstDelay);
			}
		}
	};
	String[] pendingMessages = null;

	/**
	 * Returns null, not an empty array, when the list is empty, so callers must check before
	 * indexing.
	 */
	public static StatusBarNotification[] getCurrentNotifications()
	{
		if (currentNotifications.size() == 0)
		{
			logDebug("mCurrentNotifications size is ZERO!!");
			return null;
		}
		
		return currentNotifications.get(0);
	}

	private static void logDebug(Object msg)
	{
		Log.i("NotiLService", logPrefix + msg);
	}

	/**
	 * Removals send nothing to the device. In connect state 1 they only update
	 * lastRemovedNotification.
	 */
	public void onNotificationRemoved(StatusBarNotification sbn) {

        switch (BTManager.getInstance().getConnectState()) {
			
			default:
				try {
					Log.i("NotiLService", "Notification Removed, ID: " + sbn.getId() + ", Package: " + sbn.getPackageName());
					if (Build.VERSION.SDK_INT < 18) {
						Log.i("NotiLService", "Android platform version is lower than 18.");
						return;
					}

					if (sbn.getNotification() == null) {
						Log.e("NotiLService", "Notification is null, return");
						return;
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				break;

			case 1:
				prepare();
				
				lastRemovedNotification = sbn ;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.e("NotiLService", "onStartCommand()--->");
		
		// The intent and startId are passed on as a message, so intentHandler reads them later on
		// the main looper.
		Message msg = this.intentHandler.obtainMessage();
		msg.arg1=startId;
		msg.obj=intent;
		this.intentHandler.sendMessage(msg);
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		Log.e("NotiLService", "onUnbind()--->");
		
		// Returning false means the system will not call onRebind when a client binds again.
		return false;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. This relies on onCreate having registered all three receivers.
		unregisterReceiver(this.cancelReceiver);
		unregisterReceivers();
	}
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		Log.e("NotiLService", "onBind()--->");
		
		return super.onBind(intent);
	}


	class CancelCommandReceiver extends BroadcastReceiver
	  {
	    CancelCommandReceiver() {}
	    
	    /**
	     * Ignores null intents, a missing action and any other action. After that, only the
	     * command extras cancel_last and cancel_all do anything; other values are ignored.
	     */
	    public void onReceive(Context paramContext, Intent paramIntent) { if ((paramIntent == null) || (paramIntent.getAction() == null) || (!paramIntent.getAction().equals("com.melroRen.tjdmain.services.NotiLService")))
	      {
	        return;
	      }
	      String str = paramIntent.getStringExtra("command");
	      
	      if (TextUtils.equals(str, "cancel_last")) { if ((currentNotifications == null) || (notificationCount < 1))
	        {
	          return;
	        }
	        
	        StatusBarNotification sbn = getCurrentNotifications()[(notificationCount - 1)];
	        cancelNotification(sbn.getPackageName(), sbn.getTag(), sbn.getId()); }
	      else if (TextUtils.equals(str, "cancel_all")) {
	        cancelAllNotifications();
	      }
	    }
	  }
	  
	  private final class IntentHandler extends Handler {
			public IntentHandler(Looper paramLooper) {
				super(paramLooper);
			}
			
			@Override
			public void handleMessage(Message msg) {
				
				Intent intent = (Intent)msg.obj;
				// Stays -1 for a null intent, which the system may pass when it restarts a sticky
				// service, or when the intent has no msgid extra.
				int id = -1;
				if (intent != null)
				{
					id = intent.getIntExtra("msgid", -1);
					
					Log.e("NotiLService", "handleMessage,id = " + id);
				}
				
				
				super.handleMessage(msg);
			}
		}
	  
	  /**
	   * Both filters use the highest priority, which affects the delivery order of ordered
	   * broadcasts. unregisterReceivers must remove the same two receivers.
	   */
	  public void registerReceivers()
	  {
		  IntentFilter filter = new IntentFilter();
	      filter.addAction("android.intent.action.PHONE_STATE");
	      filter.setPriority(Integer.MAX_VALUE);
	      registerReceiver(phoneStateReceiver, filter);
	      
	      IntentFilter filter_sms = new IntentFilter();
	      filter_sms.addAction("android.provider.Telephony.SMS_RECEIVED");    
	      filter_sms.setPriority(Integer.MAX_VALUE);
		  registerReceiver(smsReceiver, filter_sms);
	  }

		public void unregisterReceivers()
		{
			unregisterReceiver(phoneStateReceiver);
			unregisterReceiver(smsReceiver);
		}
		
		/**
		 * Static, so the previous call state survives between broadcasts and is shared by every
		 * instance. It is needed to detect the move from RINGING to IDLE.
		 */
		private static int lastCallState = TelephonyManager.CALL_STATE_IDLE;
		
		private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver()
		{
			public void onReceive(Context paramContext, Intent intent)
			{
				String action = intent.getAction();
				String phoneNumber = "";
				String callflag = "01";
				
				try
				{
					Log.i("NotiLService", "phoneReceiver action=" + action.toString());
					
					// Returns early unless the action is PHONE_STATE and the connect state is 1. A
					// null action throws here and lands in the NullPointerException handler.
					if (!action.equals("android.intent.action.PHONE_STATE") || BTManager.getInstance().getConnectState() != 1)
					{
						return;
					}
					  
					phoneNumber = intent.getStringExtra("incoming_number");
					String strRingFlg = intent.getStringExtra("state");
					
					Log.i("NotiLService", "phoneReceiver phoneNumber=" + phoneNumber+" Ringflg="+strRingFlg);
					
					String name = "";
					
					try {
						name = getContactName(phoneNumber);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
				    }

					// This return comes before lastCallState is updated, so a broadcast without a
					// number leaves the previous state in place.
					if( TextUtils.isEmpty(phoneNumber))
						return;
					
					TelephonyManager tpm = (TelephonyManager) paramContext.getSystemService(Context.TELEPHONY_SERVICE);
					int callState = tpm.getCallState();
					                            
					String caller;
					
					// The caller is encoded by PhoneNumberFormatter.stringToHex. It uses the
					// contact name when one is found, and otherwise the raw number.
					if (name == null) {
						caller = PhoneNumberFormatter.stringToHex(phoneNumber);
					} else if (name.equals("")) {
						caller = PhoneNumberFormatter.stringToHex(phoneNumber);
					} else {
						caller = PhoneNumberFormatter.stringToHex(name);
					}
					
					// This switch only logs the current state and does not affect what is sent.
					switch (callState)
	                {
	                    case TelephonyManager.CALL_STATE_IDLE:
	                    	Log.i("NotiLService", "[Broadcast]电话挂断="+phoneNumber);
	                        break;
	                    case TelephonyManager.CALL_STATE_OFFHOOK:
	                    	Log.i("NotiLService", "[Broadcast]通话中="+phoneNumber);
	                        break;
	                    case TelephonyManager.CALL_STATE_RINGING:
	                    	Log.i("NotiLService", "[Broadcast]等待接电话="+phoneNumber);
	                        break;
	                }
					
					// The flag is set for RINGING, and for RINGING followed by IDLE. RINGING
					// followed by OFFHOOK only logs. So one call that rings and then stops without
					// being answered triggers two sends: one per broadcast.
					boolean Iscallflg = false;
					 if (callState ==  TelephonyManager.CALL_STATE_RINGING){
						 	Log.i("NotiLService", "phoneReceiver 有来电 phoneNumber=" + phoneNumber+" Ringflg="+strRingFlg);
						 	Iscallflg = true;
						 } else if(lastCallState == TelephonyManager.CALL_STATE_RINGING && callState == TelephonyManager.CALL_STATE_OFFHOOK) {
						 	Log.i("NotiLService", "phoneReceiver 有来电 通话中 phoneNumber=" + phoneNumber+" Ringflg="+strRingFlg);
						 }else if (lastCallState == TelephonyManager.CALL_STATE_RINGING && callState == TelephonyManager.CALL_STATE_IDLE){
							Log.i("NotiLService", "phoneReceiver 有未接来电 phoneNumber=" + phoneNumber+" Ringflg="+strRingFlg);
							Iscallflg = true;
						 }
						 lastCallState = callState;
						 
					 if (Iscallflg)
					 {
						 // Even when a call qualifies, it is sent only if the pushMsg_call flag is
						 // 1.
						 if (ICC_APPData.GetInstance().getIntData("pushMsg_call") == 1)
						 {
							 L4Command.SendPhoneInstruction(caller);
						 }		 
					 }				
				}
				catch (NullPointerException e) {
					e.printStackTrace();
					Log.e("NotiLService", "phoneReceiver --------------- return");
				}
			}
		};
		
	/**
	 * Looks up the number through PhoneLookup's filter URI with the number appended, and also
	 * filters on NUMBER. It returns the first row's display name, or an empty string when no row
	 * matches.
	 */
	public String getContactName(String phone) {
					
		String name = "";
					
		Cursor cursor = getContentResolver().query(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon().appendPath(phone).build(), null, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
				new String[] {phone}, null);		
					
		if (cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
		cursor.close();
		return name;
	}

	/**
	 * The handler binds to the thread that creates the service. smsCheckRunnable only calls
	 * sendLatestSms.
	 */
	private Handler smsHandler = new Handler();
	private Runnable smsCheckRunnable = new Runnable() {
		public void run() {
			sendLatestSms();
		}
	};
	
	private BroadcastReceiver smsReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context paramContext, Intent intent)
		{
			String action = intent.getAction();
			Log.e("NotiLService", "接收短信smsReceiver");
			
			try
			{
				// With connect state 1, an SMS_RECEIVED broadcast reads the unread count.
				if (action.equals("android.provider.Telephony.SMS_RECEIVED") && BTManager.getInstance().getConnectState() == 1)
				{
					int sms_count = getUnreadSmsCount();
					if (sms_count >= 99) {
						sms_count = 0x63;
					} else {
						String sms_count_hex = Integer.toHexString(getUnreadSmsCount());
						if (sms_count_hex.length() == 1) {
							sms_count_hex = "0" + sms_count_hex;
						}
					}
					
					// When pushMsg_Sms is 1, the provider query runs 2000 ms after the broadcast.
					// If several broadcasts arrive within that time, each posts its own run, and
					// every run resends whatever is newest then.
					if (ICC_APPData.GetInstance().getIntData("pushMsg_Sms") == 1) {			
						// 延时2s发送
						smsHandler.postDelayed(smsCheckRunnable, 2000);
					}
				}
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				Log.e("NotiLService", "smsReceiver --------------- return");
			}
		}
	};
	
	/**
	 * 获取短信数据库未读短信条数
	 * 
	 * @return 未读短信条数
	 */
	public int getUnreadSmsCount() {
		// Counts received rows (type 1) that are unread (read 0). Returns 0 when the provider
		// returns no cursor.
		int num = 0;
		Cursor cursorReaded = getContentResolver().query(
				Uri.parse("content://sms"), null,
				"type = 1 and read = 0", null, null);
		if (cursorReaded != null) {
			num = cursorReaded.getCount();
			cursorReaded.close();
		}
		return num;
	}

	/**
	 * 发送最新的未读短信
	 */
	public void sendLatestSms() {

		// 收件箱中未阅读短信
		ContentResolver cr = getContentResolver();
		// 查询未读短信(最近10分钟)
		// 查询字段
		String[] projection = new String[] { "address", "person", "body" };
		// Keeps received, unread messages dated within the last 600000 ms. At a current time of T,
		// that is date > T - 600000, and the query sorts newest first.
		String where = " type = 1 AND read = 0 AND date >  "
				+ (System.currentTimeMillis() - 10 * 60 * 1000);
		// 收件箱
		Cursor cur = cr.query(Uri.parse("content://sms"), projection, where,
				null, "date desc");// 按时间逆序排列，第一条为最新的
		if (null == cur)
			return;

		// Only the first row, the newest match, is read. If nothing matches, nothing is sent and
		// the cursor is still closed.
		if (cur.moveToFirst()) {
			String sms_body = cur.getString(cur.getColumnIndex("body"));
			String sms_from_number = cur.getString(cur.getColumnIndex("address"));
			// An empty contact lookup falls back to the raw sender address, so the device always
			// receives some sender label.
			String tmp = getContactName(sms_from_number);		
			if (TextUtils.isEmpty(tmp)) {
				tmp = sms_from_number;
			}
			
			Log.i("NotiLService", "getSmsFromPhone 1 address <<"
						+ sms_from_number);
			Log.i("NotiLService", "getSmsFromPhone 1 name <<"
					+ tmp);
			Log.i("NotiLService", "getSmsFromPhone 1 person<<"
					+ cur.getString(cur.getColumnIndex("person")));
			Log.i("NotiLService", "getSmsFromPhone 1<<"
					+ cur.getString(cur.getColumnIndex("body")));
			
				L4Command.SendSMSInstruction(tmp, sms_body);
		}	
		cur.close();
	}
}

/*
 * Keeps one process-wide manager that drives a BLE link through DevBt_Service and tracks its
 * progress in the static ConnectState fields. The service reports progress as status strings
 * broadcast on "tjdsmart.ACT_MSG". MyLocalReceiver passes these to handleEvent, which updates
 * connectStep, notifies StatusNotifier and starts retries. Incoming data on "tjdsmart.BT_InDATA"
 * is routed to BtSessionManager by protocol type. After the first successful GATT setup,
 * handleEvent starts TickThread, which once a second drives BtSessionManager.tick while connected
 * and calls retryConnect after a long stall in the connecting step; BtSessionManager reads link
 * state back through the callback installed by registerCallbacks.
 */
package com.evdeno.tjdmain.devices.btv1;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.evdeno.comm.utils.Logger;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.icentre.AppHolder;
import com.evdeno.tjdmain.icentre.StatusNotifier;

import java.util.List;

/**
 * A warp class for connecting/disconnecting BT device
 *
 * */

public class DevBt_Mgr {
	private static final String TAG = DevBt_Mgr.class.getSimpleName();
	/**
	 * Created lazily by getInstance; the constructor registers a broadcast receiver, so every new
	 * instance adds one more registration.
	 */
	public static DevBt_Mgr instance = null;

	/**
	 * Set when binding in connect completes and cleared when the service disconnects; it stays
	 * null until binding finishes, which is why every caller checks it first.
	 */
	public DevBt_Service service;
	/**
	 * Static connection status shared by the manager, its receiver, the tick thread and the
	 * BtSessionManager callback.
	 */
	public static class ConnectState
	{
		/**
		 * Copied from DevBt_Service.getProtocol after GATT setup (0 text layout, 1 byte layout);
		 * it decides whether incoming data goes to handleReply or handleRaw.
		 */
		public static int btType = 0;
		/**
		 * Cycles 0 to 5, advanced once per tick.
		 */
		public static int tickCount = 0;
		public static int connectedFlag = 0; // set once the link has reached the connected state
		/**
		 * Counts reconnect attempts made by retryConnect; a successful GATT setup in handleEvent
		 * sets it back to 0.
		 */
		public static int retryCount; // retry times after connect interrupt.
		/**
		 * Coarser status written by handleEvent: 0 not connected, 1 connecting, 2 connected.
		 */
		public static int connectState = 0;
		public static int connectStep = 0;  // (0: idle; 1: connecting; 2: connected; 254: disconnected; 255: connect failed)
		/**
		 * Ticks spent in the same non-connected step, counted by TickThread.
		 */
		public static int stallCount = 0;
		public static int resetFlag = 0;
	};


	public static DevBt_Mgr getInstance() {
		if (instance == null) {
			instance = new DevBt_Mgr();
		}
		return instance;
	}

	/**
	 * On Android 13 and later the receiver is registered as not exported; on older versions,
	 * senders must hold the permission returned by StatusNotifier.
	 */
	DevBt_Mgr() {
		registerCallbacks();
		MyLocalReceiver receiver = new MyLocalReceiver();
		receiver.manager = this;
		IntentFilter filter = new IntentFilter();
		filter.addAction("tjdsmart.ACT_MSG");
		filter.addAction("tjdsmart.BT_InDATA");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			AppHolder.getApplication().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			AppHolder.getApplication().registerReceiver(receiver, filter, StatusNotifier.permission(AppHolder.getApplication()), null);
		}
		BtSessionManager.setTransport(0);
	}

	public void registerCallbacks() {
		BtSessionManager.registerSessions();
		BtSessionManager.setConnCallback( new BtSessionManager.BtLinkCallback() {

			@Override
			public boolean isConnected() {
				// Reports connected only in step 2, the step set by a successful GATT setup.
				if (ConnectState.connectStep != 2) {
					return false;
				}
				return true;
			}

			@Override
			public boolean requestReset(String type) {
				// Only the "Reset RemoteDev" request is honoured: it puts the service's GATT state
				// back to 0 so that the next DevBt_Service.connect passes its idle check. Returns
				// false while no service is bound.
				if (type.equals("Reset RemoteDev")) {
					if(DevBt_Mgr.getInstance().service != null) {
						DevBt_Mgr.getInstance().service.setState(0);
						return true;
					}
					else
						return false;
				}
				return false;
			}

			@Override
			public int readByteCount() {
				// Length of the service's text buffer that is still waiting for a '#' terminator;
				// 0 when no service is bound.
				if(DevBt_Mgr.getInstance().service != null)
					return DevBt_Mgr.getInstance().service.getBufferLength();
				else
					return 0;
			}
		});
		
	}
	
	/**
	 * Read by DevBt_Service on disconnect. When true, the service reports "ManualDisconn", which
	 * handleEvent treats as idle and does not retry; each successful GATT setup clears it.
	 */
	public static boolean manualDisconnect = false;
	public void setManualDisconnect(boolean disconnect) { 
		manualDisconnect = disconnect; 
	}
	public boolean isManualDisconnect() { 
		return manualDisconnect; 
	}

	BluetoothAdapter bluetoothAdapter;
    BluetoothHeadset headset;

	public static void setEnabled(int enabled) {
		// handleEvent checks this value for 0 after GATT setup.
		BtSessionManager.enabled = enabled;
	}

	/**
	 * Always returns 0, including when no address is stored. With a bound service, the existing
	 * GATT is closed first so the service's state is back at 0 and connect can proceed. Without
	 * one, the service is bound using the manager's own connection, whose onServiceConnected
	 * starts the connection.
	 */
	public int connect(ServiceConnection serviceConnection) {
		String address = getAddress();
		if(TextUtils.isEmpty(address)) {
			return 0;
		}
		
		if (service != null) {
			service.disconnectGatt();
			service.connect(null);
		} else {
			Intent intent = new Intent(AppHolder.getApplication(), DevBt_Service.class);
			AppHolder.getApplication().bindService(intent, this.serviceConnection,
					Context.BIND_AUTO_CREATE);
		}
		return 0;
	}


	public static String getAddress()
	{
		return AddressStore.getAddress();
	}

	public void retryConnect()
	{
		// Allows four reconnect attempts. Each call at counts 0 to 3 makes one attempt and raises
		// the count. The call that finds 4 moves it to 5 and clears resetFlag, and later calls do
		// nothing until a successful connection resets the count. Example: after four failures the
		// count is 4; the fifth call makes it 5 without an attempt.
		if(ConnectState.retryCount == 4) {
			ConnectState.retryCount++;

			ConnectState.resetFlag = 0;
		}

		if (ConnectState.retryCount < 4) {

			ConnectState.retryCount++;
			if (service != null) {
				service.disconnectGatt();
				service.connect(null);
			} else {
				connect(null);
			}
			// Each attempt also clears the session's failure count.
			BtSessionManager.linkFailCount = 0;
		}
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			service = null;
		}
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// Once bound, the manager keeps the service reference, initializes its adapter and
			// connects to the stored address, since connect(null) reads it from AddressStore.
			service = ((DevBt_Service.LocalBinder)iBinder).getService();
			if (!service.initialize()) {
			}
			service.connect(null);
		}
	};

	private BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			if (profile == BluetoothProfile.HEADSET) {
				BluetoothHeadset headset = (BluetoothHeadset) proxy;
				List<BluetoothDevice> devices = headset.getConnectedDevices();
				if (devices.size() == 0) {
				} else {
					for (BluetoothDevice device : devices){
					}
				}
				bluetoothAdapter.closeProfileProxy(0, headset);
			}
		}

		public void onServiceDisconnected(int profile) {
			if (profile == BluetoothProfile.HEADSET) {
				headset = null;
			}

		}

	};
	
	/**
	 * Exceptions are printed rather than rethrown, so a malformed message does not escape
	 * onReceive.
	 */
	public class MyLocalReceiver extends BroadcastReceiver {
		DevBt_Mgr manager;
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			try {
				if ("tjdsmart.ACT_MSG".equals(action)) {
					String msg = intent.getStringExtra("Act_MsgSeg0");
					manager.handleEvent(msg);
				} else if ("tjdsmart.BT_InDATA".equals(action)) {
					String arg = intent.getStringExtra("BtIndat_d0");
					// btType 0 means the text layout, so the string is a '#'-terminated reply;
					// otherwise it is a hex string.
					if(ConnectState.btType == 0) {
						BtSessionManager.handleReply(arg);
					}
					else {
						BtSessionManager.handleRaw(arg);
					}
				}
			} catch (ArrayIndexOutOfBoundsException e){
				e.printStackTrace();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Guards startTick, because a Thread may be started only once.
	 */
	public static boolean started = false;
	public TickThread tickThread = new TickThread();
	/**
	 * The connectStep seen on the previous tick; any change restarts stallCount.
	 */
	private int lastStep = 0;
	/**
	 * Each pass sleeps one second, watches non-connected steps for stalls and, while connected,
	 * runs the session's periodic work.
	 */
	private class TickThread extends Thread {
		@Override
		public void run() {
			Logger.verbose("", "BT_TICK_RUN On");
			while(true) {
				ConnectState.tickCount++;
				if(ConnectState.tickCount > 5) {
					ConnectState.tickCount = 0;
				}
				
				try {
					sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				Logger.info(TAG, "Connect_Step=" + ConnectState.connectStep);

				if(ConnectState.connectStep == 0 ||
						ConnectState.connectStep == 1 || ConnectState.connectStep == 254 || ConnectState.connectStep == 255)  {
					ConnectState.stallCount++;
					// stallCount is raised before this check, so the tick that sees a new step
					// ends at 0. Example: staying in step 1, the count reaches 31 after 31 more
					// ticks, about half a minute, and retryConnect runs.
					if(lastStep != ConnectState.connectStep) {
						lastStep = ConnectState.connectStep;
						ConnectState.stallCount = 0;
					}

					// A stall in idle step 0 only restarts the count, and steps 254 and 255 are
					// counted without any action here; retries for those come from handleEvent.
					if(ConnectState.stallCount > 20 && ConnectState.connectStep == 0) {
						ConnectState.stallCount = 0;
					}
					else if(ConnectState.stallCount > 30 && ConnectState.connectStep == 1) {
						ConnectState.stallCount = 0;
						retryConnect();
					}
				}

				if(ConnectState.connectStep == 2) {
					// Periodic session work runs only when the link is both connected and linked
					// at the session level.
					if(BtSessionManager.isLinked()) {
						BtSessionManager.tick();
					}
				}
			}
		}
	}
	
	public void startTick() {
		if(!started) {
			tickThread.start();
			started = true;
		}
	}

	/**
	 * The status is matched with contains, so order matters: "ManualDisconn" must be tested before
	 * "Disconn", which it contains. Matching is case-sensitive, so the service's "disconnecting"
	 * status matches no branch. ConnFail and Disconn set steps 255 and 254 and retry at once,
	 * while ManualDisconn returns to idle without retrying. Always returns null.
	 */
	public String handleEvent(String event) {
		if (event.contains("start_Connect")) {
			ConnectState.connectStep = 1;
			ConnectState.connectState = 1;
			StatusNotifier.notifyStatus("Connecting");
		} else if (event.contains("Connecting")) {
			ConnectState.connectStep = 1;
			ConnectState.connectState = 1;
			StatusNotifier.notifyStatus("Connecting");
		} else if (event.contains("ConnFail")) {
			StatusNotifier.notifyStatus("ConnFail");
			ConnectState.connectStep = 255;
			ConnectState.connectState = 0;

			retryConnect();
		} else if (event.contains("ManualDisconn")) {
			ConnectState.connectStep = 0;
			ConnectState.connectState = 0;
			StatusNotifier.notifyStatus("close");
		} else if (event.contains("Disconn")) {
			StatusNotifier.notifyStatus("Disconn");
			ConnectState.connectStep = 254;
			ConnectState.connectState = 0;

			retryConnect();
		} else if (event.contains("close")) {
			// "close" is also sent by disconnectGatt at the start of every reconnect, so this
			// branch changes only connectState and leaves connectStep as it was.
			ConnectState.connectState = 0;
			StatusNotifier.notifyStatus("close");

		} else if (event.contains("BLE_Gatt_OnOk")) {
			// Sent after service discovery and notification setup: the manual flag and the retry
			// count are cleared, and the link moves to step 2.
			setManualDisconnect(false);
			ConnectState.retryCount = 0;
			ConnectState.connectStep = 2;
			ConnectState.connectState = 2;
			StatusNotifier.notifyStatus("BT_BLE_Connected");

			BtSessionManager.pendingStep = 0;
			BtSessionManager.linkFailCount = 0;

			// With sessions disabled, the session's step, failure count, link flag and link state
			// are set directly here.
			if(BtSessionManager.enabled == 0) {
				BtSessionManager.pendingStep = 2;
				BtSessionManager.linkFailCount = 0;
				BtSessionManager.linkUp = 1;
				BtSessionManager.linkState = 3;
			}
			if(service != null) {
				// btType must be read from the service before setMode is called with it; startTick
				// starts the tick thread on the first successful setup.
				ConnectState.btType = service.getProtocol();
				startTick();
				BtSessionManager.setMode(ConnectState.btType,"");
			}

			ConnectState.resetFlag = 0;
		}
		if(ConnectState.connectState == 2) {
			// connectedFlag is set after any event that leaves connectState at 2; nothing here
			// clears it.
			ConnectState.connectedFlag = 1;//已连接上
		}
		return null;
	}
	
}

/*
 * Runs as an Android bound service that owns one BluetoothGatt connection, detects which of two
 * GATT layouts the peer offers, and relays traffic between the peer and the app through
 * package-restricted broadcasts. Connection progress goes out as status strings on
 * "tjdsmart.ACT_MSG", received data goes out on "tjdsmart.BT_InDATA", and data to send arrives on
 * "tjdsmart.BT_SendDATA". All link data lives in one GattState: its state field gates connect, and
 * its protocol field, set during service discovery, decides whether payloads are plain text or hex
 * strings. The flow runs from connect, through onConnectionStateChange starting discovery, to
 * onServicesDiscovered enabling notifications and reporting "BLE_Gatt_OnOk".
 */
package com.evdeno.tjdmain.devices.btv1;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.evdeno.comm.utils.Logger;
import com.evdeno.comm.utils.PhoneNumberFormatter;
import com.evdeno.tjdmain.devices.AddressStore;
import com.evdeno.tjdmain.devices.BtUuids;
import com.evdeno.tjdmain.icentre.StatusNotifier;

import java.util.UUID;

public class DevBt_Service extends Service {
	private final static String TAG = DevBt_Service.class.getSimpleName();

	/**
	 * Both are set by startService; running is cleared by stopService.
	 */
	private static DevBt_Service instance;
	private static boolean running = false;
	private LocalBinder binder = new LocalBinder();

	public class LocalBinder extends Binder {
		public DevBt_Service getService() {
			return DevBt_Service.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.info(TAG, "onCreate------");

		// Registering the send receiver here lets the service accept outgoing data as soon as it
		// exists.
		startService();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.info(TAG, "onStartCommand------");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes any GATT link and removes the send receiver before the service goes away.
		stopService();
		Logger.info(TAG, "onDestroy------");
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.info(TAG, "onBind------");
		return this.binder;
	}

	/**  bt state data.  **/
	private class GattState {
		BluetoothManager manager;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothGatt gatt;
		BluetoothGattService gattService;
		BluetoothGattCharacteristic writeCharacteristic;
		BluetoothGattCharacteristic notifyCharacteristic;
		/**
		 * 0 idle, 1 once connect has started. connect refuses unless it is 0; closeGatt and
		 * setState put it back.
		 */
		int state = 0;
		/**
		 * 0 text layout, 1 byte layout; getWriteCharacteristic sets it.
		 */
		int protocol = 0;
		String address = null;

		/**
		 * Text-protocol bytes received since the last forwarded frame; the byte protocol uses it
		 * only briefly within each notification.
		 */
		String receivedData = "";
		/**
		 * Fetches the system BluetoothManager once and replaces the adapter with the manager's;
		 * returns false if either is unavailable.
		 */
		public boolean initialize() {
			if (manager == null) {
				manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				if (manager == null) {
					Logger.error(TAG, "Unable to initialize BluetoothManager.");
					return false;
				}
			}

			adapter = manager.getAdapter();
			if (adapter == null) {
				Logger.error(TAG, "Unable to obtain a BluetoothAdapter.");
				return false;
			}
			return true;
		}
		/**
		 * Returns without changing state when there is no GATT. Otherwise disconnect ends the link
		 * and close releases the client, and gatt is nulled so the next connect creates a new one.
		 */
		public void closeGatt() {
			if (adapter == null || gatt == null) {
				Logger.warn(TAG, "BluetoothAdapter not initialized");
				return;
			}
			gatt.disconnect();
			gatt.close();    //  close bt.
			gatt = null;
			writeCharacteristic = null;
			notifyCharacteristic = null;
			state = 0;
		}
	}
	
	public GattState state = new GattState();
	public boolean initialize() {
		return state.initialize();
	}
	/** end of bt state data ***/

	public void startService() {
		running = true;
		instance = this;
		registerDataReceiver();
	}

	public void stopService() {
		disconnectGatt();
		unregisterDataReceiver();
		running = false;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

		}
	};
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

			// On STATE_CONNECTED, discovery starts on the stored gatt and no status is reported
			// until discovery finishes. A disconnect reports "ManualDisconn" or "Disconn"
			// depending on the manager's flag, and that choice decides whether the manager
			// retries.
			if (newState == BluetoothProfile.STATE_CONNECTING) {
				sendStatus(null, "Connecting");
			} else if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.debug(TAG, "Connected to GATT server.");
				Logger.debug(TAG,"Attempting to start service discovery:" +
						state.gatt.discoverServices());
				
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Logger.debug(TAG, "Disconnected from GATT server.");

				if (DevBt_Mgr.getInstance().isManualDisconnect()) {
					sendStatus(null, "ManualDisconn");
				} else {
					sendStatus(null, "Disconn");
				}
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
				sendStatus(null, "disconnecting");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The first getWriteCharacteristic call sets state.protocol, so it must run before the
			// branch. The text layout notifies on its write characteristic and the byte layout on
			// a separate notify characteristic. BLE_Gatt_OnOk is sent even if no characteristic
			// was found; a failed discovery sends nothing.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Logger.warn(TAG, "onServicesDiscovered received: " + status);
				getWriteCharacteristic();
				if(state.protocol == 0) {
					setNotification(getWriteCharacteristic(), true);
				}
				else {
					setNotification(getNotifyCharacteristic(), true);
				}
				sendStatus(null, "BLE_Gatt_OnOk");
			} else {
				Logger.warn(TAG, "onServicesDiscovered received: " + status);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// A read value is hex-encoded and forwarded at once.
				state.receivedData = PhoneNumberFormatter.bytesToHex(characteristic.getValue());

				Logger.warn(TAG, "onCharacteristicRead received<<" + status + " UUID: " + characteristic.getUuid().toString() + " Data: " + state.receivedData);
				sendData(null, state.receivedData);
				state.receivedData = "";
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Write completions are only logged, as text or hex to match the protocol.
			byte[] msg = characteristic.getValue();
			if(state.protocol == 0) {
				String m = new String(msg);
				Logger.warn(TAG, "onCharacteristicWrite >>" + status + "  Data: " + m);
			}
			else {

				Logger.warn(TAG, "onCharacteristicWrite >>" + status + "  Data: " + PhoneNumberFormatter.bytesToHex(msg));
			}
		}
		
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			if (data == null) {
				return;
			}

			// Text frames end with '#'. Each notification is appended to the buffer, and at most
			// one frame is forwarded per notification. Example: "AB#CD" has '#' at index 2 with
			// text after it, so "AB#" is sent and "CD" is kept. "AB#" has nothing after the '#',
			// so the whole buffer is sent and cleared. A leading '#' also sends the whole buffer.
			if(state.protocol == 0) {
				String s = new String(data);

				Logger.warn(TAG, "onCharacteristicChanged <<" + s);
				state.receivedData += s;

				if(state.receivedData.contains("#")) {
					int idx = state.receivedData.indexOf("#");
					if(idx > 0 && idx + 1 < state.receivedData.length()) {
						String val = state.receivedData.substring(0, idx + 1);
						Logger.verbose("", "onCharacteristicChanged data 11>>:" + val);
						sendData(null, val);
						// keep only what follows the first '#'.
						state.receivedData = state.receivedData.substring(idx + 1);

						s = "";
					}
					else {
						Logger.verbose("", "onCharacteristicChanged data 22>>:" + state.receivedData);
						sendData(null, state.receivedData);
						state.receivedData = "";
					}
				}
				else if(state.receivedData.equals("NULL")) {
					state.receivedData = "";
				}
				else if(state.receivedData.equals("$LHBT TJD_Dev TJD_AP")) {
					if(BtSessionManager.linkState != 129) {
						BtSessionManager.linkState = 128;
					}
					state.receivedData = "";
				}
			}
			else {
				// Under the byte protocol, every notification is hex-encoded and forwarded whole,
				// with no buffering.
				state.receivedData = PhoneNumberFormatter.bytesToHex(characteristic.getValue());
				Logger.verbose("", "onCharacteristicChanged data <<" + state.receivedData);
				sendData(null, state.receivedData);
				state.receivedData = "";
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

		}
	};

	/**
	 * Used by the manager's reset request to return the link to idle without closing GATT.
	 */
	public void setState(int state)
	{
		this.state.state = state;
	}

	public int getProtocol()
	{
		return this.state.protocol;
	}

	/**
	 * Does nothing while state is not 0, so a second call before a close or reset returns false. A
	 * null address means the stored address. "start_Connect" is broadcast before either path. An
	 * existing GATT is reused only for the same address; otherwise connectGatt with autoConnect
	 * false makes a direct attempt and records the address.
	 */
	public boolean connect(String address) {
		if (state.state != 0) {
			return false;
		}

		state.state = 1;
		String deviceAddress = null;
		if(address != null) deviceAddress = address;
		else
			deviceAddress = AddressStore.getAddress();

		Logger.info(TAG, "Address=" + deviceAddress);

		if (state.adapter == null || deviceAddress == null || TextUtils.isEmpty(deviceAddress)) {
			Logger.warn(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		sendStatus(null, "start_Connect");

		if (state.address != null && deviceAddress.equals(state.address)
				&& state.gatt != null) {
			Logger.info(TAG, "Trying to use an existing mBluetoothGatt for connection.");
			if (state.gatt.connect()) {
				sendStatus(null, "Connecting");
				return true;
			} else {
				return false;
			}
		}

		BluetoothDevice device = state.adapter.getRemoteDevice(deviceAddress);
		if (device == null) {
			Logger.warn(TAG, "Device not found.  Unable to connect.");
			return false;
		}
		state.gatt = device.connectGatt(this, false, gattCallback);
		state.address = deviceAddress;
		return true;
	}
	
	
	/**
	 * Sends "close" even when there was no GATT to close.
	 */
	public void disconnectGatt() {
		state.closeGatt();
		sendStatus(null, "close");
	}
	
	/**
	 * The characteristic's value must already be set, as writeData does; without a GATT the call
	 * only logs.
	 */
	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (state.adapter == null || state.gatt == null) {
			Logger.warn(TAG, "BluetoothAdapter not initialized");
			return;
		}
		state.gatt.writeCharacteristic(characteristic);
	}

	/**
	 * Enabling locally only lets callbacks through; the peer starts sending once the client
	 * configuration descriptor is written. If that descriptor is missing, only the local setting
	 * changes.
	 */
	public void setNotification(BluetoothGattCharacteristic ble_characteristic, boolean enable) {
		if (state.adapter == null || state.gatt == null || ble_characteristic == null) {
			Logger.warn(TAG, "BluetoothAdapter not initialized");
			return;
		}
		state.gatt.setCharacteristicNotification(ble_characteristic, enable);
		BluetoothGattDescriptor clientConfig = ble_characteristic.getDescriptor(UUID.fromString(BtUuids.CLIENT_CHARACTERISTIC_CONFIG));
		Logger.warn(TAG, "set Characteristic：" + ble_characteristic.getUuid() + " Notification");
		if (clientConfig != null) {
			clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			state.gatt.writeDescriptor(clientConfig);
		}
	}

	/**
	 * Detects the layout once and caches the characteristic until closeGatt clears it: service
	 * 18B0 selects the text protocol, otherwise 18D0 selects the byte protocol. protocol is set to
	 * 1 before the 18D0 lookup, so it reads 1 whenever 18B0 is absent, even if null is returned.
	 */
	public BluetoothGattCharacteristic getWriteCharacteristic()
	{
		if(state.gatt == null) return null;
		if(state.writeCharacteristic == null) {
			state.gattService = state.gatt.getService(UUID.fromString("000018B0-0000-1000-8000-00805f9b34fb"));
			if(state.gattService != null) {  // text protocol
				state.protocol = 0;
				state.writeCharacteristic = state.gattService.getCharacteristic(UUID.fromString("00002b01-0000-1000-8000-00805f9b34fb"));
			}
			else {  // byte protocol
				state.protocol = 1;
				state.gattService = state.gatt.getService(UUID.fromString("000018D0-0000-1000-8000-00805f9b34fb"));
				if (state.gattService == null) return null;
				state.writeCharacteristic = state.gattService.getCharacteristic(UUID.fromString("00002D01-0000-1000-8000-00805f9b34fb"));
			}
		}
		return 	state.writeCharacteristic;
	}

	/**
	 * The notify characteristic exists only on the byte layout's service; it is looked up once and
	 * cached.
	 */
	public BluetoothGattCharacteristic getNotifyCharacteristic()
	{
		if(state.gatt == null) return null;
		if(state.notifyCharacteristic == null) {
			state.gattService = state.gatt.getService(UUID.fromString("000018D0-0000-1000-8000-00805f9b34fb"));
			if (state.gattService == null) return null;
			state.notifyCharacteristic = state.gattService.getCharacteristic(UUID.fromString("00002D00-0000-1000-8000-00805f9b34fb"));
		}
		return 	state.notifyCharacteristic;
	}

	private void sendStatus(String to, String msg) {
		// setPackage limits delivery to this app's own receivers.
		Intent intent = new Intent("tjdsmart.ACT_MSG");
		intent.setPackage(getPackageName());
		intent.putExtra("Act_MsgSeg0", msg);
		sendBroadcast(intent);
	}

	private void sendData(String to, final String data) {
		Intent intent = new Intent("tjdsmart.BT_InDATA");
		intent.setPackage(getPackageName());
		intent.putExtra("BtIndat_d0", data);
		sendBroadcast(intent);
	}

	/**
	 * What DevBt_Mgr reports as the unread byte count.
	 */
	public int getBufferLength()
	{
		return state.receivedData.length();
	}
	
	/**
	 * The text protocol writes the string as is, and the byte protocol expects hex text, which it
	 * converts to bytes. Runtime exceptions, including null pointers, are caught and printed, so
	 * one failed item does not end the sending loop.
	 */
	public void writeData(String data) {
		try  {
			Logger.verbose("", "Send: " + data);
			if(state.protocol == 0) {
				if (state.writeCharacteristic != null) {
					state.writeCharacteristic.setValue(data);
				}
			}
			else {
				state.writeCharacteristic.setValue(PhoneNumberFormatter.hexToBytes(data.toCharArray()));
			}
			if (state.writeCharacteristic != null) {
				writeCharacteristic(state.writeCharacteristic);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch(RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	private void registerDataReceiver() {
		IntentFilter intentFilter = new IntentFilter("tjdsmart.BT_SendDATA");
		// Uses the same registration rule as the manager: not exported on Android 13 and later,
		// permission-protected before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dataReceiver, intentFilter, StatusNotifier.permission(this), null);
		}
	}


	private void unregisterDataReceiver() {
		// unregisterReceiver throws if the receiver is not registered; that exception is ignored.
		try {
			unregisterReceiver(dataReceiver);
		} catch (Exception e) {
		}
	}


	/**
	 * Each broadcast carries an array of payloads, written on a new thread so onReceive returns at
	 * once. Consecutive payloads are spaced 2 s apart, with no wait after the last. Example: three
	 * items are written at about 0, 2 and 4 s.
	 */
	private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String[] data = intent.getStringArrayExtra("BtSendDat_d0");
					for(int i = 0; i < data.length; i++)
					{
						writeData(data[i]);

						if(data.length > 1 && i < data.length - 1) {
							try {
								Thread.sleep(2000L);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

				}
			}).start();
		}
	};

}

/*
 * Android broadcast receiver with two roles fixed at construction by kind. Kind 0 handles
 * discovery broadcasts, filtering found devices by class and adding each new address to the
 * owner's frames list; any other kind mirrors ACL link events into the owner's connected flag
 * under STATE_LOCK. Exceptions inside either handling block are swallowed, so a bad broadcast does
 * not propagate out of onReceive.
 */
package bluetooth.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.error.DeviceInfo;
import app.settings.FileLogger;

/// Bluetooth broadcasting receiver
public final class BluetoothEventReceiver extends BroadcastReceiver {
	public final int kind; // 0: Discovery Receiver, otherwise: Connect state change Receiver
	public final BluetoothConnection owner;

	public BluetoothEventReceiver(BluetoothConnection owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

    @Override
	public void onReceive(Context context, Intent intent) {
		switch (kind) {
			///
			/// Summary: Device Discovery Recieving
			///
			case 0:
			FileLogger.writeLog(0, "BluetoothManager", "onReceive", null);
			String action = intent.getAction();
				
			try {
				FileLogger.writeLog(2, "BluetoothManager", "onReceive",  "action:" + action);
				
				// The labelled block lets each filter step bail out with break deviceFound while
				// still reaching the closing log and the case's break.
				deviceFound:
				if (BluetoothDevice.ACTION_FOUND.equals(action) || BluetoothDevice.ACTION_NAME_CHANGED.equals(action)){
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					if (null == device) {
						break deviceFound;
					}
					
					/// Check Device Imaging Class
					BluetoothClass deviceClass = device.getBluetoothClass();
					// Keeps only devices whose class bits under mask 0x40680 equal 263808; devices
					// without a class are skipped too.
					if ((null == deviceClass) || ((deviceClass.hashCode() & 0x40680) != 263808)) {
						break deviceFound;
					}
					
					// Get name and address
					String name = device.getName();
					String address = device.getAddress();
					
					if ((null == name) || (null == address) ){
						break deviceFound;
					}
					
					/// Check already recieved device
					boolean device_recieved = false;
					// Duplicate check by address, so a device reported again through
					// ACTION_NAME_CHANGED is not added twice.
					for (int i = 0; i < owner.frames.size(); i++) {
						DeviceInfo d = (DeviceInfo)owner.frames.get(i);
						if (address.equals(d.address)) {
							device_recieved = true;
							break;
						}
					}
					
					/// add recieving list
					if ( (false == device_recieved) && (null != owner.frames) ){
						DeviceInfo d = new DeviceInfo();
						// Only the address is stored; the name is used just for the log line.
						d.address = address;
						
						owner.frames.add(d);
						FileLogger.writeLog(2, "BluetoothManager", "onReceive",  "add:" + name + "[" + address + "]");
					}
					
 				}
				else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
					synchronized (owner.timerLock) {
					}
				}
			} catch (Exception e) {			
			}
			
			FileLogger.writeLog(1, "BluetoothManager", "onReceive", null);
			break;
			///
		  	/// Summary: Connect/Disconnect Reciever Receiving
			///
			default:
			String action2 = intent.getAction();
				
			try {
				// ACL_CONNECTED sets connected to true, while a disconnect request or a completed
				// disconnect both set it to false.
				if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action2)) {
					FileLogger.writeLog(2, "BluetoothManager", "onReceive", "Online detected.");
					
					synchronized (BluetoothConnection.STATE_LOCK) {
						owner.connected = true;
					}
				}
				else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action2) || BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action2)) {
					FileLogger.writeLog(2, "BluetoothManager", "onReceive", "Offline detected.");
					
					synchronized (BluetoothConnection.STATE_LOCK) {
						owner.connected = false;
					}
				}
			} catch (Exception e) {
				
			}
			
			break;
		}
	}
}

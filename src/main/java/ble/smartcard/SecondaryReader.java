/*
 * GattCardReader type for a device that offers its own service with control and notify
 * characteristics, plus battery and device-information services. SERVICE_UUIDS is the table that
 * AcsGattCallback matches against discovered services. onServicesDiscovered, when a gatt is
 * present, resolves the characteristics into the write, read, notify and status fields and sets
 * the UUID routing. On its first run it also seeds characteristicList, whose size
 * onDescriptorWrite uses to decide readiness.
 */
package ble.smartcard;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class SecondaryReader extends GattCardReader {
  public static final UUID SERVICE_UUID;
  public static final UUID CONTROL_UUID;
  public static final UUID NOTIFY_UUID;
  public static final UUID[][] SERVICE_UUIDS;

  static {
    SERVICE_UUID = UUID.fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
    CONTROL_UUID = UUID.fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
    NOTIFY_UUID = UUID.fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");

    // Each row is a service followed by its required characteristics. A device missing any one of
    // these entries, all six device-information characteristics included, fails the match. Order
    // inside a row does not matter, because each entry is searched separately.
    SERVICE_UUIDS = new UUID[][] {
        new UUID[] {
            deviceInfoService,
            systemIdCharacteristic,
            modelNumberCharacteristic,
            serialNumberCharacteristic,
            firmwareRevisionCharacteristic,
            hardwareRevisionCharacteristic,
            manufacturerNameCharacteristic
        },
        new UUID[] {
            batteryService,
            batteryLevelCharacteristic
        },
        new UUID[] {
            SERVICE_UUID,
            NOTIFY_UUID,
            CONTROL_UUID
        }
    };
  }

  /**
   * With no gatt set, onServicesDiscovered does nothing.
   */
  public SecondaryReader() {}

  /**
   * Passes gatt and services on to GattCardReader.
   */
  public SecondaryReader(BluetoothGatt gatt, List services) {
     super(gatt, services);
  }

  @Override
  public void onServicesDiscovered(List services) {
      if (this.gatt != null) {
         BluetoothGattService readerService = this.gatt.getService(SERVICE_UUID);
         if (readerService != null) {
            this.writeCharacteristic = readerService.getCharacteristic(CONTROL_UUID);
            this.readCharacteristic = readerService.getCharacteristic(NOTIFY_UUID);
            // Set only when the service exists, so that notifications from NOTIFY_UUID reach
            // onFrameReceived.
            this.selectedUuid = NOTIFY_UUID;
         }

         BluetoothGattService batteryGattService = this.gatt.getService(GattCardReader.batteryService);
         if (batteryGattService != null) {
            this.notifyCharacteristic = batteryGattService.getCharacteristic(GattCardReader.batteryLevelCharacteristic);
            // Battery level notifications match lastUuid and end in onCharacteristicChanged
            // without being forwarded.
            this.lastUuid = GattCardReader.batteryLevelCharacteristic;
         }

         BluetoothGattService deviceInfoGattService = this.gatt.getService(GattCardReader.deviceInfoService);
         if (deviceInfoGattService != null) {
            // Only the manufacturer-name lookup is kept, as statusCharacteristic.
            deviceInfoGattService.getCharacteristic(GattCardReader.systemIdCharacteristic);
            deviceInfoGattService.getCharacteristic(GattCardReader.modelNumberCharacteristic);
            deviceInfoGattService.getCharacteristic(GattCardReader.serialNumberCharacteristic);
            deviceInfoGattService.getCharacteristic(GattCardReader.firmwareRevisionCharacteristic);
            deviceInfoGattService.getCharacteristic(GattCardReader.hardwareRevisionCharacteristic);
            this.statusCharacteristic = deviceInfoGattService.getCharacteristic(GattCardReader.manufacturerNameCharacteristic);
         }

         // The list is seeded only while it is empty, so repeated calls add no duplicates, and a
         // null list is skipped. Missing characteristics are left out. With both found, the list
         // holds notifyCharacteristic then readCharacteristic, and onDescriptorWrite needs two
         // successful enablings before the session is ready.
         ArrayList characteristics = this.characteristicList;
         if (characteristics != null && characteristics.size() == 0) {
            BluetoothGattCharacteristic[] candidates = new BluetoothGattCharacteristic[] {this.notifyCharacteristic, this.readCharacteristic};
            List candidateList = Arrays.asList(candidates);
            int count = candidateList.size();

            for(int index = 0; index < count; ++index) {
               BluetoothGattCharacteristic candidate = (BluetoothGattCharacteristic)candidateList.get(index);
               if (candidate != null) {
                  characteristics.add(candidate);
               }
            }
         }

      }
    }
}

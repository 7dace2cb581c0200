package app.devices;

import app.devices.events.DeviceEvent;

/**
 * Told about the events of a device.
 */
public interface DeviceEventListener {

    void onDeviceEvent(DeviceEvent event);
}

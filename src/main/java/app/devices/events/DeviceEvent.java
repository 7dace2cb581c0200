package app.devices.events;

/**
 * Something a device reported (e.g. a changed state); listeners react to it.
 */
public class DeviceEvent {
}

// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

/** Receives the TAR export of a store in chunks. */
public abstract class WormExportTarCallback implements AutoCloseable {

    /** Takes the next chunk; a non-zero result stops the export. */
    public abstract int onNewData(byte[] data);

    /** Called once the export has ended. */
    @Override
    public void close() {
    }
}

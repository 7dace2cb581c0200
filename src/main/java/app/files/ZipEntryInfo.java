/*
 * Records one archive entry's name, size and CRC string, all mutable.
 */
package app.files;

public final class ZipEntryInfo {

    public String name;

    public long size;

    public String crc;
}

package app.core;

import app.qr.ByteReader;

import java.io.IOException;

/**
 * Byte reader for CFF data that adds offSize validation.
 */
public final class CffInputStream extends ByteReader {

  /**
   * Read an offSize value. Invalid offSize values are not accepted here.
   * 
   * @return int offSize value
   * @throws IOException if an I/O error occurs or if offSize is < 1 or > 4
   */
  public final int readOffSize() throws IOException {
    int offSize = readUnsignedByteChecked();
    // Only offset sizes of 1 to 4 bytes are accepted. The reported position is one less than the
    // position after the read.
    if(offSize < 1 || offSize > 4) throw new IOException(
                                       "Illegal (< 1 or > 4) offSize value " + offSize + " in CFF font at position " + (position - 1));
    return offSize;
  }
  
  
  // the data under the name the CFF parser reads it by
  public final byte[] buffer;

  public CffInputStream(final byte[] data) {
    super(data);
    this.buffer = this.data;
  }

  /** Reads a Card16, an unsigned 16-bit number. */
  public final int readCard16() throws java.io.EOFException {
    return readUnsignedShort();
  }
  
}

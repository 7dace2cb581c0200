package app.core;

import java.io.EOFException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import app.fontprogram.FontProgram;

/**
 * Holds parsed CFF data: Top DICT entries, charset, name, charstrings and local subroutines.
 */
public abstract class CffFontProgram implements FontProgram {

  /**
   * Insertion order is kept, so toString lists entries in the order they were read.
   */
  public final LinkedHashMap<String, Object> topDict =new LinkedHashMap<>();
  public FontEncodingMap charset;
  public String name;
  public byte[][] charStrings;
  public byte[][] localSubrs;
  


  /**
   * Puts the entry with the given key into the Top DICT, if it is not null.
   * 
   * @param value the value
   * @param key the key
   */
  public final void putTopDictEntry(final Object value, final String key) {
    // Null values are skipped, so topDict never holds null, and an existing key keeps its old
    // value.
    if(value != null) {
      topDict.put(key, value);
    }
  }

  /**
   * Reads the charstring of the given code value.
   * 
   * @param code the given code value
   * @return the charstring
   */
  public abstract Engine readCharString(int code) throws EOFException;

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String toString() {
    // deepToString prints every charstring byte, so the output grows with the font.
    return getClass().getSimpleName() + "[name=" + name + ", topDict=" + topDict + ", charset=" + charset
           + ", charStrings=" + Arrays.deepToString(charStrings) + "]";
  }
}

package app.core;

import java.util.HashMap;

/**
 * Maps glyph IDs to Type 1 codes and names, or to CIDs. isCidFont is fixed at construction and
 * decides which methods may be used; the others throw IllegalStateException.
 */
public abstract class FontEncodingMap {

  public final boolean isCidFont;

  /**
   * 250 is only an initial capacity; the maps grow as needed.
   */
  public final HashMap<Integer, Integer> gidToCode  =new HashMap<>(250);
  public final HashMap<Integer, Integer> codeToGid  =new HashMap<>(250);
  public final HashMap<String, Integer> nameToGid   =new HashMap<>(250);
  public final HashMap<Integer, Integer> cidToGid   =new HashMap<>();

  public final HashMap<Integer, String> codeToName  =new HashMap<>(250);
  
  
  public FontEncodingMap(final boolean isCidFont) {
    super();
    this.isCidFont = isCidFont;
  }
  
  
  public final void addType1Mapping(final int code, final int gid, final String name) {
    if(isCidFont) throw new IllegalStateException("Not a Type 1-equivalent font");
    // A repeated gid, code or name overwrites the earlier entry, so gidToCode keeps the last code
    // added for a glyph.
    gidToCode.put(gid, code);
    codeToGid.put(code, gid);
    nameToGid.put(name, gid);
    codeToName.put(code, name);
  }

  public final void addCidMapping(final int cid, final int gid) {
    if(!isCidFont) throw new IllegalStateException("Not a CIDFont");
    // gidToCode holds CIDs in CID fonts and codes otherwise, which is why cidFromGlyph reads it.
    gidToCode.put(gid, cid);
    cidToGid.put(cid, gid);
  }

  /**
   * Maps the given glyph ID to its corresponding Type 1 character code.
   * 
   * @param gid the given glyph ID
   * 
   * @return the corresponding Type 1 character code, or 0 if the glyph ID is unknown
   * 
   * @throws IllegalStateException if this is a CIDFont ({@link #isCidFont isCidFont})
   */
  public final int codeFromGlyph(final int gid) {
    if(isCidFont) throw new IllegalStateException("Not a Type 1-equivalent font");
    Integer code = gidToCode.get(gid);
    // 0 is returned both for unknown glyphs and for glyphs mapped to 0.
    return (code != null) ? code : 0;
  }

  /**
   * Maps the given glyph ID to its corresponding CID.
   * 
   * @param gid the given glyph ID
   * 
   * @return the corresponding CID, or 0 if the glyph ID is unknown
   * 
   * @throws IllegalStateException if this is not a CIDFont ({@link #isCidFont isCidFont})
   */
  public int cidFromGlyph(final int gid) {
    if(!isCidFont) throw new IllegalStateException("Not a CIDFont");
    Integer cid = gidToCode.get(gid);
    return (cid != null) ? cid : 0;
  }

  /**
   * Maps the given Type 1 character code to its corresponding glyph ID.
   * 
   * @param code the given Type 1 character code
   * 
   * @return the corresponding glyph ID, or 0 if the code is unknown
   * 
   * @throws IllegalStateException if this is a CIDFont ({@link #isCidFont isCidFont})
   */
  public final int glyphFromCode(final int code) {
    if(isCidFont) throw new IllegalStateException("Not a Type 1-equivalent font");
    Integer gid = codeToGid.get(code);
    return (gid != null) ? gid : 0;
  }

}

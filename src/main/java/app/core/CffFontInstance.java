/*
 * A final Engine subclass whose only constructor passes all six arguments unchanged to Engine.
 */
package app.core;

import app.fontfile.FontFile;

import java.util.List;

public final class CffFontInstance extends Engine {

  public CffFontInstance(FontFile file, String name, String sectionName, List fontCharset, int index, int gid) {
    super(file, name, sectionName, fontCharset, index, gid);
  }
  
  
}

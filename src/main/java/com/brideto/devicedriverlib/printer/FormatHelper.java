/*
 * Converts one line of markup text into printer bytes by scanning it left to right and writing
 * into a fresh ByteArrayOutputStream that format returns. Three lookup maps drive the conversion:
 * tag strings starting at '<', variable words starting at '$', and single characters. format only
 * reads these maps, so they must be filled before it runs. A char that matches nothing goes out as
 * one ASCII byte, as bytes of charsetName, or as substituteByte. Write errors are logged and the
 * scan moves on.
 */
package com.brideto.devicedriverlib.printer;

import app.log.AppLogger;
import logging.ExceptionLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class FormatHelper
{
  /**
   * Written for a char of code 128 or above when charsetName is null or empty.
   */
  public final static byte[] substituteByte = new byte[]{(byte) 0x7e};

  public byte[] prefixBytes = null;

  /**
   * Keys are Strings and values are byte arrays. A key that prefix-matches at a '<' is replaced by
   * its bytes; a null value still consumes the key but writes nothing.
   */
  public final HashMap tagCodes = new HashMap();
  public final HashMap variableCodes = new HashMap();
  /**
   * Keys are Characters, and each match replaces exactly one char of the line.
   */
  public final HashMap charCodes = new HashMap();

  public final ArrayList lineBuffer = new ArrayList();
  /**
   * Used only for chars of code 128 and up; null or empty makes them print as substituteByte.
   */
  public String charsetName = "GB18030";

  public ByteArrayOutputStream format(PrinterConnection printer, String line)
  {
    ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();

    // Zero-width spaces are dropped before len is taken, so len and every index below refer to the
    // cleaned string.
    line = line.replace("\u200B", ""); // remove all unvisible characters

    int i = 0;
    int len = line.length();
    while (i < line.length())
    {
      char currentChar = line.charAt(i);

      boolean foundTag = false;
      if (currentChar == '<')
      {
        // Only the next 20 chars are compared, so a tag longer than 20 chars can never match.
        // HashMap order is not fixed, so if one tag is a prefix of another, either one may win.
        String lineSubStr = line.substring(i, i + 20 > len ? len : i + 20);
        Iterator it = tagCodes.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          String tag = (String) entry.getKey();
          if (lineSubStr.startsWith(tag))
          {
            try
            {
              if (entry.getValue() != null)
              {
                lineBytes.write((byte[]) entry.getValue());
              }
            }
            catch (IOException ioe)
            {
              AppLogger.wtfTagged("Speedy", "Error when writing to ByteArrayOutputStream. " + ioe.getMessage());
            }
            foundTag = true;
            // Skipping the whole tag keeps its letters out of the output; with a "<b>" key, "<b>x"
            // moves i by 3 to 'x'.
            i += tag.length();
            break;
          }
        }
      }

      // A '<' or '$' with no matching key falls through to charCodes and then to plain output, so
      // it prints literally.
      if (!foundTag && currentChar == '$')
      {
        String lineSubStr = line.substring(i, i + 20 > len ? len : i + 20);
        Iterator it = variableCodes.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          String codeWord = (String) entry.getKey();
          if (lineSubStr.startsWith(codeWord))
          {
            try
            {
              if (entry.getValue() != null)
              {
                lineBytes.write((byte[]) entry.getValue());
              }
            }
            catch (IOException ioe)
            {
              AppLogger.wtfTagged("Speedy", "Error when writing to ByteArrayOutputStream. " + ioe.getMessage());
            }
            foundTag = true;
            i += codeWord.length();
            break;
          }
        }
      }

      if (!foundTag)
      {
        Iterator it = charCodes.entrySet().iterator();
        while (it.hasNext())
        {
          Map.Entry entry = (Map.Entry) it.next();
          Character character = (Character) entry.getKey();
          if (currentChar == character.charValue())
          {
            try
            {
              if (entry.getValue() != null)
              {
                lineBytes.write((byte[]) entry.getValue());
              }
            }
            catch (IOException ioe)
            {
              AppLogger.wtfTagged("Speedy", "Error when writing to ByteArrayOutputStream. " + ioe.getMessage());
            }
            foundTag = true;
            i += 1;
            break;
          }
        }
      }

      if (!foundTag)
      {
        try
        {
          // For example, 'A' is written as the single byte 0x41.
          if (currentChar < 128)
          {
            // ASCII 0...127
            lineBytes.write(currentChar);
          }
          else if (charsetName != null && charsetName.length() > 0)
          {
            // Nicht-ASCII: Unicode Ganzzahlwerte ab 128
            if (tagCodes.containsKey("<dbcs>"))
            {
              // Any "<dbcs>" bytes go before and any "</dbcs>" bytes after each char on its own,
              // so two non-ASCII chars in a row give prefix, bytes, suffix twice.
              if (tagCodes.get("<dbcs>") != null)
              {
                lineBytes.write((byte[]) tagCodes.get("<dbcs>"));
              }
            }
            lineBytes.write(String.valueOf(currentChar).getBytes(charsetName));
            if (tagCodes.containsKey("</dbcs>"))
            {
              if (tagCodes.get("</dbcs>") != null)
              {
                lineBytes.write((byte[]) tagCodes.get("</dbcs>"));
              }
            }
          }
          else
          {
            lineBytes.write(substituteByte);
          }
        }
        catch (Exception ex)
        {
          // An unsupported charsetName lands here; that char is dropped and scanning goes on.
          ExceptionLogger.logException(ex, new StringBuilder("FormatHelper: error when converting char ").append(currentChar).append(" to byte array. "), " ", "Speedy");
        }

        // Moves on by one char for each char handled by this fallback.
        i += 1;
      }
    }
    return lineBytes;
  }

}

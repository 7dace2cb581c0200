/*
 * Holds one product variant and turns lists of variants into and out of a text form with one CSV
 * row per variant. Parsing fills the fields by column position and keeps defaults for missing
 * columns. Serializing writes the fields in the same order, with the name in quotes, semicolons
 * between fields and 1 or 0 for flags. Reading the color through getColor replaces an empty color
 * with a default, and serializing does the same.
 */
package app.product;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.files2.Utility;
import app.log.AppLogger;
import io.csv.CsvReader;
import csvformat.CsvFormat;

public final class ProductVariant
{
  public boolean changed = false;  // Artikeldaten wurden seit dem Laden verändert


  public String name = "";
  public double price = 0;
  public int position = -1;
  public boolean special = false;
  public boolean exempt = false;
  public boolean visible = true;
  public boolean enabled = true;
  public String color = "";


  // Artikel-Varianten
  public static ArrayList parseVariants(String inputString)
  {
    // Null or empty input gives an empty list; after a parse error the exception is logged and the
    // variants read before the failure are still returned.
    ArrayList variantList = new ArrayList();

    if (inputString != null && inputString.length() > 0)
    {
      try (CsvReader csvReader = new CsvReader(new StringReader(inputString), CsvFormat.DEFAULT))
      {
        // Zeilenweise den String parsen
        ArrayList<String> columns;
        while ((columns = csvReader.getColumns()) != null)
        {
          ProductVariant variant = new ProductVariant();
          // Column order is name, price, position, special, exempt, color, visible, enabled, and
          // each is read only if the row reaches it; for example a row with just a name and price
          // keeps position -1 and visible and enabled true.
          if (columns.size() > 0)
          {
            String name = columns.get(0);
            if (name == null)
            {
              name = "";
            }
            variant.name = name;
          }
          if (columns.size() > 1)
          {
            variant.price = Utility.parseDoubleLocale(columns.get(1), 0);
          }
          if (columns.size() > 2)
          {
            variant.position = Utility.parseIntOrDefault(columns.get(2), false, -1);
          }
          if (columns.size() > 3)
          {
            variant.special = Utility.isYes(columns.get(3));
          }
          if (columns.size() > 4)
          {
            variant.exempt = Utility.isYes(columns.get(4));
          }
          if (columns.size() > 5)
          {
            String color = columns.get(5);
            if (color == null)
            {
              color = "";
            }
            variant.color = color;
          }
          if (columns.size() > 6 && columns.get(6) != null)
          {
            variant.visible = Utility.isYes(columns.get(6));
          }
          if (columns.size() > 7 && columns.get(7) != null)
          {
            variant.enabled = Utility.isYes(columns.get(7));
          }

          variantList.add(variant);
        }
      }
      catch (Exception e)
      {
        AppLogger.wtfException("Product.parseProductVariantListStringInternal: parsing variant string '" + inputString + "' failed.", e);
      }
    }
    return variantList;
  }

  // Artikel-Varianten
  public static String serializeVariants(List variantList)
  {
    StringBuilder sb = new StringBuilder();

    if (variantList != null)
    {
      for (Iterator iterator = variantList.iterator(); iterator.hasNext(); )
      {
        ProductVariant variant = (ProductVariant) iterator.next();
        // Example: a variant named Cola at 2.5 with all other fields at their defaults becomes
        // "Cola";2.5;-1;0;0;#ff000000;1;1; followed by a newline.
        sb.append("\"");
        sb.append(variant.getName());
        sb.append("\";");
        sb.append(variant.price);
        sb.append(";");
        sb.append(variant.position);
        sb.append(";");
        sb.append(variant.special ? "1" : "0");
        sb.append(";");
        sb.append(variant.exempt ? "1" : "0");
        sb.append(";");
        sb.append(variant.getColor());
        sb.append(";");
        sb.append(variant.visible ? "1" : "0");
        sb.append(";");
        sb.append(variant.enabled ? "1" : "0");
        sb.append(";\n");
      }
    }
    return sb.toString();
  }

  // Implementierung der Getter/Setter-Funktionen
  public final String getColor()
  {
    // Changes the field as well: a null or empty color is stored as "#ff000000" before it is
    // returned.
    if (this.color == null || this.color.isEmpty())
    {
      this.color = "#ff000000";
    }

    return this.color;
  }

  public final String getName()
  {
    return (this.name == null) ? "" : this.name;
  }

  public final String getText()
  {
    return getName();
  }

  public final void setColor(String color)
  {
    if (color == null)
    {
      color = "";
    }
    // Compared against getColor, so setting "" on an empty color still counts as a change: the
    // getter returns "#ff000000", which differs from "", so the field becomes "" and changed
    // becomes true.
    if (!getColor().equals(color))
    {
      this.color = color;
      this.changed = true;
    }
  }
}

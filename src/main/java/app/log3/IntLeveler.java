/*
 * Level filter over an integer range whose bounds come from two LogcatOptions constants, in either
 * order. The constructor sorts the bounds into min and max, records in descending whether they
 * were reversed, and clamps the given level. Integer.MIN_VALUE stands for "outside the range":
 * clamp maps every out-of-range input to it, and pick and isAtLeast treat it as absent. The
 * comparisons in pick and isAtLeast flip when descending is set.
 */
package app.log3;

import app.dispatch.ByteList;
import app.log2.LogcatOptions;
import logging.LevelFilter;
import text.TextUtils2;

import java.util.Objects;

public final class IntLeveler
  implements LevelFilter
{
  public final ByteList names;
  public final int level;
  public final int min;
  public final int max;
  public final boolean descending;

  public IntLeveler(ByteList names, int level)
  {
    this.names = names;
    // Calling getClass makes a null names list fail here with a NullPointerException.
    names.getClass();
    int min = LogcatOptions.FLUSH_LEVEL;
    int max = LogcatOptions.MAX_DEPTH;
    boolean descending;
    if (min > max)
    {
      int swap = min;
      min = max;
      max = swap;
      descending = true;
    }
    else
    {
      descending = false;
    }
    this.descending = descending;
    this.min = min;
    this.max = max;
    // A level outside the range is stored as Integer.MIN_VALUE, and isAtLeast then returns false
    // for every input.
    this.level = this.clamp(level);
    // Integer.MIN_VALUE marks "no level" and must not lie inside the range
    if (this.min <= Integer.MIN_VALUE && Integer.MIN_VALUE <= this.max)
    {
      String message = eu.elnerex.mapi.opi.ch.a_2.f(this.min, this.max, "-2147483648 != [", ",", "]");
      throw new IllegalArgumentException(message.toString());
    }
  }

  public final int pick(int current, int candidate)
  {
    // Both inputs are clamped first, so an out-of-range value counts as missing and the other one
    // wins. If both are missing, Integer.MIN_VALUE is returned.
    int lhs = this.clamp(current);
    int rhs = this.clamp(candidate);
    if (lhs != Integer.MIN_VALUE)
    {
      if (rhs != Integer.MIN_VALUE)
      {
        // Ascending, this returns the larger value: with the range 0..10, pick(3, 7) gives 7.
        // Descending, it returns the smaller one: pick(3, 7) gives 3.
        if ((lhs <= rhs) ^ this.descending)
        {
          return rhs;
        }
      }
      return lhs;
    }
    return rhs;
  }

  public final String levelName(int byteList)
  {
    String lookup = ByteList.lookup(this.names, byteList);
    // Falls back to the number itself, so a level with no name or a blank name prints as, for
    // example, "5".
    if (lookup == null || TextUtils2.isBlank(lookup))
    {
      lookup = String.valueOf(byteList);
    }
    return lookup;
  }

  @Override
  public int getLevel()
  {
    return level;
  }

  public int clamp(int value)
  {
    // Example with the range 0..10: clamp(4) gives 4 and clamp(12) gives Integer.MIN_VALUE.
    if (value != Integer.MIN_VALUE && this.min <= value && value <= this.max)
    {
      return value;
    }
    return Integer.MIN_VALUE;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof IntLeveler))
    {
      return false;
    }
    if (this == obj)
    {
      return true;
    }
    IntLeveler other = (IntLeveler) obj;
    int level = other.level;
    // The names list is not compared, so levelers with different name tables but the same numbers
    // are equal. hashCode uses the same numbers plus a constant.
    return this.level == level && this.min == other.min && this.max == other.max;
  }

  @Override
  public ByteList getNames()
  {
    return names;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(this.level, Integer.MIN_VALUE, this.min, this.max);
  }

  @Override
  public boolean isAtLeast(int level)
  {
    int threshold;
    int clamped;
    threshold = this.level;
    if (threshold != Integer.MIN_VALUE)
    {
      clamped = this.clamp(level);
      if (clamped != Integer.MIN_VALUE)
      {
        // Ascending with level 5: isAtLeast(3) is true and isAtLeast(7) is false. Descending
        // reverses both results.
        return this.descending ? threshold <= clamped : threshold >= clamped;
      }
    }
    return false;
  }

  @Override
  public final String toString()
  {
    int left;
    int right;
    // The bounds are shown in their configured direction, so a descending leveler lists max before
    // min.
    if (this.descending)
    {
      left = this.max;
    }
    else
    {
      left = this.min;
    }
    if (this.descending)
    {
      right = this.min;
    }
    else
    {
      right = this.max;
    }
    String level = this.levelName(this.level);
    String minString = this.levelName(left);
    String maxString = this.levelName(right);
    return eu.elnerex.mapi.opi.ch.a_2.i(new StringBuilder("Leveler[level: ").append(level).append("; min: ").append(left)
      .append("=").append(minString).append("; max: ").append(right).append("="), maxString, "]");
  }
}

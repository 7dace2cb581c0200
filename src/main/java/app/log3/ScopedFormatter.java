/*
 * Pairs a LogContext with a LogMessageFormatter built from that context and the logger's level
 * state. It also holds a string set backed by a ConcurrentHashMap, so concurrent additions are
 * allowed. Equality goes by the formatter and by the scope's contents.
 */
package app.log3;

import app.log2.LogContext;

import support.types.ObjectUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ScopedFormatter
{
  public final LogContext scope;
  public final LogMessageFormatter formatter;
  public final Set stringPool;

  public ScopedFormatter(LogContext scope, Logger2 logger)
  {
    this.scope = scope;
    this.formatter = new LogMessageFormatter(scope, logger.levelState);
    this.stringPool = Collections.newSetFromMap(new ConcurrentHashMap());
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ScopedFormatter))
    {
      return false;
    }
    if (this == obj)
    {
      return true;
    }

    Map<String, Object> a;
    Map<String, Object> b;
    ScopedFormatter other = (ScopedFormatter) obj;
    LogContext factoryScope = this.scope;
    LogContext scope = other.scope;
    // The scopes' lazy maps are computed and compared only when the two scopes are different
    // objects. The same scope counts as equal without forcing its value.
    if (factoryScope != scope)
    {
      a = (Map<String, Object>) factoryScope.lazy.getValue();
      b = (Map<String, Object>) scope.lazy.getValue();
      if (!ObjectUtils.equal(a, b))
      {
        return false;
      }
    }

    return ObjectUtils.equal(this.formatter, other.formatter);
  }

  public final int hashCode()
  {
    // Uses the scope's identity hash rather than its map contents.
    return Objects.hash(System.identityHashCode(this.scope), this.formatter);
  }

  public final String toString()
  {
    // Prints the scope as its identity hash, so the map contents are never computed just to print
    // it.
    StringBuilder builder = new StringBuilder("formatter: " + this.formatter + "; scope: [" + System.identityHashCode(this.scope));
    this.scope.getClass();
    builder.append("]");
    return builder.toString();
  }
}

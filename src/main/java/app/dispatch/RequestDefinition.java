/*
 * Describes one kind of request, identified by its Class. It holds metadata or a spec, flags, a
 * retry backoff, a timeout and interval, success and error filters, a combiner and up to six log
 * configs. The main constructor rejects a definition that has neither metadata nor spec. It
 * derives the chained and manual flags from the type and sets up a lazy spec built from pairs and
 * a lazy label that toString returns. The second constructor fills in defaults from a bitmask.
 * Equality and hashing use the type alone.
 */
package app.dispatch;

import java.util.ArrayList;

import app.ProtocolVersion;
import app.dispatch2.DispatchAction;
import control.AppController;
import app.payment.ExtendedResultType;
import app.report.CommonHelper;
import app.ui.helpers.AppUtils;

public final class RequestDefinition {

  public final Class type;
  public final AppController spec;
  public final base.SynchronizedLazy lazySpec;
  public final Object label;
  public final boolean enabled;
  public final Boolean strict;
  public final boolean persistent;
  public final FilterExpression policy;
  public final jb.p_2 combiner;
  public final jb.l successFilter;
  public final jb.l errorFilter;
  public final boolean chained;
  public final ArrayList children;
  public final boolean manual;
  public final BoolPair backoff;
  public final Long timeoutMillis;
  public final long interval;
  public final int kind;
  public final ProtocolVersion metadata;

  public RequestDefinition(
      int kind,
      Class type,
      boolean chained,
      ProtocolVersion metadata,
      AppController spec,
      boolean enabled,
      Boolean strict,
      boolean persistent,
      LogConfig config1,
      LogConfig config2,
      LogConfig config3,
      LogConfig config4,
      LogConfig config5,
      LogConfig config6,
      BoolPair backoff,
      Long timeoutMillis,
      long interval,
      util.pair.Pair[] specPairs,
      FilterExpression policy,
      jb.p_2 combiner,
      jb.l successFilter,
      jb.l errorFilter) {
    this.kind = kind;
    this.type = type;
    this.metadata = metadata;
    this.spec = spec;
    this.enabled = enabled;
    this.strict = strict;
    this.persistent = persistent;
    this.backoff = backoff;
    this.timeoutMillis = timeoutMillis;
    this.interval = interval;
    this.policy = policy;
    this.combiner = combiner;
    this.successFilter = successFilter;
    this.errorFilter = errorFilter;
    // Both metadata and spec being null is rejected with an IllegalArgumentException, with a stack
    // trace attached for ByteList.client, before any derived field is set.
    if (metadata == null && spec == null) {
      PaymentClient client = ByteList.client;
      IllegalArgumentException error = new IllegalArgumentException("!message id", null);
      ErrorUtils.attachStackTrace(error, client);
      throw error;
    } else {
      boolean isChained;
      // Any Abortable type is treated as chained, even when chained is passed as false.
      if (!chained && !Abortable.class.isAssignableFrom(type)) {
        isChained = false;
      } else {
        isChained = true;
      }

      this.chained = isChained;
      // manual marks ExtendedResultType subtypes. RequestFlagCalculator mode 1 uses it to flag
      // unfinished manual requests on other targets.
      this.manual = ExtendedResultType.class.isAssignableFrom(type);
      LogConfig[] configs = new LogConfig[]{config1, config2, config3, config4, config5, config6};
      // children is built from an array that always holds all six config arguments, null ones
      // included.
      this.children = new ArrayList(cb.i_2.m0(configs));
      this.children.size();
      // The spec is derived from specPairs through SwitchTask mode 0 only when lazySpec is first
      // read.
      SwitchTask specSource = new SwitchTask(specPairs, this, 0);
      this.lazySpec = new base.SynchronizedLazy(specSource, null);
      androidx.lifecycle.k0_2 labelSource = new androidx.lifecycle.k0_2(4, this);
      this.label = AppUtils.createLazyByMode(base.LazyMode.NONE, labelSource);
    }
  }

  @Override
  public final boolean equals(Object obj) {
    if (!(obj instanceof RequestDefinition)) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    // Only the type is compared, so two definitions for the same class are equal whatever their
    // other settings. type must be non-null for hashCode.
    return kb.c_2.a(this.type, ((RequestDefinition) obj).type);
  }

  @Override
  public final int hashCode() {
    return this.type.hashCode();
  }

  @Override
  public final String toString() {
    return (String) ((base.LazyValue) this.label).getValue();
  }

  // each set bit of defaults replaces the matching argument with its default value
  public RequestDefinition(
      Class type,
      boolean chained,
      ProtocolVersion metadata,
      boolean enabled,
      Boolean strict,
      LogConfig config1,
      LogConfig config2,
      LogConfig config3,
      LogConfig config4,
      LogConfig config5,
      LogConfig config6,
      BoolPair backoff,
      Long timeoutMillis,
      long interval,
      util.pair.Pair[] specPairs,
      FilterExpression policy,
      jb.p_2 combiner,
      jb.l errorFilter,
      int defaults) {
    // metadata must be non-null, because kind is read from metadata.minor, and spec is always
    // null. Bit 8 forces enabled, and bit 0x10 forces strict to TRUE. persistent holds only for
    // DispatchAction types that end up not enabled. Bit 0x1000 gives a backoff of 3 from
    // CommonHelper.createBackoff. Bit 0x4000 sets interval to half the timeout, or half of 30000
    // when timeoutMillis is null; for example, a timeout of 10000 gives 5000, and no timeout gives
    // 15000. The success filter is DefaultSuccessFilter unless bit 0x40000 is set.
    this(
        metadata.minor,
        type,
        chained,
        metadata,
        null,
        (defaults & 8) != 0 || enabled,
        (defaults & 0x10) != 0 ? Boolean.TRUE : strict,
        DispatchAction.class.isAssignableFrom(type) && !((defaults & 8) != 0 || enabled),
        (defaults & 0x40) != 0 ? null : config1,
        (defaults & 0x80) != 0 ? null : config2,
        (defaults & 0x100) != 0 ? null : config3,
        (defaults & 0x200) != 0 ? null : config4,
        (defaults & 0x400) != 0 ? null : config5,
        (defaults & 0x800) != 0 ? null : config6,
        (defaults & 0x1000) != 0 ? CommonHelper.createBackoff(3, false) : backoff,
        timeoutMillis,
        (defaults & 0x4000) != 0
            ? (timeoutMillis != null ? timeoutMillis.longValue() : 30000L) / 2
            : interval,
        (0x8000 & defaults) != 0 ? new util.pair.Pair[0] : specPairs,
        policy,
        (0x20000 & defaults) != 0 ? null : combiner,
        (0x40000 & defaults) != 0 ? null : DefaultSuccessFilter.INSTANCE,
        (defaults & 0x80000) != 0 ? null : errorFilter
    );
  }
}

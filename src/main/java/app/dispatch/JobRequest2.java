/*
 * Records one dispatched request: its target descriptor, status, definition, payload, three
 * callback-statistics hooks and an optional timer posted on the main loop. The constructor fixes
 * the creation time and target name, and falls back to a RefundResponse's reference when no
 * message is given. toSnapshot and copyWith turn the request into a TypeDescriptor. release marks
 * it finished and cancels its timer, and isExpired reports that flag. Equality and hashing use the
 * target, the target's version and the status.
 */
package app.dispatch;

import java.util.Objects;

import app.ServiceDescriptor;
import futures.Future2;
import app.data.Expirable;
import app.payment.ProcessingStatus;
import app.tls.AbstractConverter;
import billing.RefundResponse;

public final class JobRequest2 extends AbstractRequest implements Expirable {

  public ServiceDescriptor target;
  public final String message;
  public final long createdTime;
  public final ProcessingStatus status;
  public final Long deadline;
  public final RequestDefinition definition;
  public Object payload;
  public callbacks.Envelope callback;
  public final CallbackStatistics startHook;
  public final CallbackStatistics successHook;
  public final CallbackStatistics failureHook;
  public boolean finished;
  public final String targetName;
  public Future2 timer;
  public final Integer priority;
  // Set while this request stands in for a JobRequest: a pinned one survives a detach from
  // anyone but that owner.
  public volatile boolean pinned;
  public volatile boolean detached;
  public JobRequest owner;

  public JobRequest2(
      ServiceDescriptor target,
      String message,
      Integer priority,
      ProcessingStatus status,
      Long deadline,
      RequestDefinition definition,
      Object payload,
      CallbackStatistics startHook,
      CallbackStatistics successHook,
      CallbackStatistics failureHook
  ) {
    this.target = target;
    this.priority = priority;
    this.status = status;
    this.deadline = deadline;
    this.definition = definition;
    this.payload = payload;
    this.startHook = startHook;
    this.successHook = successHook;
    this.failureHook = failureHook;
    // target must be non-null here. The name is read once, so a later reassignment of the mutable
    // target field does not change targetName.
    this.targetName = target.getName();
    // A missing message is taken from a RefundResponse payload's reference. Any other payload
    // leaves the message null.
    if (message == null) {
      Object current = this.payload;
      RefundResponse refund;
      if (current instanceof RefundResponse) {
        refund = (RefundResponse) current;
      } else {
        refund = null;
      }

      if (refund != null) {
        message = refund.reference;
      } else {
        message = null;
      }
    }

    this.message = message;
    this.createdTime = System.currentTimeMillis();
  }

  /**
   * Builds a TypeDescriptor from this request's fields and the given result function, with the
   * definition's type as the snapshot type.
   */
  public final TypeDescriptor toSnapshot(jb.l onResult) {
    Object current = this.payload;
    // The payload is passed on only when it is a ActionResult. definition must be non-null.
    ActionResult record = current instanceof ActionResult ? (ActionResult) current : null;
    Class type = this.definition.type;
    return new TypeDescriptor(
        this.target,
        this.message,
        this.priority,
        this.createdTime,
        this.deadline,
        this.status,
        record,
        type,
        this.startHook,
        this.successHook,
        this.failureHook,
        onResult
    );
  }

  /** The same snapshot, with the factory handed on as its result function. */
  public final TypeDescriptor copyWith(functions.Factory factory) {
    return toSnapshot(factory != null ? factory::create : null);
  }

  @Override
  public final boolean equals(Object obj) {
    // The message, payload and creation time are ignored, so two requests for the same target and
    // version in the same status are equal. hashCode uses the same three values.
    return !(obj instanceof JobRequest2) ? false : (this == obj ? true :
        kb.c_2.a(
            this.target,
            ((JobRequest2) obj).target) && kb.c_2.a(this.target.version,
            ((JobRequest2) obj).target.version) && this.status == ((JobRequest2) obj).status);
  }

  @Override
  public final int hashCode() {
    return Objects.hash(new Object[]{this.target, this.target.version, this.status});
  }

  @Override
  public final app.Interval getRange() {
    // Returns the target's delivery interval, or null when there is no target.
    return this.target != null ? this.target.delivery : null;
  }

  @Override
  public final ServiceDescriptor getRequestInfo() {
    return this.target;
  }

  @Override
  public final Long getTimeout() {
    return this.deadline;
  }

  /** Marks the request finished and takes its pending timer off the main loop. */
  public final void release() {
    // The timer field is cleared before removal, so a second release only sets finished again and
    // posts no further removal.
    this.finished = true;
    Future2 pending = this.timer;
    if (pending != null) {
      this.timer = null;
      ((LoopHandler) MainDispatcher.lazyLoop.getValue()).removeCallbacksAndMessages(pending);
    }
  }

  @Override
  public final boolean isExpired() {
    return isFinished();
  }

  public final boolean isFinished() {
    return this.finished;
  }

  @Override
  public final String toString() {
    String description = this.target.getDescription();
    // The message is left out of the description when it equals the target's description, so the
    // same text is not printed twice.
    String distinctMessage = !kb.c_2.a(this.message, description) ? this.message : null;

    // hasCallback is either TRUE or null, never FALSE.
    Boolean hasCallback;
    if (this.callback != null) {
      hasCallback = Boolean.TRUE;
    } else {
      hasCallback = null;
    }

    boolean verbose;
    // Verbose output is used for terminal statuses other than SUCCEEDED. Otherwise only a
    // COMPLETED request is verbose, and only when its ActionResult payload carries priorityInfo.
    if (!this.status.isTerminal() || this.status == ProcessingStatus.SUCCEEDED) {
      if (this.status == ProcessingStatus.COMPLETED) {
        Object current = this.payload;
        ActionResult record;
        if (current instanceof ActionResult) {
          record = (ActionResult) current;
        } else {
          record = null;
        }

        verbose = (record != null ? record.priorityInfo : null) != null;
      } else {
        verbose = false;
      }
    } else {
      verbose = true;
    }

    return AbstractConverter.describeWithArgs(
        this,
        new Object[]{
            this.status,
            null,
            this.target,
            distinctMessage,
            null,
            this.target.version,
            this.createdTime,
            hasCallback
        },
        verbose
    );
  }
}

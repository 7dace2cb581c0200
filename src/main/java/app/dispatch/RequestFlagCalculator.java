/*
 * Computes int flags for a (JobRequest2, count) pair by comparing the request with the owner
 * JobRequest. The mode is chosen at construction, and apply simply forwards to d.
 */
package app.dispatch;

import app.payment.ProcessingStatus;

public final class RequestFlagCalculator extends kb.d_2 implements jb.p_2, functions.Mapper {

  public final int mode;
  public final JobRequest owner;

  public RequestFlagCalculator(JobRequest owner, int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final Object apply(Object obj1, Object obj2) {
    return d(obj1, obj2);
  }

  @Override
  public final Object d(Object obj1, Object obj2) {
    JobRequest2 request = (JobRequest2) obj1;
    Number count = (Number) obj2;
    switch (this.mode) {
      // Mode 0 ignores the count. It gives 1 when the request's target uuid matches the owner's
      // and the status is not after COMPLETED in enum order, and 0 otherwise.
      case 0: {
        count.intValue();
        int flag;
        if (!kb.c_2.a(request.target.uuid, this.owner.requestInfo.uuid) ||
            request.status.compareTo(ProcessingStatus.COMPLETED) > 0) {
          flag = 0;
        } else {
          flag = 1;
        }

        return flag;
      }
      // Mode 1 gives 2 whenever the count is 16 or more, before anything else is checked. It gives
      // 3 for an unfinished manual request on a different target, and 0 otherwise.
      case 1: {
        int flag;
        if (count.intValue() >= 16) {
          flag = 2;
        } else {
          boolean foreignManual = false;
          if (!request.status.isTerminal() && request.definition.manual &&
              !kb.c_2.a(request.target, this.owner.requestInfo)) {
            foreignManual = true;
          }

          if (foreignManual) {
            flag = 3;
          } else {
            flag = 0;
          }
        }

        return flag;
      }
      // Bit 1 marks an unfinished request on another target that is not COMPLETED and whose
      // definition is not enabled. Bit 2 is added at a count of 16 or more, so both together give
      // 3.
      default: {
        int value = count.intValue();
        int flags;
        ProcessingStatus status;
        if (!kb.c_2.a(request.target, this.owner.requestInfo)
            && !(status = request.status).isTerminal()
            && status != ProcessingStatus.COMPLETED
            && !request.definition.enabled) {
          flags = 1;
        } else {
          flags = 0;
        }

        return value >= 16 ? flags | 2 : flags;
      }
    }
  }
}

/*
 * Builds the text for an ActionResult when c() is called. The label case asks AppStartup for the
 * original cause and puts the cause's label ahead of sourceName when it adds something. The JSON
 * case fills a JsonWriter through CommonHelper.addRecordFields. The description case passes the
 * timestamp, name, tag, priority pair, request id, code, origin, message, description and value to
 * AbstractConverter.describeObject.
 */
package app.dispatch;

import app.helper.DbUtility;
import app.report.CommonHelper;
import app.startup2.AppStartup;
import app.tls.AbstractConverter;

/**
 * Lazy text for a ActionResult. Mode 0 gives the display label, mode 1 JSON, and any other mode
 * the one-line "Failure" description.
 */
public final class FailureMessageSupplier extends kb.d_2 implements jb.a_2 {

  public final int mode;
  public final ActionResult owner;

  public FailureMessageSupplier(ActionResult owner, int mode) {
    super();
    this.mode = mode;
    this.owner = owner;
  }

  @Override
  public final Object c() {
    switch (mode) {
      case 0: {
        ActionResult owner = this.owner;
        String sourceName = owner.sourceName;
        ActionResult cause = AppStartup.findOriginalCause(owner);
        // The cause label is combined with sourceName only when the cause differs from the owner,
        // is non-null, has a non-blank label and that label differs from sourceName. In every
        // other case the result is just sourceName.
        return !kb.c_2.a(cause, owner)
            && cause != null
            && !DbUtility.isBlank(cause.getLabel())
            && !kb.c_2.a(cause.getLabel(), sourceName)
            ? aavax.xml.stream.a_2.y(cause.getLabel(), " | ", sourceName)
            : sourceName;
      }
      case 1: {
        FormatBuilder writer = new JsonWriter(null, 3, 1);
        CommonHelper.addRecordFields(writer, this.owner, false);
        return (String) writer.build();
      }
      default: {
        ActionResult owner = this.owner;
        String name = owner.getName();
        String tag = owner.tag;
        String distinctTag;
        // The tag is passed on only when both name and tag are non-null and rb.m_2.I on them with
        // true returns false. Otherwise that slot is null.
        if (name != null &&
            tag != null &&
            !rb.m_2.I(owner.getName(), tag, true)) {
          distinctTag = tag;
        } else {
          distinctTag = null;
        }

        Long timestamp = owner.timestamp;
        String currentName = owner.getName();
        ResultPair priorityInfo = owner.priorityInfo;
        int requestId = owner.requestId;
        return AbstractConverter.describeObject(
            owner,
            "Failure",
            new Object[]{
                timestamp,
                currentName,
                distinctTag,
                priorityInfo,
                requestId > 0 ? Integer.valueOf(requestId) : null,
                owner.code,
                owner.origin,
                owner.message,
                owner.getDescription(),
                owner.value
            },
            true);
      }
    }
  }
}

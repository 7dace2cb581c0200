/*
 * Marker interface that adds nothing to StreamBase.
 */
package xml;

import hidden.javax.xml.stream.StreamBase;

public interface LocationAware extends StreamBase {
}

/*
 * Declares a callback type that adds no members to DtdEvent.
 */
package app.listener;

import app.xml.event.DtdEvent;

public interface ServiceCallback extends DtdEvent {
}

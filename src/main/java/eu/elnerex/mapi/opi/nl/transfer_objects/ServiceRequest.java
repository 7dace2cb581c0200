/*
 * ServiceRequest XML root with an optional Target string and Event child, built either through the
 * inherited SuperBuilder chain or the two-argument constructor.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.SuperBuilder;

@Root(name = "ServiceRequest")
@SuperBuilder
@NoArgsConstructor
@Getter
@Accessors(fluent = true)
public class ServiceRequest extends AbstractServiceRequest {

    @Element(name = "Target", required = false)
    private String target;
    @Element(name = "Event", required = false)
    protected Event event;

    /**
     * Converts the raw target string on each call and unwraps the lookup result with get() without
     * a fallback. Only call it when target holds a value that TargetType recognises.
     */
    public TargetType targetType() { return TargetType.findByValue(target).get(); }

    public ServiceRequest(String target, Event event) {
        this.target = target;
        this.event = event;
    }
}

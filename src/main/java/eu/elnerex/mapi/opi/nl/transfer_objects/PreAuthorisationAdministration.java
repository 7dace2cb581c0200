/*
 * Collects the PreAuthorisationRecord elements, which sit inline under this element without a
 * wrapping list element. It is read-only and may hold no list when none arrive.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class PreAuthorisationAdministration {

    @ElementList(inline = true, name = "PreAuthorisationRecord", required = false)
    private List<PreAuthorisationRecord> preAuthorisationRecords;

    public List<PreAuthorisationRecord> preAuthorisationRecords() { return preAuthorisationRecords; }
}

/*
 * Holds the CardCircuit elements, which sit inline under the parent element with no wrapper.
 * Lombok supplies an empty constructor for the XML mapper and an all-args constructor that takes
 * the list.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.ElementList;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class ResponseCardCircuitCollection {

    @ElementList(entry = "CardCircuit", inline = true, required = false)
    private List<CardCircuit> cardCircuits;

    public List<CardCircuit> cardCircuits() { return cardCircuits; }
}

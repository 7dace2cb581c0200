package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.ElementList;

import java.util.List;

/**
 * The card circuits a payment may use, sent as CardCircuit elements directly under the
 * CardCircuitCollection element of a card service request.
 */
public class RequestCardCircuitCollection {

    @ElementList(entry = "CardCircuit", inline = true, required = false)
    private List<String> cardCircuits;

    public RequestCardCircuitCollection() {
    }

    public RequestCardCircuitCollection(List<String> cardCircuits) {
        this.cardCircuits = cardCircuits;
    }

    public List<String> cardCircuits() {
        return cardCircuits;
    }
}

package eu.elnerex.mapi.opi.de.payment;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * The card circuits a payment is restricted to (or that are excluded), with their state.
 */
public class CardCircuitCollection {
    @ElementList(entry = "CardCircuit", inline = true, required = false)
    public List<String> cardCircuits = new ArrayList<>();

    @Attribute(name = "CardCircuitState", required = false)
    public String cardCircuitState;

    public CardCircuitCollection() {
    }

    public CardCircuitCollection(List<String> cardCircuits, String cardCircuitState) {
        this.cardCircuits = new ArrayList<>(cardCircuits);
        this.cardCircuitState = cardCircuitState;
    }
}

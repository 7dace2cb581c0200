/*
 * Extends the shared service request with an optional total amount and card circuit collection,
 * serialized under the root CardServiceRequest element. Lombok supplies the builder and both
 * constructors.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.nl.util.TotalAmountConverter;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@Root(name = "CardServiceRequest")
public class CardServiceRequest extends AbstractServiceRequest {

    @Element(name = "TotalAmount",required = false)
    @Convert(TotalAmountConverter.class)
    private TotalAmount totalAmount;

    @Element(name = "CardCircuitCollection", required = false)
    private RequestCardCircuitCollection requestCardCircuitCollection;

    /**
     * Returns the requestCardCircuitCollection field, which is null when the request has no
     * CardCircuitCollection element.
     */
    public RequestCardCircuitCollection cardCircuitCollection() {
        return requestCardCircuitCollection;
    }

    public TotalAmount totalAmount() {
        return totalAmount;
    }

}

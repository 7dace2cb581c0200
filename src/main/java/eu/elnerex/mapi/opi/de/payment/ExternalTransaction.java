/*
 * Carries two optional XML attributes of an external transaction, an AID and the original
 * transaction type. Lombok adds both constructors and fluent setters, with no getters.
 */
package eu.elnerex.mapi.opi.de.payment;

import org.simpleframework.xml.Attribute;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@NoArgsConstructor
@Setter
@Accessors(fluent = true)
public class ExternalTransaction {

    @Attribute(name = "AID", required = false) protected String externalTransactionAid;
    @Attribute(name = "OriginalTransactionType", required = false) protected String originalTransactionType;
}

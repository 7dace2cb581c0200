/*
 * Holds a display name, a Module string and a CardCircuit, created through the Lombok builder and
 * read through getters.
 */
package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Builder
@ToString
@AllArgsConstructor
public class CardCircuits {
    @Getter
    String displayName;

    @Getter
    String Module;

    @Getter
    CardCircuit cardCircuit;
}

package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.api.response.CardSlotNo;
import eu.elnerex.mapi.core.api.response.CardStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * This class represents all tags of the result commands for TUNNEL
 */
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Getter
@Accessors(fluent = true)
@Builder
public class TunnelResponse {

    /**
     * Slot number
     */
    private CardSlotNo cardSlotNo;
    /**
     * Data from the card of the tunnel
     */
    private String response;
    /**
     * Status of the card after tunnel
     */
    private CardStatus cardStatus;

}

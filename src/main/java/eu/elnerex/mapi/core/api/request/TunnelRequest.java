/*
 * Request pairing a card slot with a command string; both final fields are set through the builder
 * or the constructor.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.api.response.CardSlotNo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public class TunnelRequest {

    private final CardSlotNo cardSlotNo;
    private final String command;
}

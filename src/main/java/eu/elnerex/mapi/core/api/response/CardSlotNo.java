/*
 * Enumerates card slots, each tied to the string used for it, with a lookup from that string back
 * to the constant.
 */
package eu.elnerex.mapi.core.api.response;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Accessors(fluent = true)
@Getter
public enum CardSlotNo {
    CUSTOMER_CONTACTLESS_READER("CustomerContactlessReader"),
    CUSTOMER_CARD_READER("CustomerCardReader"),
    SAM_SLOT_1("SAMSlot1"),
    SAM_SLOT_2("SAMSlot2"),
    SAM_SLOT_3("SAMSlot3"),
    SAM_SLOT_4("SAMSlot4"),
    UNKNOWN("Unknown");

    private final String value;

    /**
     * Returns the slot with the given value, or UNKNOWN if none matches.
     */
    public static CardSlotNo findByValue(final String value) {
        // Matching is case-sensitive, so "samslot1" or null yields UNKNOWN, and "Unknown" itself
        // also maps there.
        return Arrays.stream(CardSlotNo.values())
                .filter(e -> e.value.equals(value))
                .findFirst()
                .orElse(UNKNOWN);
    }
}

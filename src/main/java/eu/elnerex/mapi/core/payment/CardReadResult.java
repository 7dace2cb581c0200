/*
 * Carries the data from a card read on top of the shared Result state: the card circuit, the
 * expiry date, three track strings and the hash data. Each setter assigns its field and returns
 * this, so calls can be chained. The Lombok builder and all-args constructor set these six fields.
 * The ResultState constructor sets only the inherited state and leaves every card field null.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Contains the outcome of a card read.
 */
@Builder
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class CardReadResult extends Result {
    private String cardCircuit;
    private String expiryDate;
    private String track1;
    private String track2;
    private String track3;
    private String hashData;

    public CardReadResult cardCircuit(String cardCircuit) {
        this.cardCircuit = cardCircuit;
        return this;
    }

    public String cardCircuit() {
        return cardCircuit;
    }

    public CardReadResult expiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
        return this;
    }

    public String expiryDate() {
        return expiryDate;
    }

    /**
     * Overrides Result's hashData accessors, so reads and writes made through a Result reference
     * use this class's field.
     */
    @Override
    public CardReadResult hashData(String hashData) {
        this.hashData = hashData;
        return this;
    }

    @Override
    public String hashData() {
        return hashData;
    }

    public CardReadResult track1(String track1) {
        this.track1 = track1;
        return this;
    }

    public String track1() {
        return track1;
    }

    public CardReadResult track2(String track2) {
        this.track2 = track2;
        return this;
    }

    public String track2() {
        return track2;
    }

    public CardReadResult track3(String track3) {
        this.track3 = track3;
        return this;
    }

    public String track3() {
        return track3;
    }

    public CardReadResult(ResultState state) {
        super();
        super.state = state;
    }
}

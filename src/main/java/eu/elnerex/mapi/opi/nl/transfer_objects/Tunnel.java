/*
 * Carries the CardSlotNo, Command, Response and CardStatus child elements of a tunnel exchange as
 * plain strings. Each is optional and null when absent.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import org.simpleframework.xml.Element;

import lombok.Builder;

public class Tunnel {

    @Element(name = "CardSlotNo", required = false)
    private String cardSlotNo;
    @Element(name = "Command", required = false)
    private String command;
    @Element(name = "Response", required = false)
    private String response;
    @Element(name = "CardStatus", required = false)
    private String cardStatus;

    @Builder
    public Tunnel(String cardSlotNo, String command, String response, String cardStatus) {
        this.cardSlotNo = cardSlotNo;
        this.command = command;
        this.response = response;
        this.cardStatus = cardStatus;
    }

    public String cardSlotNo() {
        return this.cardSlotNo;
    }

    public String cardStatus() {
        return this.cardStatus;
    }

    public String command() {
        return this.command;
    }

    public String response() {
        return this.response;
    }

    /**
     * Public no-arg constructor for Simple XML, which creates the object first and then sets
     * fields from the XML.
     */
    public Tunnel() {

    }
}

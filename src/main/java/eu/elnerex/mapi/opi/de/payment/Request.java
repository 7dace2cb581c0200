/*
 * Base XML request in the IXRetail namespace: optional agent, POS data, private data and total
 * amount elements, plus attributes where only RequestType is required. The nested generic Builder
 * fills a request instance passed in from outside and returns itself as B, so subclass builders
 * can chain their own methods after the base ones.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.payment.Money;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.NamespaceList;
import org.simpleframework.xml.Root;

@NamespaceList({@Namespace(reference = "http://www.nrf-arts.org/IXRetail/namespace")})
@Root
public class Request {

    @Element(name = "Agent", required = false)
    protected String agent;

    @Element(name = "POSdata", required = false)
    protected POSData posData;

    @Element(name = "PrivateData", required = false)
    protected PrivateData privateData;

    @Element(name = "TotalAmount", required = false)
    protected TotalAmount totalAmount;

    @Attribute(name = "ElmePath", required = false)
    protected String elmePath;

    @Attribute(name = "ElmeTunnelCallback", required = false)
    protected String elmeTunnelCallback;

    @Attribute(name = "RequestID", required = false)
    protected String requestId;

    // Without required = false, Simple XML's default makes this attribute mandatory, so writing
    // fails while it is null.
    @Attribute(name = "RequestType")
    protected RequestType requestType;

    @Attribute(name = "WorkStationID", required = false)
    protected String workStationID;

    // B is the concrete builder type and C the request being filled; the unchecked (B) casts work
    // only when B is the class of the actual builder object, or the caller gets a
    // ClassCastException.
    public static class Builder<B, C extends Request> {

        /**
         * Shared with subclass builders, which set their own fields on the same object.
         */
        protected C instance;

        public Builder(C instance) {
            this.instance = instance;
        }

        public B agent(final String agent) {
            instance.agent = agent;
            return (B) this;
        }

        /**
         * A null amount leaves totalAmount as it was; otherwise a new TotalAmount replaces any
         * earlier one, with the money value and the currency's code taken from amount.currency().
         */
        public B amount(final Money amount) {
            if (amount != null) {
                instance.totalAmount = new TotalAmount();
                instance.totalAmount.amount(amount.value());
                instance.totalAmount.currency(amount.currency().getCurrencyCode());
            }
            return (B) this;
        }

        public B elmeTunnelCallback(final String elmeTunnelCallback) {
            instance.elmeTunnelCallback = elmeTunnelCallback;
            return (B) this;
        }

        public B posData(final POSData data) {
            instance.posData = data;
            return (B) this;
        }

        /**
         * Accepts only DefaultPrivateData, though the field itself has the wider PrivateData type.
         */
        public B privateData(final DefaultPrivateData privateData) {
            instance.privateData = privateData;
            return (B) this;
        }

        public B workStationID(final String workStationID) {
            instance.workStationID = workStationID;
            return (B) this;
        }

    }
}

package eu.elnerex.mapi.opi.nl.transfer_objects;

import java.util.Optional;

//  <xs:simpleType name="TicketType_Type">
//    <xs:annotation>
//      <xs:documentation> The following values are allowed:
//        &lt;table border="1"&gt;
//        &lt;tr&gt;&lt;th&gt;Name&lt;/th&gt;&lt;th&gt;Description&lt;/th&gt;&lt;/tr&gt;
//        &lt;tr&gt;&lt;td&gt;"CustomerReceipt"&lt;/td&gt;&lt;td&gt;"Customer receipt"&lt;/td&gt;&lt;/tr&gt;
//        &lt;tr&gt;&lt;td&gt;"MerchantReceipt"&lt;/td&gt;&lt;td&gt;"Merchant receipt"&lt;/td&gt;&lt;/tr&gt;
//        &lt;tr&gt;&lt;td&gt;"DccOffer"&lt;/td&gt;&lt;td&gt;"DCC Offer" &lt;/td&gt;&lt;/tr&gt;
//        &lt;/table&gt;
//      </xs:documentation>
//    </xs:annotation>
//    <xs:restriction base="xs:token">
//      <xs:enumeration value="CustomerReceipt"/>
//      <xs:enumeration value="MerchantReceipt"/>
//      <xs:enumeration value="DccOffer"/>
//    </xs:restriction>

public enum TicketType {
    /**
     * These strings must match the schema enumeration above exactly, because findByValue compares
     * them verbatim.
     */
    CUSTOMER_RECEIPT("CustomerReceipt"),
    MERCHANT_RECEIPT("MerchantReceipt"),
    DCC_OFFER("DccOffer");

    private String value;

    TicketType(String value) {
        this.value = value;
    }

    /**
     * The comparison is case-sensitive, so "customerreceipt" or null yields an empty Optional
     * rather than an exception.
     */
    public static Optional<TicketType> findByValue(String val) {
        for (TicketType type : values()) {
            if (type.value().equals(val)) {
                return Optional.of(type);
            }
        }

        return Optional.empty();
    }

    public String value() {
        return this.value;
    }
}

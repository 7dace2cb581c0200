/*
 * Carries terminal version, key and security status values, with fluent accessors, a builder and
 * an all-args constructor. When a builder call is omitted, the two primitive boolean fields get
 * false, while the boxed Integer and String fields stay null.
 */
package eu.elnerex.mapi.core.api.response.result;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@Accessors(fluent = true)
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@AllArgsConstructor
public class ElmeVersionInfo {

    boolean hasMonetaryTransactions;
    String hostVersion;
    Integer keyGenerationNumber;
    Integer keyVersionNumber;
    Integer pCIVersion;
    String productTableVersion;
    Integer ramSize;
    String serialNumber;
    String skState;
    Integer terminalLocks;
    String terminalSecurityState;
    Integer traceNumber;
    Integer unauthorizedOfflineTransactionCount;
    boolean unauthorizedOfflineTransactions;
    String version;
}

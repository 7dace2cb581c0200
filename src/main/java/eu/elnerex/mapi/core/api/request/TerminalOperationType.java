/*
 * Names the terminal operation kinds, and each constant carries a display string that the fluent
 * description() accessor returns.
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@AllArgsConstructor
@Getter
@Accessors(fluent = true)
public enum TerminalOperationType {
    DIAGNOSIS("Diagnosis"),
    EMV_DIAGNOSIS("EmvDiagnosis"),
    CONFIGURATION_DIAGNOSIS("ConfigurationDiagnosis"),
    ONLINE_AGENT("OnlineAgent");

    private String description;
}

/*
 * Carries a terminal's network settings: a DHCP flag plus address, mask, gateway and two DNS
 * strings, read through fluent accessors such as ipAddress().
 */
package eu.elnerex.mapi.core.api.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.Accessors;

@AllArgsConstructor
@RequiredArgsConstructor
@Builder
@Getter
@Accessors(fluent = true)
public class TerminalLocalNetworkSettings {
    private final boolean dhcp;
    private String ipAddress;
    private String subnetMask;
    private String gateway;
    private String dns1;
    private String dns2;
}

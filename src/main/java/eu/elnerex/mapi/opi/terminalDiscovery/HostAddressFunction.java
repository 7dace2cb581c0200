package eu.elnerex.mapi.opi.terminalDiscovery;

import java.util.function.IntFunction;

public final class HostAddressFunction implements IntFunction<String> {
    public HostAddressFunction(String prefix) {
        this.prefix = prefix;
    }

    public final String apply(int hostNumber) {
        return AbstractTerminalDiscoveryService.buildAddress(hostNumber, this.prefix);
    }

    public final String prefix;
}

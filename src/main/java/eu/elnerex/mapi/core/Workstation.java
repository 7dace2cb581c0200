/*
 * Derives a workstation identifier of at most 16 characters. It prefers the hardware address of
 * the first network interface that reports one and otherwise falls back to a random UUID-based
 * string. It also checks that an external terminal's id fits that limit.
 */
package eu.elnerex.mapi.core;

import eu.elnerex.mapi.core.payment.ValidationException;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.UUID;

public class Workstation {

    public static String id() {
        String workstationId = null;
        Enumeration<NetworkInterface> networkInterfaces = null;
        try {
            networkInterfaces = NetworkInterface.getNetworkInterfaces();
        } catch (final SocketException e) {
            // Could not access the network interfaces, so a random id is generated.
            workstationId = Workstation.randomString();
        }

        if (networkInterfaces != null) {
            var netInterfaces = Collections.list(networkInterfaces);
            for (NetworkInterface netInterface : netInterfaces) {
                try {
                    byte[] mac = netInterface.getHardwareAddress();
                    // Interfaces with no address, or a single-byte one, are skipped.
                    if (mac == null || mac.length <= 1) {
                        continue;
                    }
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // Two uppercase hex digits per byte: a six-byte address gives a
                        // 12-character id, which the cutoff below keeps whole.
                        sb.append(String.format("%02X", b));
                    }
                    workstationId = sb.toString();
                    break;
                } catch (final SocketException ignored) {
                    // The loop continues after this, so a later interface with a usable address
                    // replaces the random id.
                    workstationId = Workstation.randomString();
                }
            }
        }

        if (workstationId == null) {
            workstationId = Workstation.randomString();
        }

        // A 32-character random string is cut to its first 16 characters.
        final var cutoff = workstationId.length() < 16 ? workstationId.length() : 16;
        return workstationId.substring(0, cutoff);
    }

    public static String randomString() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    public static void validateWorkstationId(final ExternalTerminal externalTerminal) throws ValidationException {
        // Only ids longer than 16 characters fail; null and empty ids pass.
        if (externalTerminal.workstationId() != null && !externalTerminal.workstationId().isEmpty() && externalTerminal.workstationId().length() > 16) {
            throw new ValidationException(MAPIError.WORKSTATION_ID_INVALID);
        }
    }

    /**
     * A null or empty id is replaced by a generated one; any other id is returned unchanged, even
     * if it is longer than 16 characters.
     */
    public static String id(final String id) {
        return id == null || id.isEmpty() ? Workstation.id() : id;
    }

}

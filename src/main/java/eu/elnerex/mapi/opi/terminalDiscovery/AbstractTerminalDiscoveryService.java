package eu.elnerex.mapi.opi.terminalDiscovery;

import com.brideto.devicedriverlib.drivers.DispatchConsumer;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

public abstract class AbstractTerminalDiscoveryService implements TerminalDiscoveryService {
    protected eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate externalTerminalDiscoveryDelegate;
    protected List<String> availableIps;
    /**
     * Holds one count per address still awaiting a final answer, and is recreated by each scan.
     */
    protected CountDownLatch countDownLatch;
    protected List<ExternalTerminal> successTerminals = new ArrayList<>();
    /**
     * Either flag stops checkOnComplete from reporting; resetParameters clears both.
     */
    protected boolean errorOccurred = false;
    protected boolean aborted = false;

    /**
     * These static bridges let the callback classes reach the private per-address probes of a
     * given service.
     */
    public static void retrieveStatus(AbstractTerminalDiscoveryService service, String address) {
        service.retrieveStatusOnPort(address);
    }

    public static boolean isReachable(AbstractTerminalDiscoveryService service, String address) {
        return service.isPortReachable(address);
    }

    public static String buildAddress(int hostNumber, String prefix) {
        return prefix + hostNumber;
    }

    private List<String> availableIpAddresses(String prefix, boolean localhostOnly) {
        ArrayList<String> addresses = new ArrayList<>();
        // The loopback address is probed even when localhostOnly is set, so a terminal on this
        // machine is found either way.
        if (this.terminalReachable("127.0.0.1", this.getPort())) {
            addresses.add("127.0.0.1");
        }

        if (!localhostOnly) {
            // probe every host of the local /24 network in parallel
            IntStream.rangeClosed(2, 254).mapToObj(new HostAddressFunction(prefix)).parallel().filter(new FilterPredicate(0, this)).forEach(new DispatchConsumer(13, addresses));
        }

        return addresses;
    }

    private void connectedTerminals(List<String> addresses) {
        this.countDownLatch = new CountDownLatch(addresses.size());
        // This check runs before dispatch, so an empty address list completes at once with an
        // empty result.
        this.checkOnComplete();
        addresses.stream().parallel().forEach(new DispatchConsumer(12, this));
    }

    private void checkOnComplete() {
        if (this.countDownLatch.getCount() == 0L && !this.errorOccurred && !this.aborted) {
            this.externalTerminalDiscoveryDelegate.onComplete(this.successTerminals);
        }

    }

    // network prefix, including the trailing dot, of the first non-loopback IPv4 address
    private String getLocalIpAddress() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (!address.isLinkLocalAddress() && !address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress().substring(0, address.getHostAddress().lastIndexOf(".") + 1);
                    }
                }
            }
        } catch (SocketException e) {
            System.out.println(e);
        }

        // An empty prefix means no suitable address was found or the interfaces could not be
        // listed; ipAddresses treats it as a connection error.
        return "";
    }

    private boolean isPortReachable(String address) {
        return this.terminalReachable(address, this.getPort());
    }

    private void retrieveStatusOnPort(String address) {
        this.retrieveTerminalStatus(address, this.getPort(), this.getCompatibilityPort(), false);
    }

    private void resetParameters() {
        this.aborted = false;
        this.errorOccurred = false;
        this.successTerminals = new ArrayList<>();
    }

    private boolean terminalReachable(String address, int port) {
        try {
            // The socket is closed right after connecting, so reachable only means the port
            // accepted a connection within 300 ms.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 300);
            }

            return true;
        } catch (IOException e) {
            // For the OpiDe service, a failure on the main port is retried on port 20002.
            if (this instanceof OpiDeTerminalDiscoveryService && port == this.getPort()) {
                return this.terminalReachable(address, 20002);
            } else {
                return false;
            }
        }
    }

    public void abortTerminalDiscovery() {
        // The flag is set before reporting, so answers from checks still running do not call
        // onComplete again. The delegate gets the terminals found so far.
        this.aborted = true;
        if (this.externalTerminalDiscoveryDelegate != null) {
            this.externalTerminalDiscoveryDelegate.onComplete(this.successTerminals);
        }

    }

    public void areTerminalsAvailable(List<ExternalTerminal> terminals, eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate delegate) {
        this.resetParameters();
        // An empty list completes immediately without storing the delegate.
        if (terminals.size() == 0) {
            delegate.onComplete(this.successTerminals);
        } else {
            this.externalTerminalDiscoveryDelegate = delegate;

            for (ExternalTerminal terminal : terminals) {
                // Reachable terminals are checked by the subclass and counted down through
                // sendSuccess or sendError; unreachable ones are counted down here.
                if (this.terminalReachable(terminal.ipAddress(), terminal.port())) {
                    this.terminalStatus(terminal);
                } else {
                    this.countDownLatch.countDown();
                    if (this.countDownLatch.getCount() == 0L) {
                        delegate.onComplete(this.successTerminals);
                    }
                }
            }
        }

    }

    public void automaticTerminalDiscovery(eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate delegate, boolean localhostOnly) {
        this.resetParameters();
        this.externalTerminalDiscoveryDelegate = delegate;
        this.connectedTerminals(this.ipAddresses(localhostOnly));
    }

    public List<String> ipAddresses(boolean localhostOnly) {
        String prefix = this.getLocalIpAddress();
        // On failure, errorOccurred is set first so that checkOnComplete stays silent. The
        // package's own delegate type also gets its parameterless onError before the
        // CONNECTION_ERROR is reported.
        if (!prefix.equals("")) {
            return this.availableIpAddresses(prefix, localhostOnly);
        } else {
            this.errorOccurred = true;
            if (this.externalTerminalDiscoveryDelegate instanceof TerminalDiscoveryDelegate) {
                ((TerminalDiscoveryDelegate) this.externalTerminalDiscoveryDelegate).onError();
            }

            this.externalTerminalDiscoveryDelegate.onError(new eu.elnerex.mapi.core.api.response.result.Error(MAPIError.CONNECTION_ERROR));
            return Collections.emptyList();
        }
    }

    public void retrieveTerminalStatus(String address, int port, int compatibilityPort, boolean compatible) {
        // compatible selects COMPATIBLE with DUAL_SOCKET, otherwise INCOMPATIBLE with
        // SINGLE_SOCKET. Scans start with the latter.
        ExternalTerminal terminal = ExternalTerminal.builder().ipAddress(address).port(port).compatibilityPort(compatibilityPort).mode(compatible ? ExternalTerminal.Mode.COMPATIBLE : ExternalTerminal.Mode.INCOMPATIBLE).socketMode(compatible ? ExternalTerminal.SocketMode.DUAL_SOCKET : ExternalTerminal.SocketMode.SINGLE_SOCKET).terminalType(this.getTerminalType()).build();
        this.terminalStatus(terminal);
    }

    public void sendError(ExternalTerminal terminal) {
        // An OpiDe terminal failing on the main port is retried on ports 20002 and 20007 in
        // single-socket mode. A terminal that is neither INCOMPATIBLE nor SINGLE_SOCKET is given
        // up and counted down. Any other terminal is retried on its own ports in compatible
        // dual-socket mode, so a first scan failure gets one dual-socket retry before the count
        // drops.
        if (this instanceof OpiDeTerminalDiscoveryService && terminal.port() == this.getPort()) {
            this.retrieveTerminalStatus(terminal.ipAddress(), 20002, 20007, false);
            return;
        }

        if (terminal.mode() != ExternalTerminal.Mode.INCOMPATIBLE && terminal.socketMode() != ExternalTerminal.SocketMode.SINGLE_SOCKET) {
            this.countDownLatch.countDown();
            this.checkOnComplete();
            return;
        }

        // retry the terminal in compatible dual-socket mode
        this.retrieveTerminalStatus(terminal.ipAddress(), terminal.port(), terminal.compatibilityPort(), true);
    }

    public void sendSuccess(ExternalTerminal terminal) {
        // The latch drops before onNextTerminal, so the checkOnComplete call right after already
        // sees this terminal counted.
        this.countDownLatch.countDown();
        this.externalTerminalDiscoveryDelegate.onNextTerminal(terminal);
        this.checkOnComplete();
    }

    /**
     * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
     * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
     */
    public static void a(AbstractTerminalDiscoveryService service, String address) {
        retrieveStatus(service, address);
    }
}

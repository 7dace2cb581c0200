/*
 * Fans out each discovery or availability request to the NL and DE backends in parallel and merges
 * their answers. A public call first replaces the shared delegate field with a new merging wrapper
 * around the caller's delegate. It then queues one task per backend on a two-thread pool, and each
 * task calls back into this class, which passes the stored wrapper to a backend singleton. Because
 * the tasks read the field only when they run, the wrapper must be stored before they are queued.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.TerminalDiscoveryApi;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDiscoveryDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.ElkLogger;
import eu.elnerex.mapi.opi.de.payment.OpiDeTerminalDiscoveryService;
import eu.elnerex.mapi.opi.nl.payment.OpiNlTerminalDiscoveryService;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class TerminalDiscoveryService implements TerminalDiscoveryApi {

	private TerminalDiscoveryDelegate terminalDiscoveryDelegate;

	/**
	 * Two threads so the NL and DE tasks can run at the same time.
	 */
	ExecutorService executorService = Executors.newFixedThreadPool(2);

	/**
	 * Each backend lookup first installs the logger's default uncaught exception handler, before
	 * every backend call.
	 */
	private OpiDeTerminalDiscoveryService opiDeTerminalDiscoveryServiceInstance() {
		ElkLogger.instance().initDefaultUncaughtExceptionHandler();
		return OpiDeTerminalDiscoveryService.instance();
	}

	private OpiNlTerminalDiscoveryService opiNlTerminalDiscoveryServiceInstance() {
		ElkLogger.instance().initDefaultUncaughtExceptionHandler();
		return OpiNlTerminalDiscoveryService.instance();
	}

	private void startAutomaticTerminalDiscovery(TerminalDiscoveryDelegate terminalDiscoveryDelegate, boolean shouldBroadcast) {
		this.terminalDiscoveryDelegate = terminalDiscoveryDelegate(terminalDiscoveryDelegate);
		executorService.execute(new AutomaticDiscoveryTask(this, shouldBroadcast, 0));
		executorService.execute(new AutomaticDiscoveryTask(this, shouldBroadcast, 1));
	}

	// Wraps the caller's delegate so the results of the NL and DE discovery are merged
	private TerminalDiscoveryDelegate terminalDiscoveryDelegate(TerminalDiscoveryDelegate terminalDiscoveryDelegate) {
		return new TerminalDiscoveryService$1(this, terminalDiscoveryDelegate);
	}

	@Override
	public void abortTerminalDiscovery() {
		// Abort goes to both backends directly on the calling thread, NL first, without the pool
		// or a delegate.
		opiNlTerminalDiscoveryServiceInstance().abortTerminalDiscovery();
		opiDeTerminalDiscoveryServiceInstance().abortTerminalDiscovery();
	}

	static boolean isNlTerminal(ExternalTerminal terminal) {
		// Calling equals on the constant means a terminal with a null type yields false rather
		// than throwing.
		return ExternalTerminal.TerminalType.ATTENDED_OPI_NL.equals(terminal.terminalType())
				|| ExternalTerminal.TerminalType.UNATTENDED_OPI_NL.equals(terminal.terminalType());
	}

	void runNlAvailabilityCheck(List<ExternalTerminal> nlTerminals) {
		// Each backend sees only its own terminal types; for example a list of one NL and two DE
		// terminals gives NL a list of one.
		opiNlTerminalDiscoveryServiceInstance().areTerminalsAvailable(
				nlTerminals.stream().filter(TerminalDiscoveryService::isNlTerminal).collect(Collectors.toList()), terminalDiscoveryDelegate
		);
	}

	static boolean isDeTerminal(ExternalTerminal terminal) {
		return ExternalTerminal.TerminalType.ATTENDED_OPI_DE.equals(terminal.terminalType())
				|| ExternalTerminal.TerminalType.UNATTENDED_OPI_DE.equals(terminal.terminalType());
	}

	void runDeAvailabilityCheck(List<ExternalTerminal> deTerminals) {
		opiDeTerminalDiscoveryServiceInstance().areTerminalsAvailable(
				deTerminals.stream().filter(TerminalDiscoveryService::isDeTerminal).collect(Collectors.toList()), terminalDiscoveryDelegate
		);
	}

	void startNlAutomaticDiscovery(boolean shouldBroadcast) {
		opiNlTerminalDiscoveryServiceInstance().automaticTerminalDiscovery(terminalDiscoveryDelegate, shouldBroadcast);
	}

	void startDeAutomaticDiscovery(boolean shouldBroadcast) {
		opiDeTerminalDiscoveryServiceInstance().automaticTerminalDiscovery(terminalDiscoveryDelegate, shouldBroadcast);
	}

	@Override
	public void areTerminalsAvailable(List<ExternalTerminal> terminals, TerminalDiscoveryDelegate delegate) {
		this.terminalDiscoveryDelegate = terminalDiscoveryDelegate(delegate);
		// Both tasks get the full list; filtering by type happens in the run methods.
		executorService.execute(new AvailabilityCheckTask(this, terminals, 0));
		executorService.execute(new AvailabilityCheckTask(this, terminals, 1));
	}

	@Override
	public void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate) {
		// Without a flag, discovery runs with broadcast off.
		startAutomaticTerminalDiscovery(delegate, false);
	}

	@Override
	public void finalize() throws Throwable {
		// The pool is shut down only when the object is finalized; already queued tasks still run.
		executorService.shutdown();
		super.finalize();
	}

	@Override
	public void automaticTerminalDiscovery(TerminalDiscoveryDelegate delegate, boolean broadcast) {
		startAutomaticTerminalDiscovery(delegate, broadcast);
	}

	/**
	 * Entry point for the merged callback classes (MappingFunction, FilterPredicate,
	 * DispatchConsumer, MultiPurposeCallback, CallbackDispatcher, TaskRunner).
	 */
	public static boolean b(ExternalTerminal terminal) {
		// Same test as isNlTerminal, reachable from outside the package.
		return isNlTerminal(terminal);
	}

	public static boolean c(ExternalTerminal terminal) {
		// Same test as isDeTerminal, reachable from outside the package.
		return isDeTerminal(terminal);
	}
}

/*
 * Builds the ServiceRequest messages sent to a payment terminal, with one static factory per
 * operation. Every factory first calls initialiseRequestObjects, which replaces the two shared
 * static fields with a fresh request and a fresh private-data builder. It then sets a new request
 * id, the workstation id, the request type and the tunnel-callback flag, and finally attaches
 * private data. The add helpers all write into the shared builder and rebuild privateData each
 * time, so calling several of them in a row collects their fields into one PrivateData. Each call
 * returns the static instance it just filled, and the next factory call points that field at a new
 * object.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.SocketMode;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.util.Id;

import org.simpleframework.xml.Root;

import text.util.StringUtils;

@Root(name = "ServiceRequest")
public class ServiceRequest extends Request {
    /**
     * Shared builder that the add helpers write into. It is replaced on every
     * initialiseRequestObjects call, so values set for one request do not reach the next one built
     * after it.
     */
    private static DefaultPrivateData.DefaultPrivateDataBuilder privateDataBuilder;
    /**
     * Instance being filled by the current factory call. Each factory returns it, and the
     * following factory call points this field at a new object, leaving the returned one
     * untouched.
     */
    private static ServiceRequest serviceRequest;

    /**
     * Adds the terminal's merchant email to the shared builder only when StringUtils.isNotEmpty
     * accepts it, then rebuilds retVal.privateData either way. The result also keeps anything
     * earlier helpers put into the builder. terminal must not be null.
     */
    private static void addMerchantEmailAddress(ServiceRequest retVal, ExternalTerminal terminal) {
        if (StringUtils.isNotEmpty(terminal.merchantEmailAddress())) {
            privateDataBuilder.merchantEmailAddress(terminal.merchantEmailAddress());
        }
        retVal.privateData = privateDataBuilder.build();
    }

    /**
     * Puts the value of the terminal's password level into the shared builder if one is set. The
     * builder is built whether or not a level was added, so privateData is always replaced.
     */
    private static void addPasswordLevelToRequest(ServiceRequest retVal, ExternalTerminal terminal) {
        if (terminal.passwordLevel() != null) {
            privateDataBuilder.passwordLevel(terminal.passwordLevel().value());
        }
        retVal.privateData = privateDataBuilder.build();
    }

    /**
     * Stores the receipt mode as its name() string. The mode is skipped when the terminal has
     * none, but privateData is rebuilt in both cases.
     */
    private static void addReceiptMode(ServiceRequest retVal, ExternalTerminal terminal) {
        if (terminal.receiptMode() != null) {
            privateDataBuilder.receiptMode(terminal.receiptMode().name());
        }
        retVal.privateData = privateDataBuilder.build();
    }

    /**
     * Die Nachricht dient dem Anstoß eines TMS-Requests.
     */
    public static ServiceRequest callTMS(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, String callTMS) {
        // Must stay first: it replaces both static fields, so the fields set below land on a new
        // request and the builder starts empty.
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ADMINISTRATION;
        // The callback flag is the string form of a comparison: SocketMode.SINGLE gives "true",
        // and any other mode, including null, gives "false". The same rule applies in every
        // factory below.
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        // Uses a new builder rather than the shared one, so only the callTMS value goes into the
        // private data; externalTerminal is not read.
        serviceRequest.privateData = DefaultPrivateData.builder().callTMS(callTMS).build();
        return serviceRequest;
    }

    /**
     * Mit dem Request CardReaderStatus können Informationen über die angeschlossenen
     * Kartenleser angefragt werden.
     */
    public static ServiceRequest cardReaderStatus(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestType = RequestType.STATUS_QUERY;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestId = Id.generate();
        // The password level is the only private data this status query carries.
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * CheckPassword dient der Überprüfung, ob für ein Terminal das übergebene Password Level
     * vorliegt.
     */
    public static ServiceRequest checkPassword(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestType = RequestType.CHECK_PASSWORD;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestId = Id.generate();
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Über ELME_VersionInfo werden aktuelle Kommunikations- und Versionsparameter abgefragt.
     */
    public static ServiceRequest elmeVersionInfo(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ELME_VERSION_INFO;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Administrations-Nachricht für den Factory Reset.
     */
    public static ServiceRequest factoryReset(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ADMINISTRATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        // factorySettings is set to an empty string on a fresh builder. Unlike most factories,
        // this one assigns no POSData, and externalTerminal is not read.
        serviceRequest.privateData = DefaultPrivateData.builder().factorySettings("").build();
        return serviceRequest;
    }

    /**
     * Der POS initialisiert mittels Initialisation das Kassenterminal.
     */
    public static ServiceRequest initialisation(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestType = RequestType.INITIALISATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestId = Id.generate();
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        // Runs after the password-level helper, so the final build holds both values. For example,
        // a terminal with a password level and a non-empty email yields private data carrying
        // both; with neither, the private data is built from an empty builder.
        addMerchantEmailAddress(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Resets the shared state every factory depends on. Calling an add helper without running this
     * first would write into the builder left over from the previous request.
     */
    private static void initialiseRequestObjects() {
        serviceRequest = new ServiceRequest();
        privateDataBuilder = DefaultPrivateData.builder();
    }

    /**
     * Abfrage Liste aller OAM Server Apps.
     */
    public static ServiceRequest oamServerApplications(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ADMINISTRATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        // The private data here is a fixed inner string rather than DefaultPrivateData fields;
        // externalTerminal is not read.
        serviceRequest.privateData = PrivateDataInnerString.builder().innerContent("ListOfOAMServerApps").build();
        return serviceRequest;
    }

    /**
     * OnlineAgent-Anfrage, optional mit Betrag, ermäßigtem Steuerbetrag, Prepaid-Karte und
     * Seriennummer aus dem übergebenen Request.
     */
    public static ServiceRequest onlineAgent(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, TerminalCommandRequest terminalCommandRequest, Agent agent) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ONLINE_AGENT;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        // agent must be non-null, since its description is read without a check; that description
        // becomes the request's agent text.
        serviceRequest.agent = agent.description();
        // A null terminalCommandRequest is allowed: no total amount is set, and the private data
        // is built from the empty builder.
        if (terminalCommandRequest != null) {
            if (terminalCommandRequest.totalAmount() != null) {
                // Splits the money into its amount value and the currency's ISO code; for example,
                // a euro total carries currency "EUR".
                serviceRequest.totalAmount = TotalAmount.builder().amount(terminalCommandRequest.totalAmount().value()).currency(terminalCommandRequest.totalAmount().getCurrency().getCurrencyCode()).build();
            }
            // The reduced tax amount, prepaid card and serial number are collected in the shared
            // builder and only turned into private data by the single build below.
            if (terminalCommandRequest.reducedTaxAmount() != null) {
                privateDataBuilder.reducedTaxAmount(terminalCommandRequest.reducedTaxAmount().value());
            }
            // The prepaid card and serial number are only added when StringUtils.isNotEmpty
            // accepts them.
            if (StringUtils.isNotEmpty(terminalCommandRequest.prepaidCard())) {
                privateDataBuilder.prepaidCard(terminalCommandRequest.prepaidCard());
            }
            if (StringUtils.isNotEmpty(terminalCommandRequest.serialNumber())) {
                privateDataBuilder.serialNumber(terminalCommandRequest.serialNumber());
            }
        }
        // A single build after all optional fields, so the private data holds whichever of the
        // three were present.
        serviceRequest.privateData = privateDataBuilder.build();
        return serviceRequest;
    }

    /**
     * Builds a reconciliation request in which endOfDay selects the type: true gives
     * RECONCILIATION_WITH_CLOSURE and false gives plain RECONCILIATION. Merchant email, password
     * level and receipt mode are then added in that order. Each helper rebuilds privateData from
     * the same builder, so the last build contains every one of the three that the terminal
     * supplies.
     */
    public static ServiceRequest reconciliation(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, boolean endOfDay) {
        initialiseRequestObjects();
        serviceRequest.requestType = endOfDay ? RequestType.RECONCILIATION_WITH_CLOSURE : RequestType.RECONCILIATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestId = Id.generate();
        addMerchantEmailAddress(serviceRequest, externalTerminal);
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        addReceiptMode(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Durch ResetToFactorySettings werden die Kassenterminals auf Werkseinstellungen
     * zurückgesetzt.
     */
    public static ServiceRequest resetToFactorySettings(String workStationId, SocketMode socketMode) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        // Uses the FACTORY_RESET request type directly with no private data, whereas factoryReset
        // sends an ADMINISTRATION request carrying factorySettings.
        serviceRequest.requestType = RequestType.FACTORY_RESET;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        return serviceRequest;
    }

    /**
     * Fragt den Menüeintrag unter dem übergebenen elmePath am Kassenterminal ab.
     */
    public static ServiceRequest retrieveTerminalMenuItem(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, String elmePath) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.MENU;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        // The caller's elmePath is copied as given. No POSData is assigned, and the password level
        // is added as private data.
        serviceRequest.elmePath = elmePath;
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Das Service Menu dient dem Zugriff auf das Servicemenu.
     */
    public static ServiceRequest serviceMenu(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.SERVICE_MENU;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Sendet das Startup-Kommando an das Kassenterminal.
     */
    public static ServiceRequest startup(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ADMINISTRATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        // A fixed inner string serves as the private data, as in oamServerApplications;
        // externalTerminal is not read.
        serviceRequest.privateData = PrivateDataInnerString.builder().innerContent("type=Startup").build();
        return serviceRequest;
    }

    /**
     * Der Status des Kassenterminals wird abgefragt.
     */
    public static ServiceRequest status(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal) {
        initialiseRequestObjects();
        serviceRequest.requestType = RequestType.STATUS;
        serviceRequest.posData = new POSData();
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestId = Id.generate();
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }

    /**
     * Sends an ADMINISTRATION request whose private data type is the description of the given
     * operation type. The operation type must be non-null, and externalTerminal is not read.
     */
    public static ServiceRequest terminalAdministrationOperation(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, TerminalAdministrationOperationType terminalAdministrationOperationType) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        serviceRequest.requestType = RequestType.ADMINISTRATION;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        serviceRequest.posData = new POSData();
        serviceRequest.privateData = DefaultPrivateData.builder().type(terminalAdministrationOperationType.description()).build();
        return serviceRequest;
    }

    /**
     * Sendet eine Terminal-Operation mit dem übergebenen RequestType.
     */
    public static ServiceRequest terminalOperation(String workStationId, SocketMode socketMode, ExternalTerminal externalTerminal, RequestType requestType) {
        initialiseRequestObjects();
        serviceRequest.requestId = Id.generate();
        serviceRequest.workStationID = workStationId;
        // The caller chooses the request type. No POSData is assigned, and the only private data
        // is the optional password level.
        serviceRequest.requestType = requestType;
        serviceRequest.elmeTunnelCallback = Boolean.toString(SocketMode.SINGLE.equals(socketMode));
        addPasswordLevelToRequest(serviceRequest, externalTerminal);
        return serviceRequest;
    }
}

/*
 * Holds the connection and behaviour settings for one payment terminal: network address and ports,
 * socket and terminal type, language, identifiers, e-mail addresses, receipt and printer settings
 * and several flags. Instances come from the nested Builder or from the all-arguments constructor.
 * Builder.build() fills four settings with defaults when they are unset. After that, most fields
 * can still be changed in place through fluent setters that return the same object. Equality and
 * hashing look only at the IP address, port, compatibility port and mode, so terminals that differ
 * in any other setting compare equal.
 */
package eu.elnerex.mapi.core.terminal;

import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.response.result.PrinterStatusType;
import eu.elnerex.mapi.core.payment.ReceiptMode;
import eu.elnerex.mapi.core.virtual_socket.OpiCommunicationDelegate;
import eu.elnerex.mapi.opi.ch.OpiChHelpers;

import java.util.List;

public class ExternalTerminal {

    /**
     * Part of the identity used by equals and hashCode, together with port, compatibilityPort and
     * mode; null is allowed, and two null addresses count as equal.
     */
    private String ipAddress;

    private int port;

    /**
     * Kept apart from port and also compared in equals and hashCode; as an int it becomes 0 when
     * the Builder never sets it.
     */
    private int compatibilityPort;

    private Mode mode;

    private SocketMode socketMode;

    private TerminalType terminalType;

    private LanguageCode languageCode;

    /**
     * Boxed, so unlike the int ports it stays null when never set.
     */
    private Integer shiftNumber;

    private String workstationId;

    private String terminalId;

    /**
     * Only stored and returned here; it takes no part in equals or hashCode.
     */
    private OpiCommunicationDelegate communicationDelegate;

    private TerminalAccessedBy terminalAccessedBy;

    private String merchantEmailAddress;

    private String customerEmailAddress;

    /**
     * Final and without a setter, so it is fixed at construction; a different printer status needs
     * a new instance built through the Builder.
     */
    private final PrinterStatusType printerStatus;

    /**
     * The list reference is stored as given, not copied, so later changes to the caller's list
     * show through this object.
     */
    private List<TerminalDisplayText> terminalDisplayText;

    private boolean requestTransactionInformation;

    private boolean supportMifareCards;

    private PasswordLevel passwordLevel;

    private boolean partialApprovalAllowed;

    /**
     * Final like printerStatus: only the constructor, and so the Builder, can set it.
     */
    private final ReceiptMode receiptMode;

    private boolean cutPreviousConnection;

    private boolean requestToken;

    /**
     * Deprecated, yet still compared in equals and mixed into hashCode, so changing it changes the
     * object's identity.
     */
    @Deprecated
    public enum Mode {
        COMPATIBLE, INCOMPATIBLE
    }

    public enum SocketMode {
        SINGLE_SOCKET, DUAL_SOCKET
    }

    /**
     * The two deprecated plain values remain usable, and ATTENDED is still the value build() uses
     * when no type was set.
     */
    public enum TerminalType {
        @Deprecated ATTENDED,
        @Deprecated UNATTENDED,
        ATTENDED_OPI_NL,
        ATTENDED_OPI_DE,
        ATTENDED_OPI_CH,
        UNATTENDED_OPI_DE,
        UNATTENDED_OPI_NL,
        UNATTENDED_OPI_CH
    }

    /**
     * Private sources of the four defaults; the public default methods below forward to them, and
     * Builder.build() calls those public methods for any of the four settings left unset.
     */
    private static TerminalType initialTerminalType() {
        return TerminalType.ATTENDED;
    }

    private static TerminalAccessedBy initialTerminalAccessedBy() {
        return TerminalAccessedBy.LOCAL;
    }

    private static boolean initialCutPreviousConnection() {
        return false;
    }

    private static boolean initialRequestToken() {
        return false;
    }

    /**
     * Copies every argument as given, with no checks and no defaults, so nulls stay null. The
     * argument order must match the call in Builder.build() exactly, because neighbours share
     * types (the int pair port and compatibilityPort, several Strings, several booleans) and a
     * swap would still compile.
     */
    public ExternalTerminal(
        String ipAddress,
        int port,
        int compatibilityPort,
        Mode mode,
        SocketMode socketMode,
        TerminalType terminalType,
        LanguageCode languageCode,
        Integer shiftNumber,
        String workstationId,
        String terminalId,
        OpiCommunicationDelegate communicationDelegate,
        TerminalAccessedBy terminalAccessedBy,
        String merchantEmailAddress,
        String customerEmailAddress,
        PrinterStatusType printerStatus,
        List<TerminalDisplayText> terminalDisplayText,
        boolean requestTransactionInformation,
        boolean supportMifareCards,
        PasswordLevel passwordLevel,
        boolean partialApprovalAllowed,
        ReceiptMode receiptMode,
        boolean cutPreviousConnection,
        boolean requestToken
    ) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.compatibilityPort = compatibilityPort;
        this.mode = mode;
        this.socketMode = socketMode;
        this.terminalType = terminalType;
        this.languageCode = languageCode;
        this.shiftNumber = shiftNumber;
        this.workstationId = workstationId;
        this.terminalId = terminalId;
        this.communicationDelegate = communicationDelegate;
        this.terminalAccessedBy = terminalAccessedBy;
        this.merchantEmailAddress = merchantEmailAddress;
        this.customerEmailAddress = customerEmailAddress;
        this.printerStatus = printerStatus;
        this.terminalDisplayText = terminalDisplayText;
        this.requestTransactionInformation = requestTransactionInformation;
        this.supportMifareCards = supportMifareCards;
        this.passwordLevel = passwordLevel;
        this.partialApprovalAllowed = partialApprovalAllowed;
        this.receiptMode = receiptMode;
        this.cutPreviousConnection = cutPreviousConnection;
        this.requestToken = requestToken;
    }

    /**
     * Used by Builder.build() when cutPreviousConnection was never called on the builder; returns
     * false.
     */
    public static boolean defaultCutPreviousConnection() {
        return initialCutPreviousConnection();
    }

    public static boolean defaultRequestToken() {
        return initialRequestToken();
    }

    /**
     * Each call returns a fresh Builder whose fields all start at their Java defaults (null, 0 or
     * false).
     */
    public static Builder builder() {
        return new Builder();
    }

    public static TerminalAccessedBy defaultTerminalAccessedBy() {
        return initialTerminalAccessedBy();
    }

    public static TerminalType defaultTerminalType() {
        return initialTerminalType();
    }

    /**
     * Kept for existing callers; gives exactly what builder() gives.
     */
    @Deprecated
    public static Builder newBuilder() {
        return builder();
    }

    /**
     * Fluent setters like this one change this instance and return it rather than a copy, so
     * chained calls all act on the same object.
     */
    public ExternalTerminal communicationDelegate(OpiCommunicationDelegate communicationDelegate) {
        this.communicationDelegate = communicationDelegate;
        return this;
    }

    /**
     * Changes a field read by equals and hashCode; calling it while the object sits in a
     * hash-based collection can leave it stored under its old hash and no longer found.
     */
    public ExternalTerminal compatibilityPort(int compatibilityPort) {
        this.compatibilityPort = compatibilityPort;
        return this;
    }

    public ExternalTerminal customerEmailAddress(String customerEmailAddress) {
        this.customerEmailAddress = customerEmailAddress;
        return this;
    }

    public ExternalTerminal cutPreviousConnection(boolean cutPreviousConnection) {
        this.cutPreviousConnection = cutPreviousConnection;
        return this;
    }

    /**
     * Compares only port, compatibilityPort, ipAddress and mode. The getClass() check means an
     * instance of a subclass never equals a plain ExternalTerminal.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        ExternalTerminal externalTerminal = (ExternalTerminal) object;

        if (port != externalTerminal.port) return false;
        if (compatibilityPort != externalTerminal.compatibilityPort) return false;
        // Null-safe: equal when both addresses are null, or when they are equal strings.
        if (ipAddress != null ? !ipAddress.equals(externalTerminal.ipAddress) : externalTerminal.ipAddress != null) return false;
        // Enum constants are singletons, so == is enough and also covers both being null.
        return mode == externalTerminal.mode;
    }

    /**
     * Uses the same four fields as equals, so equal objects get equal hashes. Example: ipAddress
     * null, port 5000, compatibilityPort 0 and mode null give 0, then 31*0+5000=5000, then
     * 31*5000+0=155000, then 31*155000+0=4805000. Overflow simply wraps, which hash codes allow.
     */
    @Override
    public int hashCode() {
        int result = (ipAddress != null ? ipAddress.hashCode() : 0);
        result = 31 * result + port;
        result = 31 * result + compatibilityPort;
        result = 31 * result + (mode != null ? mode.hashCode() : 0);
        return result;
    }

    /**
     * Also part of equals and hashCode, so the same caution about hashed collections applies as
     * for compatibilityPort.
     */
    public ExternalTerminal ipAddress(String ipAddress) {
        this.ipAddress = ipAddress;
        return this;
    }

    /**
     * True only when the type is ATTENDED or ATTENDED_OPI_NL, compared with equals. terminalType
     * must be non-null here, because calling equals on a null reference throws
     * NullPointerException.
     */
    public boolean isAttendedTerminal() {
        return terminalType.equals(TerminalType.ATTENDED) || terminalType.equals(TerminalType.ATTENDED_OPI_NL);
    }

    public ExternalTerminal languageCode(LanguageCode languageCode) {
        this.languageCode = languageCode;
        return this;
    }

    public ExternalTerminal merchantEmailAddress(String merchantEmailAddress) {
        this.merchantEmailAddress = merchantEmailAddress;
        return this;
    }

    /**
     * Mode is part of equals and hashCode, so this changes the object's identity.
     */
    public ExternalTerminal mode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public ExternalTerminal partialApprovalAllowed(boolean partialApprovalAllowed) {
        this.partialApprovalAllowed = partialApprovalAllowed;
        return this;
    }

    public ExternalTerminal passwordLevel(PasswordLevel passwordLevel) {
        this.passwordLevel = passwordLevel;
        return this;
    }

    /**
     * Port is part of equals and hashCode, so this changes the object's identity.
     */
    public ExternalTerminal port(int port) {
        this.port = port;
        return this;
    }

    /**
     * Read-only access; there is no setter for this final field.
     */
    public PrinterStatusType printerStatus() {
        return printerStatus;
    }

    public ReceiptMode receiptMode() {
        return receiptMode;
    }

    public ExternalTerminal requestToken(boolean requestToken) {
        this.requestToken = requestToken;
        return this;
    }

    public ExternalTerminal requestTransactionInformation(boolean requestTransactionInformation) {
        this.requestTransactionInformation = requestTransactionInformation;
        return this;
    }

    public ExternalTerminal shiftNumber(Integer shiftNumber) {
        this.shiftNumber = shiftNumber;
        return this;
    }

    public ExternalTerminal socketMode(SocketMode socketMode) {
        this.socketMode = socketMode;
        return this;
    }

    public ExternalTerminal supportMifareCards(boolean supportMifareCards) {
        this.supportMifareCards = supportMifareCards;
        return this;
    }

    public ExternalTerminal terminalAccessedBy(TerminalAccessedBy terminalAccessedBy) {
        this.terminalAccessedBy = terminalAccessedBy;
        return this;
    }

    public ExternalTerminal terminalDisplayText(List<TerminalDisplayText> terminalDisplayText) {
        this.terminalDisplayText = terminalDisplayText;
        return this;
    }

    public ExternalTerminal terminalId(String terminalId) {
        this.terminalId = terminalId;
        return this;
    }

    /**
     * Accepts null, but isAttendedTerminal then throws, since it calls equals on this field.
     */
    public ExternalTerminal terminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
        return this;
    }

    /**
     * Reads every field through its accessor and lists all 23 settings, in declaration order, as
     * name=value pairs inside ExternalTerminal(...). Nulls print as "null", and the e-mail
     * addresses appear in the output as given.
     */
    @Override
    public String toString() {
        String ipAddress = ipAddress();
        int port = port();
        int compatibilityPort = compatibilityPort();
        Mode mode = mode();
        SocketMode socketMode = socketMode();
        TerminalType terminalType = terminalType();
        LanguageCode languageCode = languageCode();
        Integer shiftNumber = shiftNumber();
        String workstationId = workstationId();
        String terminalId = terminalId();
        OpiCommunicationDelegate communicationDelegate = communicationDelegate();
        TerminalAccessedBy terminalAccessedBy = terminalAccessedBy();
        String merchantEmailAddress = merchantEmailAddress();
        String customerEmailAddress = customerEmailAddress();
        PrinterStatusType printerStatus = printerStatus();
        List<TerminalDisplayText> terminalDisplayText = terminalDisplayText();
        boolean requestTransactionInformation = requestTransactionInformation();
        boolean supportMifareCards = supportMifareCards();
        PasswordLevel passwordLevel = passwordLevel();
        boolean partialApprovalAllowed = partialApprovalAllowed();
        ReceiptMode receiptMode = receiptMode();
        boolean cutPreviousConnection = cutPreviousConnection();
        boolean requestToken = requestToken();
        StringBuilder stringBuilder = new StringBuilder("ExternalTerminal(ipAddress=")
            .append(ipAddress)
            .append(", port=")
            .append(port)
            .append(", compatibilityPort=")
            .append(compatibilityPort)
            .append(", mode=")
            .append(mode)
            .append(", socketMode=");
        stringBuilder.append(socketMode)
            .append(", terminalType=")
            .append(terminalType)
            .append(", languageCode=")
            .append(languageCode)
            .append(", shiftNumber=")
            .append(shiftNumber)
            .append(", workstationId=");
        // The workstationId and terminalId values and the labels around them are handed to
        // OpiChHelpers.appendFourStrings instead of chained append calls; the same is done for the
        // two e-mail addresses below.
        OpiChHelpers.appendFourStrings(stringBuilder, workstationId, ", terminalId=", terminalId, ", communicationDelegate=");
        stringBuilder.append(communicationDelegate)
            .append(", terminalAccessedBy=")
            .append(terminalAccessedBy)
            .append(", merchantEmailAddress=");
        OpiChHelpers.appendFourStrings(stringBuilder, merchantEmailAddress, ", customerEmailAddress=", customerEmailAddress, ", printerStatus=");
        stringBuilder.append(printerStatus);
        stringBuilder.append(", terminalDisplayText=").append(terminalDisplayText);
        stringBuilder.append(", requestTransactionInformation=").append(requestTransactionInformation);
        stringBuilder.append(", supportMifareCards=").append(supportMifareCards);
        stringBuilder.append(", passwordLevel=").append(passwordLevel);
        stringBuilder.append(", partialApprovalAllowed=").append(partialApprovalAllowed);
        stringBuilder.append(", receiptMode=").append(receiptMode);
        stringBuilder.append(", cutPreviousConnection=").append(cutPreviousConnection);
        stringBuilder.append(", requestToken=").append(requestToken);
        stringBuilder.append(")");
        return stringBuilder.toString();
    }

    public ExternalTerminal workstationId(String workstationId) {
        this.workstationId = workstationId;
        return this;
    }

    public OpiCommunicationDelegate communicationDelegate() {
        return communicationDelegate;
    }

    public int compatibilityPort() {
        return compatibilityPort;
    }

    public String customerEmailAddress() {
        return customerEmailAddress;
    }

    public boolean cutPreviousConnection() {
        return cutPreviousConnection;
    }

    public String ipAddress() {
        return ipAddress;
    }

    public LanguageCode languageCode() {
        return languageCode;
    }

    public String merchantEmailAddress() {
        return merchantEmailAddress;
    }

    public Mode mode() {
        return mode;
    }

    public boolean partialApprovalAllowed() {
        return partialApprovalAllowed;
    }

    public PasswordLevel passwordLevel() {
        return passwordLevel;
    }

    public int port() {
        return port;
    }

    public boolean requestToken() {
        return requestToken;
    }

    public boolean requestTransactionInformation() {
        return requestTransactionInformation;
    }

    public Integer shiftNumber() {
        return shiftNumber;
    }

    public SocketMode socketMode() {
        return socketMode;
    }

    public boolean supportMifareCards() {
        return supportMifareCards;
    }

    public TerminalAccessedBy terminalAccessedBy() {
        return terminalAccessedBy;
    }

    /**
     * Returns the stored list itself, so a caller changing it also changes this terminal's display
     * texts.
     */
    public List<TerminalDisplayText> terminalDisplayText() {
        return terminalDisplayText;
    }

    public String terminalId() {
        return terminalId;
    }

    public TerminalType terminalType() {
        return terminalType;
    }

    public String workstationId() {
        return workstationId;
    }

    /**
     * Collects settings in mutable fields and produces an ExternalTerminal in build(). Four
     * settings (terminalType, terminalAccessedBy, cutPreviousConnection, requestToken) keep a
     * value field plus a ...Set flag, so build() can tell "never set" from a set value. Every
     * other field passes its Java default (null, 0 or false) straight through when never set.
     */
    public static class Builder {
        /**
         * Each flag is set to true by its matching setter and never reset, so an explicit value
         * wins over the default in every later build() call.
         */
        private boolean cutPreviousConnectionSet;
        private boolean requestTokenSet;
        private boolean terminalAccessedBySet;
        private boolean terminalTypeSet;
        private OpiCommunicationDelegate communicationDelegate;
        private boolean cutPreviousConnectionValue;
        private int compatibilityPort;
        private String customerEmailAddress;
        private String ipAddress;
        private LanguageCode languageCode;
        private String merchantEmailAddress;
        private Mode mode;
        private boolean partialApprovalAllowed;
        private PasswordLevel passwordLevel;
        private int port;
        private PrinterStatusType printerStatus;
        private ReceiptMode receiptMode;
        private boolean requestTokenValue;
        private boolean requestTransactionInformation;
        private Integer shiftNumber;
        private SocketMode socketMode;
        private boolean supportMifareCards;
        private TerminalAccessedBy terminalAccessedByValue;
        private List<TerminalDisplayText> terminalDisplayText;
        private String terminalId;
        private TerminalType terminalTypeValue;
        private String workstationId;

        /**
         * Shows the raw stored values, not the defaults build() would apply. Before
         * terminalType(...) is called, terminalType$value prints null, although build() would
         * produce ATTENDED.
         */
        @Override
        public String toString() {
            String ipAddress = this.ipAddress;
            int port = this.port;
            int compatibilityPort = this.compatibilityPort;
            Mode mode = this.mode;
            SocketMode socketMode = this.socketMode;
            TerminalType terminalType$value = this.terminalTypeValue;
            LanguageCode languageCode = this.languageCode;
            Integer shiftNumber = this.shiftNumber;
            String workstationId = this.workstationId;
            String terminalId = this.terminalId;
            OpiCommunicationDelegate communicationDelegate = this.communicationDelegate;
            TerminalAccessedBy terminalAccessedBy$value = this.terminalAccessedByValue;
            String merchantEmailAddress = this.merchantEmailAddress;
            String customerEmailAddress = this.customerEmailAddress;
            PrinterStatusType printerStatus = this.printerStatus;
            List<TerminalDisplayText> terminalDisplayText = this.terminalDisplayText;
            boolean requestTransactionInformation = this.requestTransactionInformation;
            boolean supportMifareCards = this.supportMifareCards;
            PasswordLevel passwordLevel = this.passwordLevel;
            boolean partialApprovalAllowed = this.partialApprovalAllowed;
            ReceiptMode receiptMode = this.receiptMode;
            boolean cutPreviousConnection$value = this.cutPreviousConnectionValue;
            boolean requestToken$value = this.requestTokenValue;
            StringBuilder stringBuilder = new StringBuilder("ExternalTerminal.Builder(ipAddress=")
                .append(ipAddress)
                .append(", port=")
                .append(port)
                .append(", compatibilityPort=")
                .append(compatibilityPort)
                .append(", mode=")
                .append(mode)
                .append(", socketMode=");
            stringBuilder.append(socketMode)
                .append(", terminalType$value=")
                .append(terminalType$value)
                .append(", languageCode=")
                .append(languageCode)
                .append(", shiftNumber=")
                .append(shiftNumber)
                .append(", workstationId=");
            OpiChHelpers.appendFourStrings(stringBuilder, workstationId, ", terminalId=", terminalId, ", communicationDelegate=");
            stringBuilder.append(communicationDelegate)
                .append(", terminalAccessedBy$value=")
                .append(terminalAccessedBy$value)
                .append(", merchantEmailAddress=");
            OpiChHelpers.appendFourStrings(stringBuilder, merchantEmailAddress, ", customerEmailAddress=", customerEmailAddress, ", printerStatus=");
            stringBuilder.append(printerStatus);
            stringBuilder.append(", terminalDisplayText=").append(terminalDisplayText);
            stringBuilder.append(", requestTransactionInformation=").append(requestTransactionInformation);
            stringBuilder.append(", supportMifareCards=").append(supportMifareCards);
            stringBuilder.append(", passwordLevel=").append(passwordLevel);
            stringBuilder.append(", partialApprovalAllowed=").append(partialApprovalAllowed);
            stringBuilder.append(", receiptMode=").append(receiptMode);
            stringBuilder.append(", cutPreviousConnection$value=").append(cutPreviousConnection$value);
            stringBuilder.append(", requestToken$value=").append(requestToken$value);
            stringBuilder.append(")");
            return stringBuilder.toString();
        }

        /**
         * Can be called more than once; each call makes a new ExternalTerminal from the current
         * state, and the Builder stays usable. Example: builder().port(5000).build() gives
         * terminalType ATTENDED, terminalAccessedBy LOCAL, cutPreviousConnection false,
         * requestToken false, compatibilityPort 0 and every other object field null.
         */
        public ExternalTerminal build() {
            TerminalType terminalType;
            TerminalAccessedBy terminalAccessedBy;
            boolean cutPreviousConnection;
            boolean requestToken;
            // Checks the flag rather than the value, so terminalType(null) still yields null here
            // instead of the ATTENDED default.
            if (this.terminalTypeSet) {
                terminalType = this.terminalTypeValue;
            } else {
                terminalType = ExternalTerminal.defaultTerminalType();
            }
            // Same pattern: an explicit null is kept, and only a never-called setter falls back to
            // LOCAL.
            if (this.terminalAccessedBySet) {
                terminalAccessedBy = this.terminalAccessedByValue;
            } else {
                terminalAccessedBy = ExternalTerminal.defaultTerminalAccessedBy();
            }
            // For the booleans the flag is the only way to tell an explicit false from "never
            // set". Since the default is also false, both cases end in false.
            if (this.cutPreviousConnectionSet) {
                cutPreviousConnection = this.cutPreviousConnectionValue;
            } else {
                cutPreviousConnection = ExternalTerminal.defaultCutPreviousConnection();
            }
            if (this.requestTokenSet) {
                requestToken = this.requestTokenValue;
            } else {
                requestToken = ExternalTerminal.defaultRequestToken();
            }
            // Passes all 23 values positionally in the constructor's order, with the four resolved
            // locals in place of their raw builder fields.
            return new ExternalTerminal(this.ipAddress, this.port, this.compatibilityPort, this.mode, this.socketMode, terminalType, this.languageCode, this.shiftNumber, this.workstationId, this.terminalId, this.communicationDelegate, terminalAccessedBy, this.merchantEmailAddress, this.customerEmailAddress, this.printerStatus, this.terminalDisplayText, this.requestTransactionInformation, this.supportMifareCards, this.passwordLevel, this.partialApprovalAllowed, this.receiptMode, cutPreviousConnection, requestToken);
        }

        public Builder communicationDelegate(OpiCommunicationDelegate communicationDelegate) {
            this.communicationDelegate = communicationDelegate;
            return this;
        }

        public Builder compatibilityPort(int compatibilityPort) {
            this.compatibilityPort = compatibilityPort;
            return this;
        }

        public Builder customerEmailAddress(String customerEmailAddress) {
            this.customerEmailAddress = customerEmailAddress;
            return this;
        }

        /**
         * Sets the flag as well, so build() uses this value instead of
         * defaultCutPreviousConnection().
         */
        public Builder cutPreviousConnection(boolean cutPreviousConnection) {
            this.cutPreviousConnectionValue = cutPreviousConnection;
            this.cutPreviousConnectionSet = true;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder languageCode(LanguageCode languageCode) {
            this.languageCode = languageCode;
            return this;
        }

        public Builder merchantEmailAddress(String merchantEmailAddress) {
            this.merchantEmailAddress = merchantEmailAddress;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder partialApprovalAllowed(boolean partialApprovalAllowed) {
            this.partialApprovalAllowed = partialApprovalAllowed;
            return this;
        }

        public Builder passwordLevel(PasswordLevel passwordLevel) {
            this.passwordLevel = passwordLevel;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * The only way to give a terminal a printer status, since ExternalTerminal has no setter
         * for this final field.
         */
        public Builder printerStatus(PrinterStatusType printerStatus) {
            this.printerStatus = printerStatus;
            return this;
        }

        /**
         * The only way to set receiptMode, for the same reason as printerStatus.
         */
        public Builder receiptMode(ReceiptMode receiptMode) {
            this.receiptMode = receiptMode;
            return this;
        }

        /**
         * Marks requestToken as explicitly set, so build() skips defaultRequestToken().
         */
        public Builder requestToken(boolean requestToken) {
            this.requestTokenValue = requestToken;
            this.requestTokenSet = true;
            return this;
        }

        public Builder requestTransactionInformation(boolean requestTransactionInformation) {
            this.requestTransactionInformation = requestTransactionInformation;
            return this;
        }

        public Builder shiftNumber(Integer shiftNumber) {
            this.shiftNumber = shiftNumber;
            return this;
        }

        public Builder socketMode(SocketMode socketMode) {
            this.socketMode = socketMode;
            return this;
        }

        public Builder supportMifareCards(boolean supportMifareCards) {
            this.supportMifareCards = supportMifareCards;
            return this;
        }

        /**
         * Records the value and the flag together; passing null keeps null rather than falling
         * back to LOCAL.
         */
        public Builder terminalAccessedBy(TerminalAccessedBy terminalAccessedBy) {
            this.terminalAccessedByValue = terminalAccessedBy;
            this.terminalAccessedBySet = true;
            return this;
        }

        /**
         * The list is not copied here or in build(), so the builder, the caller and every terminal
         * built from it share the same list.
         */
        public Builder terminalDisplayText(List<TerminalDisplayText> terminalDisplayText) {
            this.terminalDisplayText = terminalDisplayText;
            return this;
        }

        public Builder terminalId(String terminalId) {
            this.terminalId = terminalId;
            return this;
        }

        /**
         * Records the value and the flag together; passing null keeps null rather than falling
         * back to ATTENDED.
         */
        public Builder terminalType(TerminalType terminalType) {
            this.terminalTypeValue = terminalType;
            this.terminalTypeSet = true;
            return this;
        }

        public Builder workstationId(String workstationId) {
            this.workstationId = workstationId;
            return this;
        }

    }
}

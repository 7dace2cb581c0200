/*
 * Describes a terminal: hardware, serial number, configuration name and version, state and action,
 * the status of three card readers, and the local printer. It can be made through the nested
 * builder, the all-args constructor or fluent setters on an existing instance. The builder stores
 * values and passes them to the constructor in build(). Instances stay mutable afterwards, so
 * anyone holding a reference sees later setter calls.
 */
package eu.elnerex.mapi.core.api.response.result;

public class TerminalConfiguration {

    private String hardware;
    private String serialNumber;
    private String configurationName;
    private String configurationVersion;
    /**
     * The enum fields take any constant, including UNKNOWN, which their findByValue methods return
     * for text that matches nothing; null is accepted as well.
     */
    private TerminalState terminalState;
    private TerminalAction terminalAction;
    private ReaderStatus iccReaderStatus;
    private ReaderStatus magstripeReaderStatus;
    private ReaderStatus ctlsReaderStatus;
    private PrinterStatusType localPrinterStatus;

    /**
     * Stores each argument as given, with no null checks. The parameter order differs from the
     * builder's alphabetical field order. Four String and three ReaderStatus parameters sit next
     * to each other, so swapped arguments of the same type still compile.
     */
    public TerminalConfiguration(String hardware, String serialNumber, String configurationName, String configurationVersion, TerminalState terminalState, TerminalAction terminalAction, ReaderStatus iccReaderStatus, ReaderStatus magstripeReaderStatus, ReaderStatus ctlsReaderStatus, PrinterStatusType localPrinterStatus) {
        this.hardware = hardware;
        this.serialNumber = serialNumber;
        this.configurationName = configurationName;
        this.configurationVersion = configurationVersion;
        this.terminalState = terminalState;
        this.terminalAction = terminalAction;
        this.iccReaderStatus = iccReaderStatus;
        this.magstripeReaderStatus = magstripeReaderStatus;
        this.ctlsReaderStatus = ctlsReaderStatus;
        this.localPrinterStatus = localPrinterStatus;
    }

    /**
     * Returns a new, empty builder on every call, so separate builders share no state.
     */
    public static TerminalConfigurationBuilder builder() {
        return new TerminalConfigurationBuilder();
    }

    /**
     * The fluent setters overwrite one field on this instance and return the same object, so
     * setters can be chained. A changed configuration is the same object, not a copy.
     */
    public TerminalConfiguration configurationName(String configurationName) {
        this.configurationName = configurationName;
        return this;
    }

    public TerminalConfiguration configurationVersion(String configurationVersion) {
        this.configurationVersion = configurationVersion;
        return this;
    }

    public TerminalConfiguration ctlsReaderStatus(ReaderStatus ctlsReaderStatus) {
        this.ctlsReaderStatus = ctlsReaderStatus;
        return this;
    }

    public TerminalConfiguration hardware(String hardware) {
        this.hardware = hardware;
        return this;
    }

    public TerminalConfiguration iccReaderStatus(ReaderStatus iccReaderStatus) {
        this.iccReaderStatus = iccReaderStatus;
        return this;
    }

    public TerminalConfiguration localPrinterStatus(PrinterStatusType localPrinterStatus) {
        this.localPrinterStatus = localPrinterStatus;
        return this;
    }

    public TerminalConfiguration magstripeReaderStatus(ReaderStatus magstripeReaderStatus) {
        this.magstripeReaderStatus = magstripeReaderStatus;
        return this;
    }

    public TerminalConfiguration serialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public TerminalConfiguration terminalAction(TerminalAction terminalAction) {
        this.terminalAction = terminalAction;
        return this;
    }

    public TerminalConfiguration terminalState(TerminalState terminalState) {
        this.terminalState = terminalState;
        return this;
    }

    /**
     * Reads every value through the fluent accessors; unset fields print as "null".
     */
    @Override
    public String toString() {
        String hardware = this.hardware();
        return "TerminalConfiguration(hardware=" + hardware + ", serialNumber=" + this.serialNumber() + ", configurationName=" + this.configurationName() + ", configurationVersion=" + this.configurationVersion() + ", terminalState=" + this.terminalState() + ", terminalAction=" + this.terminalAction() + ", iccReaderStatus=" + this.iccReaderStatus() + ", magstripeReaderStatus=" + this.magstripeReaderStatus() + ", ctlsReaderStatus=" + this.ctlsReaderStatus() + ", localPrinterStatus=" + this.localPrinterStatus() + ")";
    }

    /**
     * Accessors use bare field names with no get prefix and return null for any value never
     * supplied.
     */
    public String configurationName() {
        return configurationName;
    }

    public String configurationVersion() {
        return configurationVersion;
    }

    public ReaderStatus ctlsReaderStatus() {
        return ctlsReaderStatus;
    }

    public String hardware() {
        return hardware;
    }

    public ReaderStatus iccReaderStatus() {
        return iccReaderStatus;
    }

    public PrinterStatusType localPrinterStatus() {
        return localPrinterStatus;
    }

    public ReaderStatus magstripeReaderStatus() {
        return magstripeReaderStatus;
    }

    public String serialNumber() {
        return serialNumber;
    }

    public TerminalAction terminalAction() {
        return terminalAction;
    }

    public TerminalState terminalState() {
        return terminalState;
    }

    /**
     * Collects values one at a time so callers need not match the ten-parameter constructor by
     * position.
     */
    public static class TerminalConfigurationBuilder {
        /**
         * Every field starts as null, and build() passes null for any that was never set.
         */
        private String configurationName;
        private String configurationVersion;
        private ReaderStatus ctlsReaderStatus;
        private String hardware;
        private ReaderStatus iccReaderStatus;
        private PrinterStatusType localPrinterStatus;
        private ReaderStatus magstripeReaderStatus;
        private String serialNumber;
        private TerminalAction terminalAction;
        private TerminalState terminalState;

        /**
         * Maps each field by name into the constructor's positional order, hardware first and
         * localPrinterStatus last. Each call makes a new instance, so one builder can produce
         * several configurations, and later builder calls do not change those already built.
         */
        public TerminalConfiguration build() {
            return new TerminalConfiguration(this.hardware, this.serialNumber, this.configurationName, this.configurationVersion, this.terminalState, this.terminalAction, this.iccReaderStatus, this.magstripeReaderStatus, this.ctlsReaderStatus, this.localPrinterStatus);
        }

        /**
         * Each builder setter records one value and returns the builder for chaining; calling the
         * same setter twice keeps the last value.
         */
        public TerminalConfiguration.TerminalConfigurationBuilder configurationName(String configurationName) {
            this.configurationName = configurationName;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder configurationVersion(String configurationVersion) {
            this.configurationVersion = configurationVersion;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder ctlsReaderStatus(ReaderStatus ctlsReaderStatus) {
            this.ctlsReaderStatus = ctlsReaderStatus;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder hardware(String hardware) {
            this.hardware = hardware;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder iccReaderStatus(ReaderStatus iccReaderStatus) {
            this.iccReaderStatus = iccReaderStatus;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder localPrinterStatus(PrinterStatusType localPrinterStatus) {
            this.localPrinterStatus = localPrinterStatus;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder magstripeReaderStatus(ReaderStatus magstripeReaderStatus) {
            this.magstripeReaderStatus = magstripeReaderStatus;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder serialNumber(String serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder terminalAction(TerminalAction terminalAction) {
            this.terminalAction = terminalAction;
            return this;
        }

        public TerminalConfiguration.TerminalConfigurationBuilder terminalState(TerminalState terminalState) {
            this.terminalState = terminalState;
            return this;
        }

        /**
         * Reads the builder's fields directly, showing what build() would pass at this moment.
         */
        @Override
        public String toString() {
            String hardware = this.hardware;
            return "TerminalConfiguration.TerminalConfigurationBuilder(hardware=" + hardware + ", serialNumber=" + this.serialNumber + ", configurationName=" + this.configurationName + ", configurationVersion=" + this.configurationVersion + ", terminalState=" + this.terminalState + ", terminalAction=" + this.terminalAction + ", iccReaderStatus=" + this.iccReaderStatus + ", magstripeReaderStatus=" + this.magstripeReaderStatus + ", ctlsReaderStatus=" + this.ctlsReaderStatus + ", localPrinterStatus=" + this.localPrinterStatus + ")";
        }
    }
}

/*
 * Terminal status block, mapped to and from XML by the Simple framework annotations on its fields.
 * Callers fill an instance through the nested Builder, which writes through the static setters on
 * a single private instance and hands that instance over in build(). Readers get the raw strings
 * back, except terminal state and action, which are turned into TerminalState and TerminalAction
 * values each time they are read. The XML element names do not always match the field names:
 * TerminalStatus is stored in terminalState and TerminalSubStatus in terminalAction.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.core.api.response.result.TerminalAction;
import eu.elnerex.mapi.core.api.response.result.TerminalState;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE)
public class OverallStatus {

    @Element(name = "TerminalStatus", required = false)
    private String terminalState;
    @Element(name = "TerminalSubStatus", required = false)
    private String terminalAction;
    @Element(name = "LocalPrinterStatus", required = false)
    private String localPrinterStatus;
    @Element(name = "ConfigurationName", required = false)
    private String configurationName;
    @Element(name = "ConfigurationVersion", required = false)
    private String configurationVersion;
    @Element(name = "Identification", required = false)
    private Identification identification;
    /**
     * Inline means each ReaderStatus element sits directly under this element with no wrapping
     * list element. The field stays unset when none are given.
     */
    @ElementList(name = "ReaderStatus", inline = true, required = false)
    private List<ReaderStatus> readerStatusList;

    /**
     * These setters are static and take the target instance explicitly, so the Builder can fill
     * its private instance. A null status throws NullPointerException.
     */
    public static void setConfigurationName(OverallStatus status, String configurationName) {
        status.configurationName = configurationName;
    }

    public static void setConfigurationVersion(OverallStatus status, String configurationVersion) {
        status.configurationVersion = configurationVersion;
    }

    public static void setIdentification(OverallStatus status, Identification identification) {
        status.identification = identification;
    }

    public static void setLocalPrinterStatus(OverallStatus status, String localPrinterStatus) {
        status.localPrinterStatus = localPrinterStatus;
    }

    public static void setReaderStatusList(OverallStatus status, List<ReaderStatus> readerStatusList) {
        status.readerStatusList = readerStatusList;
    }

    public static void setTerminalAction(OverallStatus status, String terminalAction) {
        status.terminalAction = terminalAction;
    }

    public static void setTerminalState(OverallStatus status, String terminalState) {
        status.terminalState = terminalState;
    }

    /**
     * One Builder makes one OverallStatus. Every fluent method mutates the same underConstruction
     * object, so calling a method twice keeps only the last value.
     */
    public static class Builder {
        private OverallStatus underConstruction = new OverallStatus();

        public Builder readerStatusList(ReaderStatus... readerStatusList) {
            // Arrays.asList wraps the varargs array as a fixed-size list. Calling this with no
            // arguments stores an empty list, not null.
            setReaderStatusList(underConstruction, Arrays.asList(readerStatusList));
            return this;
        }

        public Builder localPrinterStatus(String localPrinterStatus) {
            setLocalPrinterStatus(underConstruction, localPrinterStatus);
            return this;
        }

        public Builder terminalState(String terminalState) {
            setTerminalState(underConstruction, terminalState);
            return this;
        }

        public Builder terminalAction(String terminalAction) {
            setTerminalAction(underConstruction, terminalAction);
            return this;
        }

        public Builder configurationName(String configurationName) {
            setConfigurationName(underConstruction, configurationName);
            return this;
        }

        public Builder configurationVersion(String configurationVersion) {
            setConfigurationVersion(underConstruction, configurationVersion);
            return this;
        }

        public Builder identification(Identification identification) {
            setIdentification(underConstruction, identification);
            return this;
        }

        /**
         * underConstruction is cleared after hand-over. Any builder call after build() passes null
         * to a static setter and throws NullPointerException, so the returned object cannot be
         * changed through this builder.
         */
        public OverallStatus build() {
            OverallStatus built = underConstruction;
            underConstruction = null;
            return built;
        }
    }

    public String configurationName() { return configurationName; }

    public String configurationVersion() { return configurationVersion; }

    public Identification identification() { return identification; }

    public String localPrinterStatus() { return localPrinterStatus; }

    public List<ReaderStatus> readerStatusList() { return readerStatusList; }

    /**
     * The stored string is converted on every call, so a string that TerminalState does not
     * recognise is still kept and sent out as-is.
     */
    public TerminalState terminalState() { return TerminalState.findByValue(terminalState); }

    public TerminalAction terminalAction() { return TerminalAction.findByValue(terminalAction); }
}

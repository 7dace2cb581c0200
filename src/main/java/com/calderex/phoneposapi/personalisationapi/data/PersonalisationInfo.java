/*
 * Gson-mapped record of a terminal's personalisation state: its terminal id, SDK version, optional
 * SDK options, a connection flag and its port configuration. The nested types group the SDK
 * version, the optional SDK settings and the port numbers. Their Boolean and Integer fields are
 * boxed, so values missing from the JSON stay null instead of becoming false or 0. Lombok's
 * @AllArgsConstructor adds a five-argument constructor that takes the fields in declaration order.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@AllArgsConstructor
public class PersonalisationInfo {

    // Defaults: empty terminal id, no SDK info or options, connection assumed successful
    public PersonalisationInfo() {
        // terminalPortConfiguration is not assigned here, so it starts as null.
        this.terminalId = "";
        this.sdkGeneralInfo = null;
        this.sdkOptions = null;
        this.terminalWasConnectedSuccessfully = true;
    }

    /**
     * Leaves sdkOptions and terminalPortConfiguration null, so they must be supplied through
     * setters or the five-argument constructor.
     */
    public PersonalisationInfo(String terminalId, PersonalisationInfo.SdkInfo sdkInfo, boolean terminalWasConnectedSuccessfully) {
        this.sdkOptions = null;
        this.terminalWasConnectedSuccessfully = terminalWasConnectedSuccessfully;
        this.terminalId = terminalId;
        this.sdkGeneralInfo = sdkInfo;
    }

    @SerializedName("terminalId")
    public String terminalId;

    @SerializedName("sdkGeneralInfo")
    public PersonalisationInfo.SdkInfo sdkGeneralInfo;

    @SerializedName("sdkOptions")
    public  PersonalisationInfo.SdkOptions sdkOptions;

    @SerializedName("terminalWasConnectedSuccessfully")
    public boolean terminalWasConnectedSuccessfully;

    @SerializedName("portConfiguration")
    public TerminalPortConfiguration terminalPortConfiguration;



    /**
     * The version is final and there is no setter or no-arg constructor, so it can only be set
     * when the object is built.
     */
    public static class SdkInfo {

        public SdkInfo(String version) {
            this.version = version;
        }

        @SerializedName("version")
        public final String version;
    }

    /**
     * Every option is nullable, so an unset option (null) can be told apart from an explicit false
     * or an empty string.
     */
    @AllArgsConstructor
    @NoArgsConstructor
    @Getter @Setter
    public static class SdkOptions {
        @SerializedName("attestationProvider")
        private String attestationProvider;
        @SerializedName("screenOrientation")
        private PersonalisationOptions.ScreenOrientation screenOrientation;
        @SerializedName("nfcReaderPlatformSoundsEnabled")
        private Boolean nfcReaderPlatformSoundsEnabled;
        @SerializedName("nfcImagePosition")
        private String nfcImagePosition;
        @SerializedName("secondaryDisplayEnabled")
        private Boolean secondaryDisplayEnabled;
        @SerializedName("appTheme")
        private  String appTheme;
        @SerializedName("terminalTheme")
        private String terminalTheme;
        @SerializedName("deepLinkApiEnabled")
        private Boolean deepLinkApiEnabled;
        @SerializedName("languageIso")
        private String languageIso;
    }

    /**
     * Both ports are Integer, so a port missing from the JSON is null rather than 0.
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Setter @Getter
    public static class TerminalPortConfiguration {
        @SerializedName("terminalPort")
        private Integer terminalPort;
        @SerializedName("compatibilityPort")
        private Integer compatibilityPort;
    }
}

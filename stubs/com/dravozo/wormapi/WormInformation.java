// Stand-in for the Swissbit TSE SDK (a hardware security device, not on this machine): the device is absent, so opening a store fails with the SDK's error.
package com.dravozo.wormapi;

/** The state and figures a store reports about itself. */
public class WormInformation {
    private final String tseDescription;
    private final long size;
    private final long capacity;
    private final String formFactor;
    private final long hardwareVersion;
    private final long softwareVersion;
    private final boolean isDevelopmentFirmware;
    private final long certificateExpirationDate;
    private final long createdSignatures;
    private final boolean hasValidTime;
    private final byte[] customizationIdentifier;
    private final boolean hasChangedAdminPin;
    private final boolean hasChangedPuk;
    private final boolean hasChangedTimeAdminPin;
    private final boolean hasPassedSelfTest;
    private final long registeredClients;
    private final long maxRegisteredClients;
    private final long startedTransactions;
    private final long maxStartedTransactions;
    private final long timeUntilNextSelfTest;
    private final long maxTimeSynchronizationDelay;
    private final byte[] tseSerialNumber;
    private final byte[] tsePublicKey;
    private final WormInitializationState initializationState;

    public WormInformation(String tseDescription, long size, long capacity, String formFactor, long hardwareVersion, long softwareVersion, boolean isDevelopmentFirmware, long certificateExpirationDate, long createdSignatures, boolean hasValidTime, byte[] customizationIdentifier, boolean hasChangedAdminPin, boolean hasChangedPuk, boolean hasChangedTimeAdminPin, boolean hasPassedSelfTest, long registeredClients, long maxRegisteredClients, long startedTransactions, long maxStartedTransactions, long timeUntilNextSelfTest, long maxTimeSynchronizationDelay, byte[] tseSerialNumber, byte[] tsePublicKey, WormInitializationState initializationState) {
        this.tseDescription = tseDescription;
        this.size = size;
        this.capacity = capacity;
        this.formFactor = formFactor;
        this.hardwareVersion = hardwareVersion;
        this.softwareVersion = softwareVersion;
        this.isDevelopmentFirmware = isDevelopmentFirmware;
        this.certificateExpirationDate = certificateExpirationDate;
        this.createdSignatures = createdSignatures;
        this.hasValidTime = hasValidTime;
        this.customizationIdentifier = customizationIdentifier;
        this.hasChangedAdminPin = hasChangedAdminPin;
        this.hasChangedPuk = hasChangedPuk;
        this.hasChangedTimeAdminPin = hasChangedTimeAdminPin;
        this.hasPassedSelfTest = hasPassedSelfTest;
        this.registeredClients = registeredClients;
        this.maxRegisteredClients = maxRegisteredClients;
        this.startedTransactions = startedTransactions;
        this.maxStartedTransactions = maxStartedTransactions;
        this.timeUntilNextSelfTest = timeUntilNextSelfTest;
        this.maxTimeSynchronizationDelay = maxTimeSynchronizationDelay;
        this.tseSerialNumber = tseSerialNumber;
        this.tsePublicKey = tsePublicKey;
        this.initializationState = initializationState;
    }

    public String tseDescription() {
        return tseDescription;
    }

    public long size() {
        return size;
    }

    public long capacity() {
        return capacity;
    }

    public String formFactor() {
        return formFactor;
    }

    public long hardwareVersion() {
        return hardwareVersion;
    }

    public long softwareVersion() {
        return softwareVersion;
    }

    public boolean isDevelopmentFirmware() {
        return isDevelopmentFirmware;
    }

    public long certificateExpirationDate() {
        return certificateExpirationDate;
    }

    public long createdSignatures() {
        return createdSignatures;
    }

    public boolean hasValidTime() {
        return hasValidTime;
    }

    public byte[] customizationIdentifier() {
        return customizationIdentifier;
    }

    public boolean hasChangedAdminPin() {
        return hasChangedAdminPin;
    }

    public boolean hasChangedPuk() {
        return hasChangedPuk;
    }

    public boolean hasChangedTimeAdminPin() {
        return hasChangedTimeAdminPin;
    }

    public boolean hasPassedSelfTest() {
        return hasPassedSelfTest;
    }

    public long registeredClients() {
        return registeredClients;
    }

    public long maxRegisteredClients() {
        return maxRegisteredClients;
    }

    public long startedTransactions() {
        return startedTransactions;
    }

    public long maxStartedTransactions() {
        return maxStartedTransactions;
    }

    public long timeUntilNextSelfTest() {
        return timeUntilNextSelfTest;
    }

    public long maxTimeSynchronizationDelay() {
        return maxTimeSynchronizationDelay;
    }

    public byte[] tseSerialNumber() {
        return tseSerialNumber;
    }

    public byte[] tsePublicKey() {
        return tsePublicKey;
    }

    public WormInitializationState initializationState() {
        return initializationState;
    }
}

/*
 * Bundles a device's language, operating system name and version, and carrier name into one value
 * object; only the constructor sets them, and there are no getters.
 */
package net.evvotec.twofactor.services.model;

/**
 * Used as part of the RegistrationVerifyRequest.
 */
public class DeviceDetails {

    private String language;
    private String osName;
    private String osVersion;
    private String carrierName;

    public DeviceDetails(String language, String osName, String osVersion, String carrierName) {
        super();
        this.language = language;
        this.osName = osName;
        this.osVersion = osVersion;
        this.carrierName = carrierName;
    }

}

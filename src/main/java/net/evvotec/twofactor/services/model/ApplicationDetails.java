/*
 * Holds an app's build, version and bundle identifier as values set once by the constructor; the
 * class has no getters.
 */
package net.evvotec.twofactor.services.model;

/**
 * Used as part of the RegistrationVerifyRequest.
 */
public class ApplicationDetails {

    private final String appBuild;
    private final String appVersion;
    private final String bundleId;

    public ApplicationDetails(String appBuild, String appVersion, String bundleId) {
        super();
        this.appBuild = appBuild;
        this.appVersion = appVersion;
        this.bundleId = bundleId;
    }

}

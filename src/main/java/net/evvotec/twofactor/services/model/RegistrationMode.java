/*
 * Two registration choices, auto and manual, carried by RegistrationRequest.
 */
package net.evvotec.twofactor.services.model;

public enum RegistrationMode {

    auto,
    manual

}

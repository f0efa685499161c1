package model;

/**
 * The answer given to a push login request.
 */
public enum NotificationAction {
    Allow,
    Deny
}

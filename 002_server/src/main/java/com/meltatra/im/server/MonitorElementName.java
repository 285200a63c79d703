/*
 * Holds the string names that identify monitored elements: two service access points and the
 * services. The values are the keys passed to MonitorInterface, so a changed value changes which
 * element is looked up; for instance MessageHandler asks getService for MESSAGE_SERVICE once, in
 * its static initialiser, and times each message as a transaction of that service.
 */
package com.meltatra.im.server;

/**
 * Names of the monitored elements: the service access points and the services. The monitor
 * also registers each one's statistics as the name plus "_stats".
 */
public interface MonitorElementName {

    /**
     * Access-point names, for MonitorInterface.getAccessPoint; one for plain XMPP connections and
     * one for multiplexed ones.
     */
    public static final String NORMAL_XMPP_SAP = "xmpp_sap";
    public static final String MULTIPLEXED_XMPP_SAP = "xmpp_mux_sap";

    /**
     * Service names, for MonitorInterface.getService; a name the monitor has no statistics for
     * yields a service whose transactions count nothing.
     */
    public static final String AUTHENTICATION_SERVICE = "authentication_service";
    public static final String SEARCH_SERVICE = "search_service";
    public static final String DISCOVERY_SERVICE = "discovery_service";
    public static final String MESSAGE_SERVICE = "message_service";
    public static final String PRESENCE_UPDATE_SERVICE = "presence_update_service";
    public static final String PRESENCE_SUBSCRIPTION_SERVICE = "presence_subscription_service";
    public static final String PRESENCE_PROBE_SERVICE = "presence_probe_service";
    public static final String PRESENCE_AUTHORIZATION_SERVICE = "presence_authorization_service";
    public static final String ROSTER_RETRIEVAL_SERVICE = "roster_retrieval_service";
    public static final String ROSTER_UPDATE_SERVICE = "roster_update_service";
    public static final String PRIVACY_RETRIEVAL_SERVICE = "privacy_retrieval_service";
    public static final String PRIVACY_UPDATE_SERVICE = "privacy_update_service";
    public static final String PROPERTIES_RETRIEVAL_SERVICE = "properties_retrieval_service";
    public static final String PROPERTIES_UPDATE_SERVICE = "properties_update_service";
    public static final String CONFERENCE_ADMIN_SERVICE = "conference_admin_service";
    public static final String CONFERENCE_MEMBERSHIP_SERVICE = "conference_membership_service";
    public static final String CONFERENCE_MESSAGE_SERVICE = "conference_message_service";
    public static final String REGISTRATION_SERVICE = "registration_service";
}

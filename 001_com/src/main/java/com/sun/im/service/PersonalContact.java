/*
 * Contact entry of the personal store that keeps addresses grouped by type, each added with a
 * priority. It also reports inbound and outbound subscription states and the contact's principal.
 */
package com.sun.im.service;

import java.util.List;

/**
 * A contact, with typed addresses and subscription states.
 */
public interface PersonalContact extends PersonalStoreEntry {

    void addAddress(String type, String address, int priority) throws CollaborationException;

    String getAddress(String type);

    List getAddresses(String type);

    void removeAddress(String type, String address) throws CollaborationException;

    int getInboundSubscriptionStatus();

    int getOutboundSubscriptionStatus();

    CollaborationPrincipal getPrincipal();
}

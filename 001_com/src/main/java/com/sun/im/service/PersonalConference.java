/*
 * Bookmark entry of the personal store that holds one conference address, which can be read and
 * set.
 */
package com.sun.im.service;

/**
 * A bookmarked conference.
 */
public interface PersonalConference extends PersonalStoreEntry {

    String getAddress();

    void setAddress(String address);
}

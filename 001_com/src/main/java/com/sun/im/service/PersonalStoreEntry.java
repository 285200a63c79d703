package com.sun.im.service;

import java.util.Collection;

/**
 * An item of the personal store.
 */
public interface PersonalStoreEntry {

    String getEntryId();

    /**
     * Returns the entry type, e.g. "contact", "group", "conference".
     */
    String getType();

    String getDisplayName();

    void setDisplayName(String name);

    /**
     * An entry can be in more than one folder; this returns every folder holding it.
     */
    Collection getFolders() throws CollaborationException;

    void addToFolder(PersonalStoreFolder folder) throws CollaborationException;

    void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException;

    /**
     * Writes this entry's changes; remove() deletes the entry from the store.
     */
    void save() throws CollaborationException;

    void remove() throws CollaborationException;
}

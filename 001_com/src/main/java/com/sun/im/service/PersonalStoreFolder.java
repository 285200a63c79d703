/*
 * Folder entry of the personal store that holds other entries. Its entries can be looked up by id
 * or filtered by entry type, and the folder can be renamed and counted.
 */
package com.sun.im.service;

import java.util.Collection;

/**
 * A folder of personal store entries.
 */
public interface PersonalStoreFolder extends PersonalStoreEntry {

    Collection getEntries() throws CollaborationException;

    Collection getEntries(String entryType) throws CollaborationException;

    PersonalStoreEntry getEntry(String entryId) throws CollaborationException;

    boolean hasEntry(String entryId);

    void rename(String name);

    int size();
}

package com.sun.im.service;

/**
 * Receives changes of the personal store.
 */
public interface PersonalStoreServiceListener {

    /**
     * Called for each change of the personal store.
     */
    void onEvent(PersonalStoreEvent event);
}

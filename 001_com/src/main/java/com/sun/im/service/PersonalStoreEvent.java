package com.sun.im.service;

/**
 * A change of the personal store.
 */
public interface PersonalStoreEvent {
}

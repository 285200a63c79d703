/*
 * Profile entry of the personal store that maps each property name to a set of values.
 * Single-string getters and setters sit beside set-valued ones, and the getters take a default for
 * an absent name.
 */
package com.sun.im.service;

import java.util.Map;
import java.util.Set;

/**
 * The user's profile: named properties with one or more values.
 */
public interface PersonalProfile extends PersonalStoreEntry {

    Map getProperties();

    Map getProperties(boolean all);

    Set getProperty(String name);

    String getProperty(String name, String defaultValue);

    Set getProperty(String name, Set defaultValues);

    Set getPropertyNames();

    void removeProperty(String name);

    void setProperty(String name, Set values);

    void setProperty(String name, String value);
}

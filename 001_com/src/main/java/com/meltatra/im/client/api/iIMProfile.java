/*
 * Presents a user's settings as a Map over the given Properties, which the profile stores without
 * copying. A value may be a String or a Set. The getters convert between the two forms: a single
 * String is wrapped in a one-element set, and a set yields its first element as a String. Save and
 * remove go to the session with the owner, where null means the session's own user. A profile
 * cannot be placed in folders.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreFolder;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A user's profile: the directory attributes and stored settings of that user, saved back through
 * the session. A value is a String or, for a multi-valued attribute, a Set.
 */
public class iIMProfile implements PersonalProfile {

    iIMSession _session;
    String _name;
    Properties _props;
    iIMUser _owner;

    /**
     * @param owner the user the profile belongs to, null for the session's own user
     */
    public iIMProfile(iIMSession session, String name, Properties props, iIMUser owner) {
        _session = session;
        _name = name;
        _props = props;
        _owner = owner;
    }

    public Map getProperties() {
        // Both overloads return the same live map whatever all is, so edits through it change the
        // profile directly.
        return _props;
    }

    public Map getProperties(boolean all) {
        return _props;
    }

    public Set getProperty(String name) {
        Object v = _props.get(name);
        // A missing name gives null and a stored Set comes back as it is. A String such as "a@b"
        // is wrapped in a new set {"a@b"}, so adding to that set does not change the profile.
        if (v == null || v instanceof Set) {
            return (Set) v;
        }
        Set s = new HashSet();
        s.add(v);
        return s;
    }

    public String getProperty(String name, String defaultValue) {
        Object v = _props.get(name);
        if (v instanceof Set) {
            // For a set, the first element in iterator order is used, and an empty set counts as
            // missing. A value that is neither a Set nor a String throws ClassCastException here.
            v = ((Set) v).isEmpty() ? null : ((Set) v).iterator().next();
        }
        return v == null ? defaultValue : (String) v;
    }

    public Set getProperty(String name, Set defaults) {
        Set s = getProperty(name);
        // The defaults apply only when the property is absent. A stored empty set is returned as
        // it is.
        return s == null ? defaults : s;
    }

    public Set getPropertyNames() {
        // Hashtable's keySet is a live view, so removing a name from it removes that property.
        return _props.keySet();
    }

    public void removeProperty(String name) {
        _props.remove(name);
    }

    public void setProperty(String name, Set values) {
        // Properties is a Hashtable, so a null value throws NullPointerException.
        _props.put(name, values);
    }

    public void setProperty(String name, String value) {
        _props.put(name, value);
    }

    public String getEntryId() {
        return _name;
    }

    public String getType() {
        return "profile";
    }

    public String getDisplayName() {
        return _name;
    }

    public void setDisplayName(String name) {
        _name = name;
    }

    public Collection getFolders() {
        return null;
    }

    public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
        throw new CollaborationException("A profile is not kept in folders");
    }

    public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
        throw new CollaborationException("A profile is not kept in folders");
    }

    public void save() throws CollaborationException {
        _session.saveProfile(_owner);
    }

    public void remove() throws CollaborationException {
        _session.removeProfile(_owner);
    }
}

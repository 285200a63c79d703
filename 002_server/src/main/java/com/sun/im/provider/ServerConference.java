package com.sun.im.provider;

/**
 * A conference room of the running server, as providers see it.
 */
public interface ServerConference {

    /**
     * Who may enter the room and at which level; see AccessControlItem.
     */
    public AccessControlList getAccessControlList();

    public String getSubject();

    /**
     * @param name a room configuration field, for example "muc#roomconfig_roomname"
     */
    public String getProperty(String name);
}

// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.util.Collection;
import java.util.Map;

/**
 * A chat room: joining and leaving, messages, invitations, privileges and settings.
 */
public interface Conference {

    String getDestination();

    void join(ConferenceListener listener) throws CollaborationException;

    void join(String nick, ConferenceHistory history, ConferenceListener listener) throws CollaborationException;

    void leave();

    void close() throws CollaborationException;

    Message createMessage() throws CollaborationException;

    InviteMessage createInviteMessage() throws CollaborationException;

    void addMessage(Message message) throws CollaborationException;

    void invite(int access, Message message, InviteMessageStatusListener listener) throws CollaborationException;

    int getPrivilege() throws CollaborationException;

    int getPrivilege(String uid) throws CollaborationException;

    void setPrivilege(String uid, int access) throws CollaborationException;

    boolean hasPrivilege(int access) throws CollaborationException;

    int getDefaultPrivilege() throws CollaborationException;

    void setDefaultPrivilege(int access) throws CollaborationException;

    Map listPrivileges() throws CollaborationException;

    void setPrivileges(Map privileges) throws CollaborationException;

    String getProperty(String name);

    void setProperty(String name, String value) throws CollaborationException;

    boolean isPublic();

    void moderate(boolean start) throws CollaborationException;

    void addModeratedMessage(Message message, int status, String reason) throws CollaborationException;

    Collection getParticipants() throws CollaborationException;

    String getDisplayName();

    void setDisplayName(String name) throws ServiceUnavailableException;

    int getEventMask() throws ServiceUnavailableException;

    void setEventMask(int mask) throws ServiceUnavailableException;

    void save() throws CollaborationException;
}

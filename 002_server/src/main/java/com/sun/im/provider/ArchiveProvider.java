package com.sun.im.provider;

import com.sun.im.service.ReadOnlyMessage;

import java.util.List;

/**
 * Receives the server's traffic and events to archive them. Loaded by class name.
 */
public abstract class ArchiveProvider {

    public abstract void open() throws Exception;

    /**
     * The default does nothing, so a provider with no resources to release need not override it.
     */
    public void close() {
    }

    public abstract void onLogin(String uid);

    public abstract void onLogout(String uid);

    public abstract void onSetup(String conferenceAddress, String uid);

    public abstract void onJoin(String conferenceAddress, String uid);

    public abstract void onLeave(String conferenceAddress, String uid);

    public abstract void onClose(String conferenceAddress, String uid);

    public abstract void onInvite(String conferenceAddress, ReadOnlyMessage message);

    /**
     * The access-list overload below is a separate abstract method, so both must be implemented.
     */
    public abstract void onMessage(ReadOnlyMessage message);

    /**
     * A message with the uids that may read its archive.
     */
    public abstract void onMessage(List accessList, ReadOnlyMessage message);

    public abstract void onConferenceMessage(String conferenceAddress, ReadOnlyMessage message);
}

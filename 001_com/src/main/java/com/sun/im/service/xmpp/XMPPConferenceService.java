/*
 * Adapts the library conference service to the com.sun.im.service ConferenceService interface.
 * Caller listeners are wrapped before registration. Service listener wrappers are kept in a table,
 * so the identical wrapper can later be removed from the library service. Conferences returned by
 * the library are converted with ReflectUtil.getDelegatorObject, and library exceptions are
 * rethrown as com.sun.im.service.CollaborationException. That name is written out in full because
 * the imported CollaborationException is the library type.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceHistory;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceService;
import com.sun.im.service.ConferenceServiceListener;
import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import java.util.Hashtable;

import org.netbeans.lib.collab.CollaborationException;

public class XMPPConferenceService implements ConferenceService, Delegation {

    /**
     * Maps each caller ConferenceServiceListener to the wrapper registered for it with the library
     * service. addConferenceServiceListener and initialize fill it, and
     * removeConferenceServiceListener drains it.
     */
    private Hashtable _listeners = new Hashtable();
    private org.netbeans.lib.collab.xmpp.XMPPConferenceService _service;

    public XMPPConferenceService(org.netbeans.lib.collab.xmpp.XMPPConferenceService service) {
        _service = service;
    }

    /**
     * Builds the adapter from a session adapter: it unwraps the session to the library XMPP
     * session, asks that session for its conference service, and casts the result to the XMPP
     * implementation.
     */
    public XMPPConferenceService(XMPPSession session) {
        try {
            _service = (org.netbeans.lib.collab.xmpp.XMPPConferenceService)((org.netbeans.lib.collab.xmpp.XMPPSession)session.getDelegatedObject()).getConferenceService();
        }
        catch(CollaborationException e) {
        }
    }

    /**
     * A listener already in the table is not registered again, so adding the same listener twice
     * leaves only one wrapper with the library.
     */
    public void addConferenceServiceListener(ConferenceServiceListener listener) {
        if (!_listeners.containsKey(listener) && listener != null) {
            WrapperConferenceServiceListener wrapper = new WrapperConferenceServiceListener(listener);
            _service.addConferenceServiceListener(wrapper);
            _listeners.put(listener, wrapper);
        }
    }

    /**
     * Removes the table entry and unregisters the very wrapper instance stored for the listener,
     * because a newly built wrapper would not match the one the library holds.
     */
    public void removeConferenceServiceListener(ConferenceServiceListener listener) {
        org.netbeans.lib.collab.ConferenceServiceListener wrapper = (org.netbeans.lib.collab.ConferenceServiceListener)_listeners.remove(listener);
        _service.removeConferenceServiceListener(wrapper);
    }

    public Conference getPublicConference(String name) throws com.sun.im.service.CollaborationException {
        try {
            return (Conference)ReflectUtil.getDelegatorObject(_service.getPublicConference(name));
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Conference joinPublicConference(String conf, ConferenceListener listener) throws com.sun.im.service.CollaborationException {
        try {
            WrapperConferenceListener wrapper = null;
            if (listener != null) {
                wrapper = new WrapperConferenceListener(listener);
            }
            return (Conference)ReflectUtil.getDelegatorObject(_service.joinPublicConference(conf, wrapper));
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Conference joinPublicConference(String nick, ConferenceHistory history, String conf, ConferenceListener listener) throws com.sun.im.service.CollaborationException {
        try {
            WrapperConferenceListener wrapper = null;
            if (listener != null) {
                wrapper = new WrapperConferenceListener(listener);
            }
            // The history must be non-null because it is unwrapped directly. A null listener is
            // passed down as null.
            return (Conference)ReflectUtil.getDelegatorObject(_service.joinPublicConference(nick, (org.netbeans.lib.collab.ConferenceHistory)history.getDelegatedObject(), conf, wrapper));
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * The access value goes to the library unchanged. A listener wrapper is created only when a
     * listener is given.
     */
    public Conference setupConference(ConferenceListener listener, int access) throws com.sun.im.service.CollaborationException {
        try {
            WrapperConferenceListener wrapper = null;
            if (listener != null) {
                wrapper = new WrapperConferenceListener(listener);
            }
            return (Conference)ReflectUtil.getDelegatorObject(_service.setupConference(wrapper, access));
        }
        catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Conference setupPublicConference(String conf, ConferenceListener listener, int param) throws com.sun.im.service.CollaborationException {
        try {
            WrapperConferenceListener wrapper = null;
            if (listener != null) {
                wrapper = new WrapperConferenceListener(listener);
            }
            return (Conference)ReflectUtil.getDelegatorObject(_service.setupPublicConference(conf, wrapper, param));
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * With a listener, the wrapper is recorded in the table only after the library's initialize
     * returns. The listener can then be removed like one added through
     * addConferenceServiceListener. If the library throws, nothing is recorded.
     */
    public void initialize(ConferenceServiceListener listener) throws com.sun.im.service.CollaborationException {
        try {
            if (listener != null) {
                WrapperConferenceServiceListener wrapper = new WrapperConferenceServiceListener(listener);
                _service.initialize(wrapper);
                _listeners.put(listener, wrapper);                
            }
            else {
                _service.initialize(null);
            }
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public Object getDelegatedObject() {
        return _service;
    }

    public Conference[] listConference(int access) throws com.sun.im.service.CollaborationException {
        try {
            // A null array from the library is returned as null. Otherwise each entry is converted
            // in turn, so three library conferences give a three-element array in the same order.
            org.netbeans.lib.collab.Conference[] confs = _service.listConference(access);
            if (confs == null) {
                return null;
            }
            Conference[] ret = new Conference[confs.length];
            for (int i = 0; i < confs.length; i++) {
                ret[i] = (Conference)ReflectUtil.getDelegatorObject(confs[i]);
            }
            return ret;
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

}

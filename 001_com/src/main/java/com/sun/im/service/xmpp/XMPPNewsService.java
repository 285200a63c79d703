/*
 * Exposes the library news service through this API by converting in both directions. Listeners
 * are wrapped in WrapperNewsChannelListener on the way in. Library channels, collections of them
 * and library exceptions are swapped on the way out for the objects ReflectUtil.getDelegatorObject
 * returns. The library service is given directly or taken from the library session behind an
 * XMPPSession, and XMPPNewsSession extends this class with session behaviour.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NewsService;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Adapter over the library news service: channels come back as XMPPNewsChannel, listeners are
 * wrapped before they reach the library.
 */
public class XMPPNewsService implements NewsService, Delegation {

    /**
     * Set once by a constructor and never replaced; every call is forwarded to it.
     */
    private org.netbeans.lib.collab.xmpp.XMPPNewsService _service;

    public XMPPNewsService(org.netbeans.lib.collab.xmpp.XMPPNewsService service) {
        _service = service;
    }

    /**
     * Resolves the library service from the session's library session.
     */
    public XMPPNewsService(XMPPSession session) throws CollaborationException {
        try {
            // The session must wrap a library XMPPSession, otherwise the cast throws
            // ClassCastException; a library failure while getting the service is rethrown as the
            // matching API exception.
            _service = ((org.netbeans.lib.collab.xmpp.XMPPSession) session.getDelegatedObject()).getNewsService();
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Object getDelegatedObject() {
        return _service;
    }

    public NewsChannel newNewsChannel(String destination, NewsChannelListener listener, int defaultAccess)
            throws CollaborationException {
        try {
            // A null listener stays null rather than being wrapped, so the library sees no
            // listener. Each call wraps anew, so passing one listener twice gives two distinct
            // wrappers.
            return (NewsChannel) ReflectUtil.getDelegatorObject(_service.newNewsChannel(destination,
                    listener == null ? null : new WrapperNewsChannelListener(listener), defaultAccess));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public NewsChannel getNewsChannel(String destination, NewsChannelListener listener) throws CollaborationException {
        try {
            return (NewsChannel) ReflectUtil.getDelegatorObject(_service.getNewsChannel(destination,
                    listener == null ? null : new WrapperNewsChannelListener(listener)));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Collection listNewsChannels(String domain) throws CollaborationException {
        try {
            return map(_service.listNewsChannels(domain));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Collection listNewsChannels(String domain, int access) throws CollaborationException {
        try {
            return map(_service.listNewsChannels(domain, access));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    public Collection getSubscribedNewsChannels(String domain) throws CollaborationException {
        try {
            return map(_service.getSubscribedNewsChannels(domain));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException) ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * Builds a new ArrayList holding the delegator of each library channel, in the order the
     * library collection iterates; an empty input gives an empty list, and the library collection
     * is left untouched.
     */
    private static Collection map(Collection channels) {
        Collection l = new ArrayList();
        for (Iterator i = channels.iterator(); i.hasNext();) {
            l.add(ReflectUtil.getDelegatorObject(i.next()));
        }
        return l;
    }
}

/*
 * Adapts a library privacy list to the service's PrivacyList by passing each call through to the
 * wrapped list. Items cross the boundary in both directions: library items come back out as
 * adapters found through ReflectUtil, and adapters go in as the library items they delegate to.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Delegation;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Adapter over a library privacy list.
 */
public class XMPPPrivacyList implements PrivacyList, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPPrivacyList _list;

    public XMPPPrivacyList(org.netbeans.lib.collab.xmpp.XMPPPrivacyList list) {
        _list = list;
    }

    public Object getDelegatedObject() {
        return _list;
    }

    public String getName() {
        return _list.getName();
    }

    public PrivacyItem createPrivacyItem(String type, int access) throws CollaborationException {
        // The object ReflectUtil returns for the new library item must be a PrivacyItem, or the
        // cast fails.
        return (PrivacyItem) ReflectUtil.getDelegatorObject(_list.createPrivacyItem(type, access));
    }

    public void addPrivacyItem(PrivacyItem item) throws CollaborationException {
        // The item must implement Delegation and delegate to a library XMPPPrivacyItem; any other
        // item fails its cast with ClassCastException.
        _list.addPrivacyItem((org.netbeans.lib.collab.xmpp.XMPPPrivacyItem) ((Delegation) item).getDelegatedObject());
    }

    /**
     * Returns a new list of the items' adapters, in the list's order.
     */
    public Collection getPrivacyItems() {
        // The list is built fresh on each call, so changing it leaves the wrapped list alone.
        Collection l = new ArrayList();
        for (Iterator i = _list.getPrivacyItems().iterator(); i.hasNext();) {
            l.add(ReflectUtil.getDelegatorObject(i.next()));
        }
        return l;
    }
}

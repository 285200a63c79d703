/*
 * Adapts the NetBeans collab XMPP presence service to the com.sun.im.service PresenceService
 * interface. Subscriptions, publishing, fetching and authorization are forwarded to the library,
 * with results and exceptions converted through ReflectUtil.getDelegatorObject. Access rules are
 * built on session privacy lists: getAccessRules reads one list once and caches a single
 * XMPPPresenceAccessRule, and saveAccessRules writes that rule back as a list under the same name.
 * Listeners are wrapped in WrapperPresenceServiceListener and tracked in a table, so removal hands
 * the library the wrapper it holds.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Delegation;
import com.sun.im.service.Presence;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceService;
import com.sun.im.service.PresenceServiceListener;
import com.sun.im.service.PrivacyItem;
import com.sun.im.service.PrivacyList;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class XMPPPresenceService implements PresenceService, Delegation {

  private org.netbeans.lib.collab.xmpp.XMPPPresenceService _service;
  private Hashtable _listeners = new Hashtable();
  private XMPPSession __session;
  /**
   * Cached access rules, null until getAccessRules first runs; later calls return the same list
   * without rereading. Once built, it holds exactly one rule on each path.
   */
  private ArrayList _acl;
  /**
   * The privacy list name used for both reading and saving; it stays "AccessRule" unless the
   * session reports a non-empty active or default list name.
   */
  private String _aclListName = "AccessRule";
  
  public XMPPPresenceService(org.netbeans.lib.collab.xmpp.XMPPPresenceService service) {
    _service = service;
  }

  public XMPPPresenceService(XMPPSession session) {
    try {
      __session = session;
      _service = (org.netbeans.lib.collab.xmpp.XMPPPresenceService) ((org.netbeans.lib.collab.xmpp.XMPPSession)session.getDelegatedObject()).getPresenceService();
    } catch (org.netbeans.lib.collab.CollaborationException e) {
    }
  }
  
  /**
   * Sets the session for instances made with the library-service constructor, which leaves
   * __session null; getAccessRules and saveAccessRules both call methods on it.
   */
  void setXMPPSession(XMPPSession session) {
    __session = session;
  }

  public void subscribe(java.lang.String param) throws CollaborationException {
    try {
      _service.subscribe(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void subscribe(java.lang.String[] param) throws CollaborationException {
    try {
      _service.subscribe(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void unsubscribe(java.lang.String param) throws CollaborationException {
    try {
      _service.unsubscribe(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void unsubscribe(java.lang.String[] param) throws CollaborationException {
    try {
      _service.unsubscribe(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void publish(Presence presence, java.lang.String requestor) throws CollaborationException {
    try {
      // The presence is unwrapped through its own getDelegatedObject and cast to the library
      // Presence; requestor is passed as is.
      _service.publish((org.netbeans.lib.collab.Presence)presence.getDelegatedObject(), requestor);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void publish(Presence presence) throws CollaborationException {
    try {
      _service.publish((org.netbeans.lib.collab.Presence)presence.getDelegatedObject());
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public Presence fetchPresence(java.lang.String param) throws CollaborationException {
    try {
      return (Presence)ReflectUtil.getDelegatorObject(_service.fetchPresence(param));
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public Presence[] fetchPresence(java.lang.String[] param) throws CollaborationException {
    try {
      org.netbeans.lib.collab.Presence[] p = _service.fetchPresence(param);
      // A null library array is passed on as null; otherwise a new array of the same length is
      // filled index by index.
      if (p == null) return null;
      Presence[] p1 = new Presence[p.length];
      for (int i=0; i < p.length; i++) {
        p1[i] = (Presence)ReflectUtil.getDelegatorObject(p[i]);
      }
      return p1;
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void cancel(java.lang.String param) throws CollaborationException {
    try {
      _service.cancel(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void authorize(java.lang.String param) throws CollaborationException {
    try {
      _service.authorize(param);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void addAccessRule(PresenceAccessRule rule) throws CollaborationException {
    // Always throws, because the single rule cached by getAccessRules is edited in place and then
    // written by saveAccessRules.
    throw new CollaborationException("Only one rule is supported");
  }

  public java.util.Collection getAccessRules(java.lang.String id) throws CollaborationException {
    if (_acl == null) {
      _acl = new ArrayList();
      
      String activeList = __session.getActivePrivacyListName();
      String defaultList = __session.getDefaultPrivacyListName();
      // An active name wins over a default name; empty strings count as absent. The list so
      // named is read.
      if (activeList != null && !activeList.equals("")) _aclListName = activeList;
      else if (defaultList != null && !defaultList.equals("")) _aclListName = defaultList;
      PrivacyList pl = null;
      // Any failure while reading the list is treated as no list.
      try {
        pl = __session.getPrivacyList(_aclListName);
      } catch (Exception e) {
        
      }
      if (pl == null) {
        // When no list could be read, the result is one rule granting everyone, with no
        // exceptions.
        XMPPPresenceAccessRule par = new XMPPPresenceAccessRule(__session);
        par.setGrant(true);
        _acl.add(par);
        return _acl;
      }
      
      java.util.Collection c = pl.getPrivacyItems();
      Iterator itr = c.iterator();
      XMPPPresenceAccessRule rule = null;
      while (itr.hasNext()) {
        PrivacyItem item = (PrivacyItem)itr.next();
        // Items with resource 2 form one rule, each adding one excepted subject; the first sets
        // the grant.
        // The excepted subject has the opposite of the rule's grant: access 1 (deny) reads as a
        // granting rule and anything else as a denying one, matching what saveAccessRules writes.
        if (item.getResource() == 2) {
          // Example: items (resource 2, access 1, subject a) then (resource 2, access 2, subject
          // b) give one granting rule that excepts a and b; the second item's access is ignored.
          if (rule == null) {
            rule = new XMPPPresenceAccessRule(__session);
            if (item.getAccess() != 1) rule.setGrant(false);
            else rule.setGrant(true);
            _acl.add(rule);
          }
          rule.addExceptPrincipal(item.getSubject());
        }
      }
      if (rule != null) return _acl;
      // A list without such an item grants everyone too.
      XMPPPresenceAccessRule par = new XMPPPresenceAccessRule(__session);
      par.setGrant(true);
      _acl.add(par);
    }
    
    return _acl;
  }

  public void saveAccessRules() throws CollaborationException {
    // getAccessRules must have run first to fill _acl. Only the rule at index 0 is written.
    XMPPPresenceAccessRule par = (XMPPPresenceAccessRule)_acl.get(0);
    PrivacyList pl = __session.createPrivacyList(_aclListName);
    int action = 1;
    // The excepted principals get the opposite of the rule: deny (1) under a granting rule,
    // allow (2) under a denying one, the mapping read in getAccessRules.
    if (!par.grant()) action = 2;
    
    java.util.Collection exceptPrincipals = par.getExceptPrincipals();
    Iterator i = exceptPrincipals.iterator();
    PrivacyItem item;
    while (i.hasNext()) {
      // Each excepted principal becomes one jid item with the shared action and resource 2, the
      // form getAccessRules reads back. Example: a granting rule that excepts a and b is saved as
      // two items with action 1.
      item = pl.createPrivacyItem("jid", action);
      String jid = ((CollaborationPrincipal)i.next()).getUID();
      item.setSubject(jid);
      item.setResource(2);
      pl.addPrivacyItem(item);
    }
    
    // The built list is only handed to the session; _acl is left unchanged, so the cached rule
    // still matches what was saved.
    __session.addPrivacyList(pl);
  }

  public void initialize(PresenceServiceListener l) throws CollaborationException {
    try {
      if (l != null) {
        org.netbeans.lib.collab.PresenceServiceListener xmppListener = new 
          WrapperPresenceServiceListener(l);
        // As in the store adapter, the wrapper is recorded only after the library initialize
        // succeeds.
        _service.initialize(xmppListener);
        _listeners.put(l, xmppListener);
      }
      else _service.initialize(null);
    } catch (org.netbeans.lib.collab.CollaborationException e) {
      throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
    }
  }

  public void addPresenceServiceListener(PresenceServiceListener l) {
    // Listeners already recorded by initialize or by an earlier add are skipped, so the library
    // never gets two wrappers for one listener.
    if (!_listeners.containsKey(l) && l != null) {
      org.netbeans.lib.collab.PresenceServiceListener xmppListener = new
        WrapperPresenceServiceListener(l);
      _service.addPresenceServiceListener(xmppListener);
      _listeners.put(l, xmppListener);
    }
  }

  public void removePresenceServiceListener(PresenceServiceListener l) {
    // Passes the stored wrapper to the library, because the wrapper is the object the library
    // registered.
    org.netbeans.lib.collab.PresenceServiceListener xmppListener = (org.netbeans.lib.collab.PresenceServiceListener)_listeners.remove(l);
    _service.removePresenceServiceListener(xmppListener);
  }

  public Object getDelegatedObject() {
    return _service;
  }
    
}

/*
 * Adapts a library personal contact to PersonalContact. It keeps a typed reference next to the one
 * held by the base class. Address and subscription-status calls pass straight through.
 * removeAddress rethrows library exceptions as their service-side counterparts, and getPrincipal
 * returns the service-side object that ReflectUtil finds for the library principal.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.util.ReflectUtil;

import java.util.List;

public class XMPPPersonalContact extends XMPPPersonalStoreEntry
    implements PersonalContact {
    
    private org.netbeans.lib.collab.xmpp.XMPPPersonalContact _pc;
    /** Creates a new instance of XMPPPersonalContact */
    public XMPPPersonalContact(org.netbeans.lib.collab.xmpp.XMPPPersonalContact contact) {
        super(contact);
        _pc = contact;
    }
    
    public void addAddress(String type, String id, int priority) {
        _pc.addAddress(type, id, priority);
    }
    
    public String getAddress(String type) {
        return _pc.getAddress(type);
    }
    
    public void removeAddress(String type, String id) throws CollaborationException {
        try {
            _pc.removeAddress(type, id);
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            // The cast requires the delegator of the library exception to be a service
            // CollaborationException. Otherwise a ClassCastException replaces the original error.
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public List getAddresses(String type) {
        return _pc.getAddresses(type);
    }
            
    public int getOutboundSubscriptionStatus() {
        return _pc.getOutboundSubscriptionStatus();
    }
        
    public int getInboundSubscriptionStatus() {
        return _pc.getInboundSubscriptionStatus();
    }   
        
    public CollaborationPrincipal getPrincipal() {
        // Returns the delegator object, not the library principal, so callers stay on the
        // service-side types.
        return (CollaborationPrincipal)ReflectUtil.getDelegatorObject(_pc.getPrincipal());
    }

    
        
}

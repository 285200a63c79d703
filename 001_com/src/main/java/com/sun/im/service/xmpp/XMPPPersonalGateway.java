/*
 * Adapts a library gateway entry to PersonalGateway. Each method calls the library gateway and
 * rethrows any library CollaborationException as its service-side delegator. register and
 * unregister first wrap the caller's RegistrationListener in a WrapperRegistrationListener, so the
 * library can call back through its own listener type.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalGateway;
import com.sun.im.service.RegistrationListener;
import com.sun.im.service.util.ReflectUtil;

import java.util.Set;

public class XMPPPersonalGateway extends  XMPPPersonalStoreEntry
    implements  PersonalGateway {
    private org.netbeans.lib.collab.xmpp.XMPPPersonalGateway _g;
    
    /** Creates a new instance of XMPPPersonalGateway */
    public XMPPPersonalGateway(org.netbeans.lib.collab.xmpp.XMPPPersonalGateway gateway) {
        super(gateway);
        _g = gateway;
    }
    public String getHostName() throws CollaborationException {
        try {
            // The exception mapping used throughout this class casts the delegator to the service
            // CollaborationException, so that delegator must have that type.
            return _g.getHostName();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public String getName() throws CollaborationException {
        try {
            return _g.getName();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }

    public String getService() throws CollaborationException {
        try {
            return _g.getService();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }

    public void register(RegistrationListener listener) throws CollaborationException {
        try { 
            // A null caller listener is passed on as null rather than wrapped.
            org.netbeans.lib.collab.RegistrationListener l = null;
            if (listener !=  null)
                l = new WrapperRegistrationListener(listener);
	    
            // A new wrapper is made on every call, so register and unregister never share a
            // wrapper instance even when given the same listener.
            _g.register(l);
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }

    }

    /**
     * Works the same way as register: a null listener stays null, and any other listener gets a
     * new wrapper.
     */
    public void unregister(RegistrationListener regisListener) throws CollaborationException {
        try {
            org.netbeans.lib.collab.RegistrationListener l = null;
            if (regisListener !=  null)
                l = new WrapperRegistrationListener(regisListener);

            _g.unregister(l);
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public Set getSupportedFeatures() throws CollaborationException {
        try {
            // The feature set is returned as the library gives it; its elements are not wrapped.
            return _g.getSupportedFeatures();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public boolean isSupportedFeature(String feature) throws CollaborationException {
        try {
            return _g.isSupportedFeature(feature);
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
    
    public boolean isRegistered() throws CollaborationException {
        try {
            return _g.isRegistered();
        } catch (org.netbeans.lib.collab.CollaborationException ce) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(ce);
        }
    }
}

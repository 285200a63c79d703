/*
 * Adapts a library personal conference to PersonalConference. The address is read back as the
 * library entry's id and written through the library's setAddress. Shared entry behaviour comes
 * from XMPPPersonalStoreEntry.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.PersonalConference;

public class XMPPPersonalConference extends  XMPPPersonalStoreEntry 
    implements PersonalConference {
    
    private org.netbeans.lib.collab.xmpp.XMPPPersonalConference _pc;
    /** Creates a new instance of XMPPPersonalConference */
    public XMPPPersonalConference(org.netbeans.lib.collab.xmpp.XMPPPersonalConference conference) {
        super(conference);
        _pc = conference;
    }
    public String getAddress() {
        return _pc.getEntryId();
    }
    
    public void setAddress(String address) {
        _pc.setAddress(address);
    }
    
}

/*
 * A presence access rule that builds its state in XMPPAccessRule from a session and returns
 * operation code 1.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.PresenceAccessRule;

public class XMPPPresenceAccessRule 
extends XMPPAccessRule
implements PresenceAccessRule {
  
  public XMPPPresenceAccessRule(XMPPSession session) {
    super(session);
  }
  
  public int getOperation() {
    return 1;
  }
    
}

/*
 * A principal for one user, adding a mail address; the three-argument constructor leaves it null,
 * and iIMQueue reads it through getMailaddr.
 */
package com.meltatra.im.net;

import java.io.Serializable;

/**
 * iIMUser represents a Instant Messaging User.
 */

public class iIMUser extends iIMPrincipal implements Serializable
{
    static final long serialVersionUID = -3495826248441475542L;
    private String _mailaddr;
    
    public iIMUser (String name, String server, String displayName, String mailaddr)
    {
        super (name, server, displayName);
        _mailaddr = mailaddr;
    }

    public iIMUser (String name, String server, String displayName)
    {
        super (name, server, displayName);
    }
    
    public String getMailaddr ()
    {
        return _mailaddr;
    }
}

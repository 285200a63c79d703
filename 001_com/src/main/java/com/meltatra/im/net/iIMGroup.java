/*
 * A principal for a group that may carry a filter and scope; a non-null filter makes isDynamic
 * true, while the three-argument constructor leaves both null.
 */
package com.meltatra.im.net;

import java.io.Serializable;

public class iIMGroup extends iIMPrincipal implements Serializable
{
    static final long serialVersionUID = -688189397440386931L;
    private String _filter;
    private String _scope;
    
    public iIMGroup (String name, String server, String displayName)
    {
        super (name, server, displayName);
    }
    
    public iIMGroup (String name, String server, String displayName, String filter, String scope)
    {
        super (name, server, displayName);
        
        _filter = filter;
        _scope = scope;
    }
    
    public boolean isDynamic()
    {
        return _filter != null;
    }
    
    public String getFilter ()
    {
        return _filter;
    }
    
    public String getScope ()
    {
        return _scope;
    }
}

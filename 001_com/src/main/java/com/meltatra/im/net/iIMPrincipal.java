package com.meltatra.im.net;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * iIMPrincipal: Represents a user or a group.
 */

public class iIMPrincipal implements Serializable
{
    static final long serialVersionUID = -6091860825597736336L;

    private String uid;           // uid@serverhostname
    private String displayName;   // User definable display name
    private String name;          // name part of uid
    private String server;        // server name part of uid
    private String dn;            // distinguished name of the principal
    private HashMap attributes = null;

    public iIMPrincipal (String name, String server, String displayName)
    {
        this.uid = name + "@" + server;
        this.displayName = displayName;
        this.name = name;
        this.server = server;
    }

    /**
     * Get the universally unique id.
     * @return uid in the formate of name@serverhostname
     */
    public String getUID ()
    {
        return uid;
    }

    /**
     * Get user definable display name
     */
    public String getDisplayName ()
    {
        return displayName;
    }

    public String toString(){
        return displayName;
    }
    /**
     * Get name part of uid
     */
    public String getName ()
    {
        return name;
    }

    /*
     * Get server name part of uid
     */
    public String getServer ()
    {
        return server;
    }

    /*
     * Set name
     */
    public void setName (String name)
    {
        this.name = name;
        this.uid = name + "@" + server;
    }

    public void setDisplayName (String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Does not rebuild uid, so getUID keeps the old server until setName is called.
     */
    public void setServer (String server)
    {
        this.server = server;
    }

    public void setAttribute (String key, Object value)
    {
        if (attributes == null) {
            attributes = new HashMap ();
        }

        attributes.put (key, value);
    }

    /**
     * A HashMap argument is adopted by reference, replacing any existing attributes. Any other Map
     * is merged into a copy.
     */
    public void setAllAttributes (Map m)
    {
        if (m instanceof HashMap) {
            this.attributes = (HashMap) m;
        }
        else {
            if (attributes == null) {
                attributes = new HashMap();
            }

            attributes.putAll (m);
        }
    }

    /**
     * The cast throws ClassCastException if the stored value is a Set.
     */
    public String getAttribute (String key)
    {
        if (attributes == null) {
            return (null);
        }

        return ((String) attributes.get (key)); 
    }

    public Set getAttributes (String key)
    {
        if (attributes == null) {
            return (null);
        }

        return ((Set) attributes.get (key)); 
    }

    public Map getAttributes ()
    {
        return attributes;
    }

    public void setDistinguishedName (String dn)
    {
        this.dn = dn;
    }

    public String getDistinguishedName ()
    {
        return dn;
    }

    /**
     * Equality is by UID only. A non-principal or null argument returns false. hashCode is
     * derived from the UID.
     */
    public boolean equals (Object obj)
    {
        try {
            iIMPrincipal p = (iIMPrincipal) obj;

            return (getUID ().equals (p.getUID ()));
        } catch(Exception ex) {
            return (false);
        }
    }

    public int hashCode ()
    {
        return (uid == null ? 0 : uid.hashCode ());
    }

    public Object getValue (String key)
    {
	if (attributes == null) {
	    return (null);
	}

        return (attributes.get (key));
    }

    // attribute can be represented as a single element or as a Set. If the
    // value is a set, just return the first element
    public String getSingleStringValue (String key)
    {
        String result = null;

	if (attributes == null) {
	    return (null);
	}

	Object obj = attributes.get (key); 

        // Returns an arbitrary element of the set, and null for an empty set.
        if (obj instanceof Set) {
            Set s = (Set) obj;

            if (s != null && !s.isEmpty ()) {
                result = (String) s.iterator ().next ();
            }
        }
        else {
            result = (String) obj;
        }

        return (result);
    }

    public Set getValueSet (String key)
    {
	if (attributes == null) {
	    return (null);
	}

        Set result = null;
        Object obj = attributes.get (key);

        // A single String is wrapped in a new one-element set. A stored Set is returned itself,
        // not copied.
        if (obj instanceof String) {
            result = new HashSet ();
            result.add (obj); 
        }
        else {
            result = (Set) obj;
        }
        
        return (result);
    }
}

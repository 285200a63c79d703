package com.meltatra.im.net;

import com.sun.im.service.util.StringUtility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 *  Denotes the remote address for an IMServerConnection.
 * This address may represent a user, a group, or a room. Same name can 
 * refer to multiple of these (e.g. a user and a room that have the same
 * name). Topics can also have the same name in different Rooms on the same
 * server. To unique identification of a destination is invented by adding
 * the location to the name of the object - e.g. topic@server
 * Comparison of Destinations should be done using UIDs.
 * <p>
 */

public class Destination implements Serializable {
    
    /**
     * Kept fixed so serialized destinations stay readable across builds.
     */
    static final long serialVersionUID = 882997869721079849L;

    
    
    /** Create a new destination from a name and a location
     * @param name  the name of the destination
     * @param location the location of the destination
     */
    
    public Destination(String  name,String location) {
	this._name = name;
	this._location = location;
    }
    
    /** Create a new destination from an eMail address
     * @param mailaddr the email address of the destination
     */
    
    public Destination(String mailaddr) {
	// Splits the address: the domain becomes the location and the local part the name. _mailaddr
	// is not set here, so getMailaddr returns null.
	this._location = StringUtility.getDomainFromAddress(mailaddr,""); 
	this._name = StringUtility.getLocalPartFromAddress(mailaddr);
    }

    /** Create a new destination from a name, a location and an eMail address
     * @param name  the name of the destination
     * @param location the location of the destination
     * @param mailaddr the email address of the destination
     */

    public Destination(String  name,String location,String mailaddr) {
	this._name = name;
	this._location = location;
	this._mailaddr = mailaddr;
    }
    
    /**
     * Return the EMail address cached for this destination .
     * It might be an empty string or null
     *
     * @return the EMail address as a String
     */
    public String getMailaddr() {
	return _mailaddr;
    }

    /**
     * Get the name of this destination, which might not be unique.
     * uniquness of the name is garanteed only within the same location
     *
     * @return the name of the destination as a String
     */
    public  String  getName() {
    	return _name;
    }

    /**
     * Get the location of this destination.
     *
     * @return the location of the store as a String
     */
    public  String  getLocation() {
	return _location;
    }
    /**
     * Get the unique identifier for this destination.
     *
     * @return the UID of the destination as a String
     */
    public  String  getUID() {
	// Unique only as name plus location, e.g. name "lobby" at location "srv" gives "lobby@srv". A
	// null part prints as "null" in the result.
	return  _name + "@" + _location;
    }
    /**
     * Get the Fully qualified name of the destination.
     * This is the same as UID.
     *
     * @return Fully qualified name of the destination 
     */
    public  String  getFQName() {
	// Builds the same string as getUID.
	return _name + "@" + _location;
    }

    /** 
	String representation for this destination.
	*/
    public String toString(){
	return getUID();
    }

    /** 
        Get the access level for this destination.
	*/
    public int  getAccessLevel() {
	return _access;
    }

    /** Get a property from this destination.
     * @param name the name of the property
     * @return a string containing the value of the property
     */
    public  synchronized String getProperty(String name) {
	// Returns null both when no property was ever set and when this name has no value.
	if(_props != null) {
            return (String)_props.get(name);
        }
        else {
            return null;
        }
    }
    
    /** Set a property of this destination.
     * @param name the name of the property
     * @param value the  value of the property
     */
    public  synchronized void setProperty(String name, String value) {
	if(_props == null) {
        	_props = new HashMap();
        }
        _props.put(name, value);
    }
    
    /** Get a Map of the custom properties of this destiantion.
     * @return a Map of all the custom properties
     */
    public  synchronized Map getProperties() {
        // Returns the live map, not a copy. Changes made through it alter this destination and are
        // not covered by this object's lock.
        if (_props == null) {
            _props = new HashMap();
        }
        return _props;
    }
    
   /**
     * Compare this destination with another destination.
     *
     * @param o   the other destination
     * @return
     *     false  if the object cannot be cast into a destination or if the UIDs
     *            are different
     *     true   if the UIDs of both destinations are the same
     */
    public boolean equals(Object o) {
        // Only the UIDs are compared. Mail address, access and properties are ignored. A null or
        // non-Destination argument throws inside the try and yields false.
        try {
           Destination n = (Destination) o;
           return getUID().equals(n.getUID());
       }
       catch(Exception e) {
           return false;
       }
    }

    /**
     * Hash code consistent with equals, based on the UID.
     *
     * @return the hash code of the UID
     */
    public int hashCode() {
        // Uses the UID, so equal destinations hash alike.
        return getUID().hashCode();
    }

    // -------- Data members --------------------

    protected String  _name;
    protected String  _location;
    protected String _mailaddr;

    /**
     * Starts at MANAGE; nothing in this class changes it.
     */
    protected int _access = DestinationAccessControlList.MANAGE;
    protected HashMap _props = null;
}

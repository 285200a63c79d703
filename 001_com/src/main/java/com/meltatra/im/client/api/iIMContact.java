/*
 * Represents a contact-list entry for one user. It keeps a list of fully qualified addresses, the
 * folders that contain it and, when it can be found, the iIMUser behind the first address. Adding
 * an address qualifies it with the server name and resolves the user from the first one. Folder
 * changes are recorded both in this object and in the iIMContactList. Equality, hash code, entry
 * id and the returned address all come from the first address.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.List;

public class iIMContact implements PersonalContact {
  /**
   * Index 0 is the address every reader uses: it serves as address, entry id and equality key.
   */
  ArrayList _addresses;
  iIMSession _session;
  ArrayList _folders;
  iIMUser _user;
  String _displayName;

  /**
   * The display name doubles as the first address, and because _user is still null, addAddress
   * looks the user up from it.
   */
  protected iIMContact(iIMSession s, String displayName) throws CollaborationException {
    _displayName = displayName;
    _session = s;
    _addresses = new ArrayList();
    _folders = new ArrayList();
    addAddress("im", displayName, 0);
  }

  protected iIMContact(iIMSession s, iIMUser user) throws CollaborationException {
    // _user is set before addAddress, so no lookup happens for this form.
    _user = user;
    _session = s;
    _addresses = new ArrayList();
    _folders = new ArrayList();
    addAddress("im", user.getUID(), 0);
  }

  protected void setiIMUser(iIMUser user) throws CollaborationException {
    _user = user;
    // Clearing first puts the new UID at index 0, the slot every other method reads.
    _addresses.clear();
    addAddress("im", user.getUID(), 0);
  }

  // Address Stuff...
  public String getAddress(String addressType) {
    // addressType is ignored
    if (_addresses.size() > 0) {
      return (String) _addresses.get(0);
    }
    return null;
  }

  public List getAddresses(String addressType)  {
    // addressType is ignored
    return _addresses;
  }

  public void removeAddress(String addressType, String address) throws CollaborationException {
    // always removes the first address
    _addresses.remove(0);
  }

  public void addAddress(String addressType, String address, int priority) throws CollaborationException {
    try {
      // StringUtility adds the server name as domain, so lookups and comparisons use the qualified
      // form.
      String fqadr = com.sun.im.service.util.StringUtility.appendDomainToAddress(address, _session.connectionFactory.getServerName());
      _addresses.add(fqadr);
      if (_user == null && _addresses.size()==1) { 
        // resolve the user from the first address only
        _user = _session.connectionFactory.getiIMUserFromUID(getAddress("im"));
      }
    } catch (CollaborationException e) {
      // Rewraps the failure as a new CollaborationException holding only the original's toString
      // text.
      throw new CollaborationException(e.toString());
    }
  }

  public String getEntryId() {
    // Unlike getAddress, this throws IndexOutOfBoundsException when no address is stored.
    return (String) _addresses.get(0);
  }

  public String getDisplayName() {
    // Without a resolved user the stored name is returned; once a user exists its display name
    // wins, even after setDisplayName.
    if (_user == null) {
      return _displayName;
    }
    return _user.getDisplayName();
  }

  public String getType() {
    return "contact";
  }

  /**
   * Both sides are updated: the folder must be an iIMContactList, and this contact is recorded in
   * it through addEntry.
   */
  public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
    _folders.add(folder);
    ((iIMContactList) folder).addEntry(this);
  }

  public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
    ((iIMContactList) folder).removeEntry(this);
    _folders.remove(folder);
  }

  public java.util.Collection getFolders() throws CollaborationException {
    return _folders;
  }

  /**
   * A contact whose user could not be resolved is taken out of all its folders instead of saved.
   * Otherwise saving goes through the first folder only, and a contact in no folder fails.
   */
  public void save() throws CollaborationException {
    if (_user == null) {
      remove();
    } else {
      if (_folders.size() <= 0) {
        throw new CollaborationException("Entry not contained in any folder");
      }

      ((iIMContactList)_folders.get(0)).save();
    }
  }

  public void remove() throws CollaborationException {
    // removeFromFolder shrinks _folders, so walk it backwards
    for (int i = _folders.size() - 1; i >= 0; i--) {
      removeFromFolder((iIMContactList) _folders.get(i));
    }
  }

  public boolean equals(Object o) {
    if (o instanceof iIMContact) {
      iIMContact c = (iIMContact) o;
      // Contacts match on the first address, or when both have no address; this agrees with
      // hashCode, which returns 0 for an empty list.
      if ((!_addresses.isEmpty()  && _addresses.get(0).equals(c.getAddress("im")))) return true;
      if (_addresses.isEmpty()  && c.getAddress("im") == null) return true;
    } 
    return false;
  }

  public int hashCode() {
    String a = getAddress("im");
    return a == null ? 0 : a.hashCode();
  }

  public CollaborationPrincipal getPrincipal() {
	  return null;
  }

  public void setDisplayName(String name) {
	  _displayName = name;
  }

  public int getInboundSubscriptionStatus() {
	  return 0;
  }

  public int getOutboundSubscriptionStatus() {
	  return 0;
  }
}

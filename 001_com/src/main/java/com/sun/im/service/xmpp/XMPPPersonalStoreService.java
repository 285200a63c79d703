/*
 * Adapts the NetBeans collab XMPP personal store service to the com.sun.im.service
 * PersonalStoreService interface. It holds one library service and forwards each call to it.
 * Library results pass through ReflectUtil.getDelegatorObject and are cast to this package's
 * types, with collections and arrays rebuilt element by element and a null result kept as null.
 * Principal arguments go the other way, unwrapped through Delegation.getDelegatedObject, and
 * library CollaborationExceptions are converted the same way and rethrown. Listeners are wrapped
 * in WrapperPersonalStoreServiceListener, and a table maps each caller's listener to its wrapper
 * so the wrapper can be handed back on removal.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.Delegation;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreService;
import com.sun.im.service.PersonalStoreServiceListener;
import com.sun.im.service.util.ReflectUtil;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Also implements Delegation, so other adapters can reach the library object through
 * getDelegatedObject.
 */
public class XMPPPersonalStoreService
implements PersonalStoreService, Delegation {

	/**
	 * The library service that every method forwards to; it is set by a constructor and returned
	 * by getDelegatedObject.
	 */
	private org.netbeans.lib.collab.xmpp.XMPPPersonalStoreService _service;
	/**
	 * Maps each listener given to initialize or addPersonalStoreServiceListener to the wrapper
	 * registered with the library, so removal can pass that same wrapper object back.
	 */
	private Hashtable _listeners = new Hashtable();
	public XMPPPersonalStoreService(org.netbeans.lib.collab.xmpp.XMPPPersonalStoreService service) {
		_service = service;
	}

	/**
	 * Takes the store service from the library session that the given XMPPSession wraps; a
	 * CollaborationException from that lookup is caught here and not rethrown.
	 */
	public XMPPPersonalStoreService(XMPPSession session) {
		try {
			_service = (org.netbeans.lib.collab.xmpp.XMPPPersonalStoreService)
				((org.netbeans.lib.collab.xmpp.XMPPSession)session.getDelegatedObject()).getPersonalStoreService();
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {

		}
	}

	public PersonalStoreEntry getEntry(java.lang.String entryType, java.lang.String entryUID) throws CollaborationException {
		try {
			// The library entry is converted to its PersonalStoreEntry counterpart; a converted
			// result of any other type fails the cast with ClassCastException.
			return (PersonalStoreEntry)ReflectUtil.getDelegatorObject(_service.getEntry(entryType, entryUID));
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			// The library exception is converted the same way, so callers only see
			// com.sun.im.service.CollaborationException; the other methods below rethrow the same
			// way.
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public PersonalStoreEntry getEntry(com.sun.im.service.CollaborationPrincipal principal, java.lang.String entryType, java.lang.String entryUID) throws CollaborationException {
		try {
			// The principal must implement Delegation and wrap a library CollaborationPrincipal;
			// otherwise one of the casts throws ClassCastException before the library is called.
			return (PersonalStoreEntry)ReflectUtil.getDelegatorObject(_service.getEntry((org.netbeans.lib.collab.CollaborationPrincipal)((Delegation)principal).getDelegatedObject(), entryType, entryUID));
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public java.util.Collection getEntries(java.lang.String entryType) throws CollaborationException {
		try {
			java.util.Collection l = _service.getEntries(entryType);
			// A null from the library is passed on as null, not as an empty collection.
			if (l == null) {
				return null;
			}
			// Builds a new ArrayList in the library's iteration order, with one converted element
			// per source element; the library's own collection is never returned.
			java.util.Collection newList = new ArrayList();
			java.util.Iterator itr = l.iterator();
			while(itr.hasNext()) {
				newList.add(ReflectUtil.getDelegatorObject(itr.next()));
			}

			return newList;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			// Only this method prints the stack trace before rethrowing the converted exception.
			e.printStackTrace();
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public java.util.Collection getFolders(java.lang.String entryType) throws CollaborationException {
		try {
			java.util.Collection l = _service.getFolders(entryType);
			if (l == null) {
				return null;
			}
			java.util.Collection newList = new ArrayList();
			java.util.Iterator itr = l.iterator();
			while(itr.hasNext()) {
				newList.add(ReflectUtil.getDelegatorObject(itr.next()));
			}

			return newList;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public java.util.Collection getFolders(com.sun.im.service.CollaborationPrincipal principal, java.lang.String entryType) throws CollaborationException {
		try {
			// The principal is unwrapped as in the principal form of getEntry, so the folder
			// lookup runs for that principal instead of the session's own user.
			java.util.Collection l = _service.getFolders((org.netbeans.lib.collab.CollaborationPrincipal)((Delegation)principal).getDelegatedObject(), entryType);
			if (l == null) {
				return null;
			}
			java.util.Collection newList = new ArrayList();
			java.util.Iterator itr = l.iterator();
			while(itr.hasNext()) {
				newList.add(ReflectUtil.getDelegatorObject(itr.next()));
			}

			return newList;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public PersonalStoreEntry createEntry(java.lang.String entryType, java.lang.String displayName) throws CollaborationException {
		try {
			return (PersonalStoreEntry)ReflectUtil.getDelegatorObject(_service.createEntry(entryType, displayName));
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public PersonalStoreEntry createEntry(com.sun.im.service.CollaborationPrincipal principal, java.lang.String entryType, java.lang.String displayName) throws CollaborationException {
		try {
			return (PersonalStoreEntry)ReflectUtil.getDelegatorObject(_service.createEntry((org.netbeans.lib.collab.CollaborationPrincipal)((Delegation)principal).getDelegatedObject(), entryType, displayName));
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public com.sun.im.service.CollaborationPrincipal[] searchPrincipals(int searchType, java.lang.String searchName) throws CollaborationException {
		try {
			// The array is converted index by index into a new array of the same length, so
			// positions match the library result.
			org.netbeans.lib.collab.CollaborationPrincipal[] cp = _service.searchPrincipals(searchType, searchName);
			if (cp == null) {
				return null;
			}

			CollaborationPrincipal[] p = new CollaborationPrincipal[cp.length];
			for (int i=0; i < cp.length; i++) {
				p[i] = (CollaborationPrincipal)ReflectUtil.getDelegatorObject(cp[i]);
			}

			return p;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public com.sun.im.service.CollaborationPrincipal[] searchPrincipals(int searchType, java.lang.String searchName, int size) throws CollaborationException {
		try {
			// The size argument is passed to the library unchanged; this wrapper does not trim or
			// check the result length.
			org.netbeans.lib.collab.CollaborationPrincipal[] cp = _service.searchPrincipals(searchType, searchName, size);
			if (cp == null) {
				return null;
			}

			CollaborationPrincipal[] p = new CollaborationPrincipal[cp.length];
			for (int i=0; i < cp.length; i++) {
				p[i] = (CollaborationPrincipal)ReflectUtil.getDelegatorObject(cp[i]);
			}

			return p;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public com.sun.im.service.PersonalStoreEntry[] search(int searchType, java.lang.String searchFilter, java.lang.String entryType) throws CollaborationException {
		try {
			org.netbeans.lib.collab.PersonalStoreEntry[] cp = _service.search(searchType, searchFilter, entryType);
			if (cp == null) {
				return null;
			}

			PersonalStoreEntry[] p = new PersonalStoreEntry[cp.length];
			for (int i=0; i < cp.length; i++) {
				p[i] = (PersonalStoreEntry)ReflectUtil.getDelegatorObject(cp[i]);
			}

			return p;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public com.sun.im.service.PersonalStoreEntry[] search(int searchType, java.lang.String searchFilter, java.lang.String entryType, int size) throws CollaborationException {
		try {
			org.netbeans.lib.collab.PersonalStoreEntry[] cp = _service.search(searchType, searchFilter, entryType, size);
			if (cp == null) {
				return null;
			}

			PersonalStoreEntry[] p = new PersonalStoreEntry[cp.length];
			for (int i=0; i < cp.length; i++) {
				p[i] = (PersonalStoreEntry)ReflectUtil.getDelegatorObject(cp[i]);
			}

			return p;
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public PersonalProfile getProfile() throws CollaborationException {
		try {
			return (PersonalProfile)ReflectUtil.getDelegatorObject(_service.getProfile());
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public PersonalProfile getProfile(com.sun.im.service.CollaborationPrincipal principal) throws CollaborationException {
		try {
			return (PersonalProfile)ReflectUtil.getDelegatorObject(_service.getProfile((org.netbeans.lib.collab.CollaborationPrincipal)((Delegation)principal).getDelegatedObject()));
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public void save() throws CollaborationException {
		try {
			// Nothing is returned; only a library failure is translated.
			_service.save();
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public void initialize(PersonalStoreServiceListener l) throws CollaborationException {
		try {
			// With a listener, the wrapper is recorded only after the library initialize returns.
			// A failing initialize therefore leaves the table unchanged, and a later add of the
			// same listener after a successful initialize finds it and does nothing.
			if (l != null) {
				org.netbeans.lib.collab.PersonalStoreServiceListener xmppListener = new
					WrapperPersonalStoreServiceListener(l);
				_service.initialize(xmppListener);
				_listeners.put(l, xmppListener);
			}
			else {
				// With null, the library is initialized without a listener and nothing is recorded
				// in the table.
				_service.initialize(null);
			}
		}
		catch (org.netbeans.lib.collab.CollaborationException e) {
			throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
		}
	}

	public void addPersonalStoreServiceListener(PersonalStoreServiceListener l) {
		// A listener already in the table, whether it came from initialize or from an earlier add,
		// is not wrapped or registered a second time.
		if (!_listeners.containsKey(l) && l != null) {
			org.netbeans.lib.collab.PersonalStoreServiceListener xmppListener = new
				WrapperPersonalStoreServiceListener(l);
			_service.addPersonalStoreServiceListener(xmppListener);
			_listeners.put(l, xmppListener);
		}
	}

	public void removePersonalStoreServiceListener(PersonalStoreServiceListener l) {
		// Removes the table entry and gives the library the stored wrapper rather than the
		// caller's listener, because the library only knows the wrapper.
		org.netbeans.lib.collab.PersonalStoreServiceListener xmppListener = (org.netbeans.lib.collab.PersonalStoreServiceListener)_listeners.remove(l);
		_service.removePersonalStoreServiceListener(xmppListener);
	}

	public Object getDelegatedObject() {
		return _service;
	}

}

/*
 * Holds one destination's access rules: an ordered list of user or group principals, each with an
 * access level, plus a default level for everyone else. Levels are bit masks compared as plain
 * integers by callers. A user's effective level comes from the first matching entry, whether an
 * exact match or a group the user belongs to, so entry order matters.
 */
package com.meltatra.im.server;

import com.sun.im.provider.Realm;
import com.sun.im.service.CollaborationPrincipal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

class DestinationAccessControlList implements Serializable {

		/**
		 * The values overlap: LISTEN equals READ (2), SPEAK and VIEW equal WRITE (6), and FULL
		 * equals MANAGE (14), so each larger level includes the bits of the smaller ones.
		 */
		public final static int NONE = 0x1;
		public final static int READ = 0x2;
        public final static int LISTEN = 0x2;
		public final static int WRITE = 0x6;
		public final static int SPEAK = 0x6;
        public final static int VIEW = (READ | WRITE);
		public final static int MANAGE = (READ | WRITE | 0x8);
        public final static int FULL = MANAGE;

        /**
         * Entries in insertion order; the first match wins in getAccess(p, r).
         */
        private Vector v = new Vector();
        /**
         * Starts at NONE, so an acl without a default line grants only what its entries grant.
         */
        private int defaultAccess = NONE;

        public DestinationAccessControlList() {
        }

        class Entry implements Serializable {
			CollaborationPrincipal p;
            int access;

            Entry(CollaborationPrincipal p, int access) {
                this.p = p;
                this.access = access;
            }
        }

        /**
         * Enumerates principals over a shallow copy of the list, so adds and removes during
         * iteration do not affect it.
         */
        class EntryEnum implements Enumeration {
            Enumeration e;

            public EntryEnum() {
                Vector tmp = (Vector) v.clone();
                e = tmp.elements();
            }

            public boolean hasMoreElements() {
                return e.hasMoreElements();
            }

            public Object nextElement() {
                Entry entry = (Entry) e.nextElement();
                return entry.p;
            }
        }

        public void setDefault(int access) {
            defaultAccess = access;
        }

        public int getDefault() {
            return defaultAccess;
        }

        public Enumeration entries() {
            return new EntryEnum();
        }

        /**
         * Matches on UID only between two LocalUsers or two NMSGroups; a user and a group with the
         * same UID never match.
         */
        private Entry findEntry(CollaborationPrincipal p) {
			for (Enumeration e = v.elements(); e.hasMoreElements();) {
            Entry entry = (Entry) e.nextElement();
            CollaborationPrincipal t = entry.p;
            if ((p instanceof LocalUser) && (t instanceof LocalUser) &&
            p.getUID().equals(t.getUID()))
            return entry;
            else
            if ((p instanceof NMSGroup) && (t instanceof NMSGroup) &&
            p.getUID().equals(t.getUID()))
            return entry;
            }
			return null;
        }

		private Collection getGroups() {
			ArrayList list = new ArrayList();
            CollaborationPrincipal t = null;
			for (Enumeration e = v.elements(); e.hasMoreElements();) {
				Entry entry = (Entry) e.nextElement();
				t = entry.p;
				if (t instanceof NMSGroup) {
					list.add(t);
				}
			}

			return list;
		}

		/**
		 * An existing entry for the same principal is kept unchanged, so the first access level
		 * given wins and a second add cannot change it.
		 */
		public void add(CollaborationPrincipal p, int access) {
            Entry e = findEntry(p);
            if (e == null)
	            v.addElement(new Entry(p, access));
        }

        /**
         * Only the entry found by findEntry is removed; since add blocks duplicates, at most one
         * exists.
         */
        public void remove(CollaborationPrincipal p) {
            Entry e = findEntry(p);
            if (e != null)
            v.removeElement(e);
        }
        
        public void removeAll() {
            v.removeAllElements();
        }
	
		// check permission without iterating through groups
		public int getAccess(CollaborationPrincipal p) {
            Entry e = findEntry(p);
			if (e == null ) return defaultAccess;
            return e.access;
        }
		
		// For given user return the access of the first acl entry that
		// matches the user exactly or a group the user is a member of,
		// else return the default
        public int getAccess(CollaborationPrincipal p, Realm r) {
			
			for (Enumeration e = v.elements(); e.hasMoreElements();) {
                Entry entry = (Entry) e.nextElement();
                CollaborationPrincipal t = entry.p;
                if ((p instanceof LocalUser) && (t instanceof LocalUser) &&
                p.getUID().equals(t.getUID()))
                    return entry.access;
                if ((p instanceof NMSGroup) && (t instanceof NMSGroup) &&
                p.getUID().equals(t.getUID()))
                    return entry.access;
                try {
					if ((p instanceof LocalUser) && (t instanceof NMSGroup) &&
						r.isMemberOfGroup(p, (NMSGroup) t))
						return entry.access;
				}catch (Exception x) {}
            }

            return defaultAccess;
        }

}

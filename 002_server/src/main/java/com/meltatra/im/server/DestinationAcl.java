/*
 * Stores per-destination access rules as text files named after the destination under the database
 * directory's "acls" folder, and checks users against them. Each file line is "type:...":
 * "u:uid:level" for a user, "g:uid:level" for a group, "d:level" for the default and "v:version"
 * for the format. load parses a file into a DestinationAccessControlList, and check, getAccess,
 * get and getAccessControlList build on it. set writes a whole file through a temp file,
 * createDestinationAcls writes the initial owner-only file, and deleteDestinationAcls removes it.
 */
package com.meltatra.im.server;

import com.sun.im.provider.AccessControlList;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.service.CollaborationPrincipal;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.netbeans.lib.collab.util.PlatformUtil;
import org.netbeans.lib.collab.util.StringUtility;

class DestinationAcl {
        static final String TOPICNAME = "topic";
        static final String ROOMNAME = "room";
        static final String EXT = ".acl";
        static final String SUBDIR = "acls";

        /**
         * For a destination on this server, the file is named after its node, as in "lobby.acl".
         * For another domain, the full bare JID is used instead.
         */
        private static String getFilename(JID dest) {
			String destName;
			if(dest.getDomain().equalsIgnoreCase(NMS.getName()))
				destName = dest.getNode();
			else
				destName = dest.toBareJID().toString();
			
			return destName+EXT;
        }

        // return true if user is authorized
        public static boolean check(JID dest, LocalUser u, int access) {

            // Admins pass without any file being read, so they are allowed even on destinations
            // that have no acl file.
            if (IMPolicyManager.isAdmin(u))
                return true;

			// Destinations on a domain with an open remote session are not checked here at all.
			if(NMS.getRemoteSession(dest.getDomain()) != null) return true;

			DestinationAccessControlList acl = load(u, dest);
			if (acl != null) {
				Realm r = RealmManager.getRealm();
				int actual = acl.getAccess(u, r);
                // Levels are compared as numbers, so asking for WRITE (6) passes with VIEW (6),
                // while FULL (14) needs an actual level of 14.
                return access <= actual;
            } else {
            	Log.info("[DestinationACL] Access Denied: "+u+" to "+dest.toString());
                return false;
            }
        }

        public static int getAccess(JID dest, LocalUser u) {

            if (IMPolicyManager.isAdmin(u))
                return DestinationAccessControlList.FULL;

			DestinationAccessControlList acl = load(u, dest);

            if (acl != null) {
                Realm r = RealmManager.getRealm();
                return acl.getAccess(u, r);
            } else {
                // A missing or unreadable file yields NONE, not the default of some other acl.
                return DestinationAccessControlList.NONE;
            }
        }

        public static DestinationAccessControlList get(JID dest, LocalUser u) throws AclException {
			
			DestinationAccessControlList acl = load(u, dest);
			Realm r = RealmManager.getRealm();
			// Requires an exact FULL level from the file. This method does not check for admins,
			// so an admin without a FULL entry is refused.
			if (acl != null && acl.getAccess(u, r) == DestinationAccessControlList.FULL) {
				return acl;
            }else {
                throw new AclException("[DestinationAcl] Access denied: "+u+" to "+dest);
            }
        }
        
        /**
         * Never fails on a missing file; it returns an empty AccessControlListImpl instead. A null
         * principal makes load resolve users in this server's domain.
         */
        public static AccessControlList getAccessControlList(JID dest) throws AclException {
            DestinationAccessControlList dacl = load(null, dest);
            if (dacl != null) {
                return new AccessControlListImpl(dacl);
            } else {
                return new AccessControlListImpl();
            }
        }

        //return the acl for the topic name, passed in
        private static DestinationAccessControlList load(CollaborationPrincipal p, JID dest) {

			String filename = getFilename(dest);

            BufferedReader reader = null;
            try {
                DestinationAccessControlList ret = new DestinationAccessControlList();
                File dir = new File(NMS.getDBDir(), SUBDIR);
                File f = new File(dir, filename);

                reader = new BufferedReader(new FileReader(f));
                String line;
                // Stays false until a "v:3.0.1" line is read. Lines that come before it, or all
                // lines in files without it, have level READ (2) raised to VIEW (6).
                boolean migrated = false;

                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.equals("")) continue; // skip empty lines

                    StringTokenizer st = new StringTokenizer(line, ":");
                    String type = st.nextToken();
                    type = type.trim();
		            if (type.equals("u")) {
		                String uid = st.nextToken();
			            uid = uid.trim();
		                String sAccess = st.nextToken();
		                sAccess = sAccess.trim();
		                int lineAccess = Integer.parseInt(sAccess);
	                    // old read implied view
	                    if (!migrated && lineAccess == DestinationAccessControlList.READ) {
	                        lineAccess = DestinationAccessControlList.VIEW;
                        }
			
			
				// A bare uid such as "bob" becomes "bob@" plus the server name; the domain is then
				// compared with the principal's domain, or with the server name when there is
				// none.
				uid = StringUtility.appendDomainToAddress(uid, NMS.getName());
				String server = StringUtility.getDomainFromAddress(uid, NMS.getName());
				if (server.equalsIgnoreCase(p != null ? p.getDomainName() : NMS.getName())) {
					try {
						// Users the realm cannot find, or lookups that throw, are skipped, so the
						// acl silently loses those entries.
						LocalUser nmsUser = (p != null) ? RealmManager.getUser(p, uid) : RealmManager.getUser(uid);
						if (nmsUser != null)
							ret.add(nmsUser, lineAccess);
					} catch (RealmException re) {
						Log.warning("[DestinationACL] error locating acl: " + re);

					}
				}else {
					String[] remoteuids = new String[1];
					remoteuids[0] = uid;
				}

                    } else if (type.equals("g")) {
                        String uid = st.nextToken();
                        uid = uid.trim();
                        String sAccess = st.nextToken();
                        sAccess = sAccess.trim();
                        int lineAccess = Integer.parseInt(sAccess);
						 // old read implied view
                        if (!migrated && lineAccess == DestinationAccessControlList.READ) {
                            lineAccess = DestinationAccessControlList.VIEW;
                        }

                        // The group name is the local part of the stored uid; the domain falls
                        // back to the server name when the uid has none.
                        String group = StringUtility.getLocalPartFromAddress(uid);
                        String server = StringUtility.getDomainFromAddress(uid, NMS.getName());
                        NMSGroup nmsg = null;
                        try {
                            nmsg = RealmManager.getGroup(p, group);
                        } catch (RealmException e) {
                            Log.warning("Invalid group " + uid + " in acl : " +
                              f.getName());
                            // ignore
                        }
                        if (nmsg != null) {
		                    ret.add(nmsg, lineAccess);
                        } else {
                            // A group the realm does not know is still kept, as a stand-alone
                            // NMSGroup built from the stored name and domain, so its entry
                            // survives a save.
                            ret.add(new NMSGroup(group, server, group), lineAccess);
                        }
                    } else if (type.equals("d")) {
                        String sAccess = st.nextToken();
                        sAccess = sAccess.trim();
                        int lineAccess = Integer.parseInt(sAccess);
                        // old read implied view
                        if (!migrated && lineAccess == DestinationAccessControlList.READ) {
                            lineAccess = DestinationAccessControlList.VIEW;
                        }
                        ret.setDefault(lineAccess);
                    } else if (type.equals("v")) {
                        // Any version other than "3.0.1" leaves migration on.
                        String sVersion = st.nextToken();
                        // files written in the 3.0.1 format need no read-to-view migration
                        if (sVersion.equals("3.0.1")) {
                            migrated = true;
                        }
                    }
                }

                return ret;
            } catch (Exception e) {
                Log.error("[DestinationAcl] ACL missing: " + e);
                return null;
            }  finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (Exception e){
                    // ignore
                }
            }
        }

        // set the destination's acl
        public static void set(JID dest, DestinationAccessControlList acl, LocalUser u)
                                           throws AclException, IOException {
            // The same rules as check apply: admins and remote-session domains pass, and everyone
            // else needs FULL in the current file.
            if (!DestinationAcl.check(dest, u, DestinationAccessControlList.FULL))
				throw new AclException("[DestinationACL] Access Denied: "+u+" to "+dest.toString());

            String filename = getFilename(dest);
            PrintWriter writer = null;
            try {
                File f = new File(NMS.getDBDir(), SUBDIR);
                f = new File(f, filename);
                // Writing to a temp file and then renaming it means readers see either the old
                // file or the complete new one.
                File tmpfile = PlatformUtil.getTempFile(f);
                writer = new PrintWriter(new BufferedWriter(new FileWriter(tmpfile)));
                // The version line is written first, so every entry after it loads without the
                // READ-to-VIEW upgrade.
                writer.println("v:3.0.1");
                for (Enumeration e = acl.entries(); e.hasMoreElements(); ) {
                    CollaborationPrincipal p = (CollaborationPrincipal) e.nextElement();
                    // Each entry's own level is written; group membership plays no part in what is
                    // saved.
                    int access = acl.getAccess(p);
                    String uid;
                    // Principals of this server are saved by name and others by full UID, matching
                    // how load appends the server name to bare uids.
                    if(NMS.getName().equalsIgnoreCase(p.getDomainName()))
	                    uid = p.getName();
                    else uid = p.getUID();
                    if (p instanceof LocalUser) {
                        writer.println("u:" + uid + ":" + access);
                    } else if (p instanceof NMSGroup) {
                        writer.println("g:" + uid + ":" + access);
                    }
                }
                writer.println("d:" + acl.getDefault());
                writer.close();
                writer = null;
                // A failed rename is only logged and the caller is not told; the old file stays in
                // place.
                if (!PlatformUtil.renameTempFile(tmpfile, f)) {
                	Log.error("Renaming the file from " + tmpfile.getAbsolutePath() + " to " + f.getAbsolutePath() + " failed");
                }
            } catch (IOException e) {
                Log.error("[DestinationACL] error writing acl: " + e);
                if (writer != null)
                    writer.close();
                throw e;
            }
        }

        /**
         * Overwrites any existing file with a single FULL (14) entry for the creator. With no
         * version or default line, the default loads as NONE, and 14 is not affected by migration.
         */
        public static void createDestinationAcls(JID dest, LocalUser u) {
            String uid;
            if(NMS.getName().equalsIgnoreCase(u.getDomainName())) uid = u.getName();
            else uid = u.getUID();
            FileWriter fw = null;
            File f = new File(NMS.getDBDir(), SUBDIR);
			try {
				f = new File(f, getFilename(dest));
				fw = new FileWriter(f);
				fw.write("u:"+uid+":"+DestinationAccessControlList.FULL);
				fw.close();
			} catch (Exception e) {
				Log.error("[DestinationACL] error creating acl for "+dest.getNode());
			} finally {
    			try {
	    			if (fw != null)
		    			fw.close();
			    }catch (Exception e) {
				    //ignore
			    }
			}
        }

        public static void deleteDestinationAcls(JID dest) {
            File sub = new File(NMS.getDBDir(), SUBDIR);
			String filename = getFilename(dest);
            File f = new File(sub, filename);

            // The error is also logged when the file was already missing.
            if (!f.delete()) {
                Log.error("[DestinationACL] error deleting acl: " + f.toString());
            }
        }

}

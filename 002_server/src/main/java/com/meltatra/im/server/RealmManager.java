package com.meltatra.im.server;

import com.meltatra.im.server.util.LazyDate;
import com.sun.im.provider.ConferenceStore;
import com.sun.im.provider.MultiDomainRealm;
import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.Realm;
import com.sun.im.provider.RealmException;
import com.sun.im.provider.RealmSearchResults;
import com.sun.im.provider.SASLServerProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationGroup;
import com.sun.im.service.CollaborationPrincipal;

import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.util.ByteCodec;
import org.jabberstudio.jso.util.DigestHash;
import org.netbeans.lib.collab.SASLProviderException;
import org.netbeans.lib.collab.util.StringUtility;

/**
 * Static front over the loaded Realm providers. It also caches users by lowercased uid and groups
 * by local part.
 */
public abstract class RealmManager
{
	public static final String SINGLE_SIGNON_TOKEN = "SINGLE_SIGNON_TOKEN";
	public static final String POLICYPREFIX = "iim.policy.";
	public static final String POLICYMODULES = "modules";
	public static final String POLICYPROVIDER = "provider";
	public static final String LDAPMODULE = "iim_ldap";
	public static final String TEXTMODULE = "iim_text";
	public static final String IDMODULE = "identity";
	public static final String DEFAULTPOLICYMODULE = LDAPMODULE;
	public static final String LDAPPROVIDER = "com.meltatra.im.server.LDAPRealm";
	public static final String TEXTPROVIDER = "com.meltatra.im.server.PasswordFileRealm";
	public static final String IDPROVIDER = "com.meltatra.im.server.IdentityRealm";
	public static final String CACHE_VALIDITY = "iim.policy.cachevalidity";

	/**
	 * Constructor.
	 */
	public RealmManager() throws RealmException
	{
	}

	/**
	 * Only the group cache is cleared. Cached users expire through _cacheValidity instead.
	 */
	public static void resync()
	{
		_groupTable.clear();
	}

	/**
	 * If p is already a LocalUser and nothing is cached, it is returned as is. Otherwise the
	 * cached object is updated in place, so references held elsewhere see the new data. Any other
	 * principal with nothing cached is wrapped in a new LocalUser, which is not cached here.
	 */
	private static LocalUser _getUser(CollaborationPrincipal p,
	                                  LocalUser existing)
	{
		if (p == null)
		{
			return null;
		}

		LocalUser u = null;

		if (p instanceof LocalUser)
		{
			if (existing == null)
			{
				return (LocalUser)p;
			}
			else
			{
				u = existing;
			}
		}
		else
		{
			u = (existing != null) ? existing :
			    new LocalUser(p.getUID(),
			                  p.getDomainName(),
			                  p.getDisplayName());
		}

		u.updateUser(p);

		return u;
	}

	/**
	 * Properties are copied one by one, and a null enumeration leaves the new group without
	 * properties.
	 */
	private static NMSGroup _getGroup(CollaborationPrincipal p)
	{
		if (p instanceof NMSGroup)
		{
			return (NMSGroup)p;
		}

		NMSGroup u = new NMSGroup(p.getUID(),
		                          p.getDomainName(),
		                          p.getDisplayName());

		// copy properties over
		Enumeration e = p.propertyNames();
		if (e != null)
		{
			while (e.hasMoreElements())
			{
				String key = (String)e.nextElement();
				u.setProperty(key, p.getProperty(key));
			}
		}

		return u;
	}

	/**
	 * Groups become NMSGroup and everything else LocalUser, and none of them is cached. A null
	 * result array gives a reply with null principals.
	 */
	private static SearchReply getSearchReply(RealmSearchResults res)
	{
		if (res instanceof SearchReply)
		{
			return (SearchReply)res;
		}
		CollaborationPrincipal[] cp = res.get();
		IMPrincipal[] p = null;

		if (cp != null)
		{
			p = new IMPrincipal[cp.length];

			for (int i = 0; i < cp.length; i++)
			{
				if (cp[i] instanceof CollaborationGroup)
				{
					p[i] = _getGroup(cp[i]);
				}
				else
				{
					p[i] = _getUser(cp[i], null);
				}
			}
		}
		return new SearchReply(res.getSearchStatus(),p);
	}

	public static LocalUser auth(String  uid, String pass, String domain) throws RealmException
	{
		CollaborationPrincipal p = onlyAuth(uid, pass, domain);
		return registerPrincipal(p);
	}
	/**
	 * Returns null when the realm authenticates a principal whose domain differs,
	 * case-insensitively, from the requested one. A null requested domain or a null principal
	 * domain skips this check.
	 */
	public static CollaborationPrincipal onlyAuth(String  uid, String pass, String domain) throws RealmException
	{
		Realm r = getRealm();
		CollaborationPrincipal p = null;

		if (r instanceof MultiDomainRealm)
		{
			p = ((MultiDomainRealm)r).authenticate(uid,pass,domain);
		}
		else
		{
			p = r.authenticate(uid, pass);
		}

		// if there is a given domain, and it does not match, do not actually authenticate this user
		// (return null).
		if( (null == p ) ||
		    (null == domain) ||
		    (null == p.getDomainName()) ||
		    domain.equalsIgnoreCase(p.getDomainName())
			) {
			return p;
		}
		return null;
	}

	/**
	 * Each login resets SINGLE_SIGNON_TOKEN to an empty set. A user already in the cache is
	 * updated and reused, so every session of the same uid shares one LocalUser.
	 */
	public static LocalUser registerPrincipal(CollaborationPrincipal p)  throws RealmException
	{
		LocalUser u = null;
		if (p != null)
		{
			p.setAttributeValues(SINGLE_SIGNON_TOKEN, new HashSet(1));
			LocalUser alreadyCached = getUserFromCache(p.getUID());
			u = _getUser(p, alreadyCached);

			if (alreadyCached == null)
			{
				addUserToCache(u.getUID(), u);
			}
		}

		return u;
	}

	static ByteCodec.HexCodec hex = new ByteCodec.HexCodec();

	/**
	 * Accepts only when digest equals the lowercase hex of the SHA-1 of seed followed by the
	 * stored password. With seed "abc" and password "pw", the string hashed is "abcpw". The
	 * comparison is case-sensitive, so uppercase hex from a client fails. The domain check mirrors
	 * onlyAuth.
	 */
	public static LocalUser digestAuth(String uid, String domain,
	                                   String digest, String seed) throws RealmException
	{
		String fqid = StringUtility.appendDomainToAddress(uid,domain);
		LocalUser u = getUser(fqid);
		// same issue as in auth. If the provided domain is different from the user domain, return null
		if( (null == u ) ||
		    (null == domain) ||
		    (null == u.getDomainName()) ||
		    domain.equalsIgnoreCase(u.getDomainName())
			) { // ok 
		}
		else  {
			return null;
		}
		
		if (u != null)
		{
			String password = getRealm().getUserPassword(u);
			// do the client side hashing
			String verify = DigestHash.SHA1.hash(seed+password).toLowerCase();

  			if (Log.dbgon())
  				Log.debug("[RealmManager] computing digest: uid="+uid+" seed="+seed+"   ==> "+verify);

			if (digest.equals(verify))
			{
				return u;
			}
  			else if (Log.dbgon())
  				Log.debug("[RealmManager] digest mismatch: "+digest+" / "+verify);
		}


		return null;
	}

	/**
	 * Get and refresh to latest information the user object from the database.
	 * @exception RealmException If the realm lookup fails.
	 */
	public static LocalUser getUser(CollaborationPrincipal principal,
	                                String uid)
		throws RealmException
	{
		return getUser(principal, uid, false);
	}

	public static LocalUser refreshUser(CollaborationPrincipal principal,
	                                    String uid)
		throws RealmException
	{
		return getUser(principal, uid, true);
	}

	private static LocalUser getUser(CollaborationPrincipal principal,
	                                 String uid, boolean refresh)
		throws RealmException
	{
		uid = StringUtility.appendDomainToAddress(uid,
		                                          principal.getDomainName());
		LocalUser u = getUserFromCache(uid);

		boolean alreadyCached = false;

		long now = LazyDate.getTime();

		if (u != null)
		{
			alreadyCached = true;
			// refresh the cached user if it is out of date
			refresh |= ((now - u.cacheTime) > _cacheValidity);
		}

		if (refresh || (u == null))
		{
			// load user info from the realm
			CollaborationPrincipal p = getRealm().getPrincipal(principal, uid);
			// Passing the cached u lets _getUser update that same instance rather than replace it,
			// so no re-insert is needed when alreadyCached is true.
			u = _getUser(p, u);
			if (u != null)
			{
				if (!alreadyCached)
				{
					addUserToCache(u.getUID(), u);
				}

				u.cacheTime = now;
			}
		}

		return u;
	}

	/**
	 * Get and refresh to latest information the user object from the database.
	 * The JID's node should be in the URL-Encoded form
	 * @exception RealmException If the realm lookup fails.
	 * @see com.meltatra.im.server.RealmManager#getUser(String)
	 */
	public static LocalUser getUser(final JID jid)
		throws RealmException
	{
		return getUser(jid, false);
	}

	/**
	 * Get user object from the database.
	 * The JID's node should be in the URL-Encoded form
	 * @exception RealmException If the realm lookup fails.
	 * @see com.meltatra.im.server.RealmManager#getUser(String)
	 */
	public static LocalUser getUser(CollaborationPrincipal p,
	                                final JID jid)
		throws RealmException
	{
		return getUser(p,jid,false);
	}

	/**
	 * Get and refresh to latest information the user object from the database.
	 * @param jid The JID's node should be in the URL-Encoded form
	 * @param refresh The TRUE value would set the Realm to refresh its data.
	 * @exception RealmException If the realm lookup fails.
	 * @see com.meltatra.im.server.RealmManager#getUser(String)
	 */
	public static LocalUser getUser(final JID jid, boolean refresh)
		throws RealmException
	{
		// the JID node is URL-encoded; decode it to build the uid
		try
		{
			// The node is URL-decoded, so "a%40b" becomes "a@b" before the domain is appended. Any
			// exception, including a RealmException from the lookup, is logged and turned into
			// null.
			final String uid = URLDecoder.decode(jid.getNode(), "UTF-8") + "@" + jid.getDomain();
			return getUser(uid, refresh);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		return null;
	}
	
	public static LocalUser getUser(CollaborationPrincipal p,final JID jid,
		boolean refresh)
	throws RealmException
	{
		// the JID node is URL-encoded; decode it to build the uid
		try
		{
			final String uid = URLDecoder.decode(jid.getNode(), "UTF-8") + "@" + jid.getDomain();
			return getUser(p,uid, refresh);
		}
		catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Get and refresh to latest information the user object from the database.
	 * @exception RealmException If the realm lookup fails.
	 */
	public static LocalUser getUser(String uid) throws RealmException
	{
		// The server name is the domain when uid carries none.
		String domain = StringUtility.getDomainFromAddress(uid, NMS.getName());
		return getUser( uid, domain, false);
	}


	public static LocalUser getUser(String uid, boolean refresh) throws RealmException{
		String domain = StringUtility.getDomainFromAddress(uid, NMS.getName());
		return getUser(uid, domain, refresh);
	}
	
	public static LocalUser getUser(String uid, String domain) throws RealmException
	{
		return getUser(uid, domain, false);
	}


	public static LocalUser getUser(String uid, String domain,
	                                boolean refresh) throws RealmException
	{
		boolean alreadyCached = false;

		// The uid is qualified with the domain and stripped of any resource before it is used as
		// the cache key.
		uid = StringUtility.appendDomainToAddress(uid,domain);
		uid = StringUtility.removeResource(uid);
		LocalUser u = getUserFromCache(uid);

		long now = LazyDate.getTime();

		if (u != null)
		{
			alreadyCached = true;
			// refresh the cached user if it is out of date
			refresh |= ((now - u.cacheTime) > _cacheValidity);
		}

		if (refresh || (u == null))
		{
			// load user info from the realm
			if (Log.dbgon()) 
				Log.debug("[RealmManager] refreshing user cache: "+uid+" for domain : " + domain);

			// A domain with no search base yields null and leaves the cache untouched.
			String sb = getSearchBase(domain);
			if (sb != null)
			{
				CollaborationPrincipal p = getRealm().getPrincipal(sb, uid);
				u = _getUser(p, u);
				if (u != null)
				{
					if (!alreadyCached)
					{
						addUserToCache(u.getUID(), u);
					}
					u.cacheTime = now;
				}
				else
				{
					// the user does not exists... make sure it's not in the cache either.
					removeUserFromCache(uid);
				}
			}
			else
			{
				// no search base for this domain
				u = null;
			}
		}

		return u;
	}

	public static NMSGroup getGroup(CollaborationPrincipal principal, String uid)
		throws RealmException
	{
		return getGroup(principal, uid, false);
	}

	public static NMSGroup getGroup(CollaborationPrincipal principal, String uid, boolean refresh)
		throws RealmException
	{
		StringUtility.getDomainFromAddress(uid, principal.getDomainName());
		uid = StringUtility.getLocalPartFromAddress(uid);
		NMSGroup group = null;

		if (!refresh)
		{
			group = getGroupFromCache(uid);
		}

		if (refresh || (group == null))
		{
			CollaborationGroup g = getRealm().getGroup(principal, uid);
			if (g != null)
			{
				group = _getGroup(g);
				// The group is cached before its members are resolved, and refresh bypasses the
				// cache lookup but still overwrites the entry.
				addGroupToCache(uid, group);

				CollaborationPrincipal[] p = null;
				// Dynamic groups get their members from a realm search on the group's filter and
				// scope. Static groups are expanded by the realm.
				if (group.isDynamic())
				{
					//search it
					if (Log.dbgon())
					{
						Log.debug("[RealmManager] searching members for "+group.getUID());
					}

					RealmSearchResults reply = getRealm().search(group.getFilter(),group.getScope());
					p = reply.get();
				}
				else
				{
					//expand it
					p = getRealm().expandGroup(principal, g);
				}

				IMPrincipal[] iimp = null;

				if (p != null)
				{
					iimp = new IMPrincipal[p.length];

					// Members reuse cached users or groups where present. Uncached members are
					// wrapped fresh and are not added to either cache.
					for (int i = 0; i < p.length; i++)
					{
						if (p[i] instanceof CollaborationGroup)
						{
							NMSGroup g1 = getGroupFromCache(p[i].getUID());
							if (g1 == null)
							{
								iimp[i] = _getGroup(p[i]);
							}
							else
							{
								iimp[i] = g1;
							}
						}
						else
						{
							LocalUser u1 = getUserFromCache(p[i].getUID());
							if (u1 == null)
							{
								iimp[i] = _getUser(p[i], null);
							}
							else
							{
								iimp[i] = u1;
							}
						}
					}
				}

				group.update(iimp);
			}
		}

		return group;
	}

	/**
	 * User cache keys are lowercased, so lookups by uid are case-insensitive. Group keys are used
	 * as given.
	 */
	private static LocalUser getUserFromCache(String name)
	{
		String lcName = name.toLowerCase();
		LocalUser u = (LocalUser)_userTable.get(lcName);

		if (u != null && Log.dbgon())
		{
			Log.debug("[RealmManager] found in cache: "+lcName+" "+u.hashCode());
		}

		return u;
	}

	private static LocalUser removeUserFromCache(String name)
	{
		String lcName = name.toLowerCase();

		LocalUser u = (LocalUser)_userTable.remove(lcName);

		if (u != null && Log.dbgon())
		{
			Log.debug("[RealmManager] removed from cache: "+lcName+" "+u.hashCode());
		}

		return u;
	}

	public static void dispose(CollaborationPrincipal p){
		if (p instanceof BaseUser){
			String lcName = p.getUID().toLowerCase();
			LocalUser u = (LocalUser)_userTable.remove(lcName);
			if (Log.dbgon())
			{
				Log.debug("[RealmManager] removed from cache: "+lcName+" STAT:numUser="+_userTable.size());
			}
		}
	}

	/**
	 * Stamping cacheTime here starts the validity window at insertion, even before the caller sets
	 * it again.
	 */
	private static void addUserToCache(String name, LocalUser nmsu)
	{
		String lcName = name.toLowerCase();
		nmsu.cacheTime = LazyDate.getTime();
		_userTable.put(lcName, nmsu);
		if (Log.dbgon())
		{
			Log.debug("[RealmManager] add to cache: "+lcName+" "+nmsu.hashCode()+" STAT:numUser="+_userTable.size());
		}
	}

	private static NMSGroup getGroupFromCache(String uid)
	{
		return (NMSGroup)_groupTable.get(uid);
	}

	private static void addGroupToCache(String uid, NMSGroup nmsg)
	{
		_groupTable.put(uid, nmsg);
	}

	private static void removeGroupFromCache(String uid)
	{
		_groupTable.remove(uid);
	}

	public static SearchReply search(IMPrincipal principal, String pattern, int attributeType, String filter) throws RealmException
	{
		RealmSearchResults res = getRealm().search(principal,pattern,attributeType,filter);
		return getSearchReply(res);
	}

	public static SearchReply search(String base, String pattern, int attributeType, String filter) throws RealmException
	{
		RealmSearchResults res = getRealm().search(base,pattern,attributeType,filter);
		return getSearchReply(res);
	}

	/**
	 * iim.policy.cachevalidity is in seconds and is stored in ms, so 300 becomes 300000. An
	 * unparsable value keeps the previous setting. Realms must be loaded before the policy manager
	 * and default domains are initialised, because both go through getRealm.
	 */
	public static void init()
	{
		ServerConfig sc = ServerConfig.getServerConfig();

		String sValidity = sc.getSetting(CACHE_VALIDITY, null);
		try
		{
			if (sValidity != null)
			{
				_cacheValidity = Long.parseLong(sValidity);
				_cacheValidity *= 1000;
			}
		}
		catch(Exception e)
		{
			Log.warning("[RealmManager] invalid cache validity "+sValidity);
		}

		//load the policy provider
		_realms.clear();
		String policyModules = sc.getSetting(POLICYPREFIX + POLICYMODULES, DEFAULTPOLICYMODULE);
		StringTokenizer st = new StringTokenizer(policyModules, ",");
		while (st.hasMoreTokens())
		{
			String policyModule = st.nextToken();
			String realmClassName = sc.getSetting(POLICYPREFIX + policyModule + "." + POLICYPROVIDER);
			// An empty or missing provider falls back by module name. Any module name other than
			// iim_text or identity maps to the LDAP provider.
			if ( (realmClassName == null) || (realmClassName.length() == 0) )
			{
				if (policyModule.equals(TEXTMODULE))
				{
					realmClassName = TEXTPROVIDER;
				}
				else if (policyModule.equals(IDMODULE))
				{
					realmClassName = IDPROVIDER;
				}
				else
				{
					realmClassName = LDAPPROVIDER;
				}
			}

			Log.info("RealmClassName " + realmClassName);
			get(realmClassName);
		}

		// If every module failed to load, LDAP is tried once more. If that also fails, getRealm
		// below throws IndexOutOfBoundsException on the empty list.
		if (_realms.size() == 0)
		{
			get(LDAPPROVIDER);
		}

		IMPolicyManager.init(getRealm().getPolicyProvider());
		initDefaultDomains();
	}

	/**
	 * Loads the class by name through its no-arg constructor and appends it. Failures are logged
	 * and return null, so the order of iim.policy.modules decides which realm comes first.
	 */
	private static Realm get(String realmName)
	{
		try
		{
			if (Log.dbgon()) Log.debug("Creating realm for first time " + realmName);
			Class c = Class.forName(realmName);
			Realm r = (Realm)c.newInstance();
			_realms.add(r);
			Log.info("Loaded realm: "+realmName);
			return r;
		}
		catch(Exception e)
		{
			Log.error("Error creating realm "+realmName+":"+e.toString());
			Log.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Resets the realm manager
	 */
	public static synchronized void reset()
	{
		Iterator i = _realms.iterator();
		while (i.hasNext())
		{
			Realm r = (Realm)i.next();
			r.stop();
		}
		_realms.clear();
	}

	public static boolean isMemberOfGroup(IMPrincipal p, NMSGroup g)
	{
		try
		{
			return getRealm().isMemberOfGroup(p, g);
		}
		catch(Exception e)
		{
			Log.warning("isMemberOfGroup("+p.getUID()+", "+g.getUID()+"): "+e.toString());
			return false;
		}
	}

	/**
	 * Provides a search base for the given domain name
	 * @throws RealmException
	 */
	public static String getSearchBase(String domain) throws RealmException
	{
		return getRealm().getSearchBase(domain);
	}

	/**
	 * Returns true if the domain name is one hosted in this Arbiter.
	 */
	public static boolean domainHosted(String domain) {
		return NMS.isHostedDomain(domain);
	}
	
	private static final Object NULL_OBJ=new Object();

	/**
	 * Provides the exact (case-sensitive) domain name
	 * for the domain object as it appears in the identity repository
	 * @param orgDN
	 */
	public static String getDomainName(String orgDN) throws RealmException
	{
		return getRealm().getDomainName(orgDN);
	}

	private static LinkedList _realms = new LinkedList();

	/**
	 * Only the first loaded realm serves requests. Throws IndexOutOfBoundsException before init or
	 * after reset.
	 */
	public static Realm getRealm()
	{
		return (Realm)_realms.get(0);
	}

	public static List getRealms()
	{
		return _realms;
	}

	/**
	 * The created user is wrapped but not added to the cache, so the next getUser loads it from
	 * the realm.
	 */
	public static LocalUser createUser(String uid,
	                                   String password,
	                                   Map attributes,
	                                   String domain)
		throws RealmException
	{
		CollaborationPrincipal p = null;
		Realm r = getRealm();
		if (r instanceof MultiDomainRealm)
		{
			p = ((MultiDomainRealm)r).createUser(uid, password, attributes,
			                                     domain);
		}
		else
		{
			p = r.createUser(uid, password, attributes);
		}
		if (p != null)
		{
			return _getUser(p, null);
		}
		else
		{
			return null;
		}
	}

	public static void removeUser(String uid, String domain)
		throws RealmException
	{
		Realm r = getRealm();
		if (r instanceof MultiDomainRealm)
		{
			((MultiDomainRealm)r).removeUser(uid,domain);
		}
		else
		{
			r.removeUser(uid);
		}
		removeUserFromCache((domain != null) ? StringUtility.appendDomainToAddress(uid, domain) : uid);
	}

	public static boolean changeUserPassword(String uid, String password)
		throws RealmException
	{
		return getRealm().changeUserPassword(uid, password);
	}

	private static Hashtable _userTable = new Hashtable();
	private static Hashtable _groupTable = new Hashtable();
	/**
	 * Default validity is one hour in milliseconds.
	 */
	private static long _cacheValidity = 60l * 60l * 1000l;

	public static UserSettingsStorageProvider getUserSettingsStorageProvider()
	{
		return getRealm().getUserSettingsStorageProvider();
	}

	public static ConferenceStore getConferenceStore()
	{
		return getRealm().getConferenceStore();
	}

	public static NewsStorageProvider getNewsStorageProvider()
	{
		return getRealm().getNewsStorageProvider();
	}

	public static PolicyProvider getPolicyProvider()
	{
		return getRealm().getPolicyProvider();
	}

	/**
	 * Provide if this domain requires a match to the arbiter domain
	 */
	public static boolean ignoreDomains()
	{
		return getRealm().ignoreDomains();
	}

	/**
	 * returns value of "iim_server.sasl.usemechanism.mechanism-name" field from iim server configuration
	 * @param mechanism the name of the SASL mechanism
	 * @return returns the boolean value of "iim_server.sasl.usemechanism.mechanism-name" if set
	 * returns true if "iim_server.sasl.usemechanism.mechanism-name" field is not set in the server configuration
	 */
	public static boolean isSASLMechanismEnabled(String mechanism)
	{
		// A missing key defaults to "true". A value StringUtility.getBoolean rejects disables the
		// mechanism, with a warning.
		String key = "iim_server.sasl.usemechanism." + mechanism ;
		String usemech = ServerConfig.getServerConfig().getSetting(key, "true");
		if( null != usemech)
		{
			try
			{
				return (StringUtility.getBoolean(usemech));
			}
			catch(IllegalArgumentException iaEx)
			{
				Log.warning(key+" should be either true or false."+"Disabling mechanism : " +mechanism);
				return false;
			}
		}
		else
		{
			// the default is enabled
			return true;
		}
	}

	/**
	 * initiate the SASL server provider with the relam svecific configuration
	 * @param saslProvider the SASL server provider
	 * @param session the end point
	 */
	public static void initialiseSASLProvider( SASLServerProvider saslProvider, SASLEndPoint session) throws SASLProviderException
	{
		// The only property handed to the provider is the session's hosted domain, under "domain".
		Map props = new HashMap();
		props.put("domain", session.getHostedDomainName());
		saslProvider.init(props);
	}

	/**
	 * @param domain
	 * @return true if the domain name is one hosted in this Arbiter
	 */
	public static boolean isHostedDomain(String domain)
	{
		/*
		 * First try to determine if the full domain is a "hosted domain"
		 */
		if( isHostedDomainImpl(domain) ) {
			if (Log.dbgon()) Log.debug("isHostedDomain("+domain+") : true");
			return true;
		}
		/*
		 * Ok, perhaps we're not examining a domain, nor a group address, but
		 * a "component" JID hosted locally...
		 * If the JID has two components, search the "internal components"
		 * cache to see if the trailing component is globally known:
		 */
		int indx = domain.indexOf('.');
		// The first dot must not be the last character, so the remainder checked as a domain is
		// never empty.
		if (-1 != indx && indx < domain.length() - 1) {//both sides of the dot are present
			String key = domain.substring(0,indx);
			if(null != internalComponents.get(key)) {//is this an "internal component"?
				if( isHostedDomainImpl(domain.substring(indx+1)) ) {
					if (Log.dbgon()) Log.debug("isHostedDomain("+domain+") : true");
					return true;
				}
			}
		}
		if (Log.dbgon()) Log.debug("isHostedDomain("+domain+") : false");
		return false;
	}

	private static Hashtable internalComponents = new Hashtable();

	/**
	 * Allows users of RealmManager to add the names of "internal components"
	 * to an internal table.  These "component names" are simple String values
	 * like "conference" and "webserver" and represent Jabber components, that
	 * are elements of the JID node component, registered with this Arbiter.
	 * @param key is an internal component's node.
	 */
	public static void addInternalComponents(String key) {
		internalComponents.put(key,key);
	}

	/**
	 * A domain counts as hosted only if it has a search base, that base maps back to the same name
	 * ignoring case, and the name is a valid JID domain. Realm errors mean not hosted.
	 */
	private static boolean directIsHostedDomainImpl(String domain){
		try {
			String searchBase = getSearchBase(domain);
			if (null == searchBase) return false;
			String mappedDomain = getDomainName(searchBase);
			boolean retval = ((null != mappedDomain)
					&& (mappedDomain.equalsIgnoreCase(domain)
						&& JID.isValidDomain(mappedDomain)));
			return retval;
		}
		catch (RealmException rEx) {
			return false;
		}
	}

	private static boolean isHostedDomainImpl(String domain) {
		Realm realm = getRealm();
		boolean retval = false;
		if (realm instanceof MultiDomainRealm) {
			retval = ((MultiDomainRealm)realm).isDomainHosted(domain);
		} else {
			retval = directIsHostedDomainImpl(domain);
		}
		// The list is copied, extended and republished through the volatile field, so readers of
		// getKnownHostedDomainsList always hold an unmodifiable snapshot. The duplicate check is
		// case-sensitive.
		if (retval) {
			List list = new LinkedList(hostedDomains);
			if (!list.contains(domain)) {
				list.add(domain);
				hostedDomains = Collections.unmodifiableList(list);
				Log.debug("ADDING : "+domain+" to hostedDomains : "+hostedDomains);
			}
		}
		return retval;
	}

	private static volatile List hostedDomains = Collections.unmodifiableList(new LinkedList());

	public static List getKnownHostedDomainsList() {
		return hostedDomains;
	}

	/**
	 * Domains may be separated by commas, spaces or tabs and are lowercased. The server's own name
	 * is always included. Checking each one populates hostedDomains at startup.
	 */
	private static void initDefaultDomains() {
		Set set = new HashSet();
		ServerConfig sc = ServerConfig.getServerConfig();
		String loadDomains = (null!=sc)? sc.getConfigValue("iim_server.default_domains") : null;
		if (null != loadDomains) {
			StringTokenizer st = new StringTokenizer(loadDomains, ", \t");
			while( st.hasMoreTokens() ) {
				String domain = st.nextToken();
				domain = domain.toLowerCase();
				set.add(domain);
			}
		}
		set.add(NMS.getName().toLowerCase());
		Iterator iter = set.iterator();
		while(iter.hasNext()) {
			String domain = (String)iter.next();
			isHostedDomain(domain);
		}
	}

}

/*
 * Decides whether a user's domain may search or discover the pubsub, multi-user chat or user
 * directory services of a given domain. The three per-service flags and the expose-all-domains
 * flag are read from ServerConfig only once, in the static initializer. Config changes made after
 * that are not seen.
 */
package com.meltatra.im.server;

import java.util.HashMap;
import java.util.Map;

public class AccessControlHelper {

    public static final String PUBSUB = "pubsub";
    public static final String GROUP_CHAT = "muc";
    public static final String JUD = "jud";
	/**
	 * Used as a set: each key maps to itself.
	 */
	private static Map accessHandled = new HashMap();
	private static boolean _judDiscoverableByAny = false;
	private static boolean _mucDiscoverableByAny = false;
	private static boolean _pubsubDiscoverableByAny = false;
	private static boolean exposeAllDomains = false;
	static {
        accessHandled.put(PUBSUB,PUBSUB);
        accessHandled.put(GROUP_CHAT,GROUP_CHAT);
        accessHandled.put(JUD,JUD);
        ServerConfig sc = ServerConfig.getServerConfig();
        _judDiscoverableByAny = sc.getBooleanValue("iim_server.discofilter.principal.any",false);
        _mucDiscoverableByAny = sc.getBooleanValue("iim_server.discofilter.conference.any",false);
        _pubsubDiscoverableByAny = sc.getBooleanValue("iim_server.discofilter.pubsub.any",false);
        exposeAllDomains = sc.getBooleanValue("iim_server.discofilter.domains.any",false);

		sc.getSetting("iim_server.discofilter.principal.filter",null);
		sc.getSetting("iim_server.discofilter.conference.filter",null);
	}

	public static boolean isSearchAllowed(StreamEndPoint session,String type,String searchDomain,String userDomain) {
        boolean retval = false;

        // Three separate ifs compared without regard to case. A type matching none of them leaves
        // retval false.
        if (type.equalsIgnoreCase(JUD)) {
            retval = isJUDSearchAllowed(searchDomain,userDomain);
        }

        if (type.equalsIgnoreCase(GROUP_CHAT)) {
            retval = isMUCSearchAllowed(searchDomain,userDomain);
        }

        if (type.equalsIgnoreCase(PUBSUB)) {
            retval = isPubsubSearchAllowed(searchDomain,userDomain);
        }

        if (Log.dbgon()) {
			Log.debug("type : " + type + " , searchDomain : " + searchDomain + " , userDomain : " + userDomain
					+ " -> retval : " + retval);
        }
        return retval;
	}



    /**
     * Example: searchDomain " Example.com" and userDomain "example.com" are equal after trim when
     * case is ignored, so the search is allowed even with the flag off.
     */
    private static boolean isPubsubSearchAllowed(String searchDomain,String userDomain) {
		// Allowed if discoverable by any, a domain is missing, or both domains are the same
		return _pubsubDiscoverableByAny || null == searchDomain || null == userDomain
				|| userDomain.trim().equalsIgnoreCase(searchDomain.trim());
	}

	private static boolean isJUDSearchAllowed(String searchDomain,String userDomain) {
		// Allowed if discoverable by any, a domain is missing, or both domains are the same
		return _judDiscoverableByAny || null == searchDomain || null == userDomain
				|| userDomain.trim().equalsIgnoreCase(searchDomain.trim());
	}

	private static boolean isMUCSearchAllowed(String searchDomain,String userDomain) {
		// Allowed if discoverable by any, a domain is missing, or both domains are the same
		return _mucDiscoverableByAny || null == searchDomain || null == userDomain
				|| userDomain.trim().equalsIgnoreCase(searchDomain.trim());
	}

	/**
	 * Exact, case-sensitive lookup, unlike isSearchAllowed: "muc" is managed but "MUC" is not, and
	 * null gives false.
	 */
	public static boolean isManaged(String type) {
        return null != accessHandled.get(type);
	}

	public static boolean canExposeAllDomains() {
		return exposeAllDomains;
	}

}

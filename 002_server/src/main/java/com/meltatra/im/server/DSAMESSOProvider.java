/*
 * Verifies single sign-on tokens for chat logins and keeps a two-way cache between fully qualified
 * uids and their tokens. verify validates the token, checks that the token's user matches the
 * supplied uid, fills the caller's attribute map and, when caching, registers itself as the
 * token's listener. Later token events from the SSO service call ssoTokenChanged, which drops the
 * cached pair. refresh looks up the cached token and revalidates it, renewing the session once it
 * has been idle for a while.
 */
package com.meltatra.im.server;

import com.meltatra.am.sdk.AMStoreConnection;
import com.meltatra.am.sdk.AMUser;
import com.meltatra.sso.SSOToken;
import com.meltatra.sso.SSOTokenEvent;
import com.meltatra.sso.SSOTokenID;
import com.meltatra.sso.SSOTokenListener;
import com.meltatra.sso.SSOTokenManager;
import com.sun.im.identity.util.Auth;
import com.sun.im.provider.Realm;
import com.sun.im.provider.SSOProvider;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.netbeans.lib.collab.util.StringUtility;

public class DSAMESSOProvider implements SSOProvider, SSOTokenListener { 
	
	/**
	 * Key is the fully qualified uid built in verify, so refresh finds a token only when given
	 * that same form.
	 */
	Hashtable uid2token = new Hashtable();
	Hashtable token2uid = new Hashtable();
	Realm realm = null;
	/**
	 * Chosen once in the constructor: when true, attributes are loaded through the IdentityRealm
	 * instead of copied from the directory user.
	 */
	boolean usePolicy = false;
	
    public DSAMESSOProvider() {
    	realm= RealmManager.getRealm();
    	if (realm instanceof IdentityRealm)
    		this.usePolicy = true;
    }

    
    public boolean verify(String uid, String token,Map attributes,Set attributeNames) {
	    return verify(uid,token,attributes,attributeNames,true);
    }
    
    /**
     * Returns a token only when the token manager also reports it valid. It returns null on an
     * invalid token or on any exception, so callers need only a null check.
     */
    public static SSOToken createSSOToken(String token) {
    
	    SSOToken ssoToken = null;
	    try {     
	        SSOTokenManager manager = SSOTokenManager.getInstance();
	        ssoToken = manager.createSSOToken(token);
	        
	        if(manager.isValidToken(ssoToken)) {
	        	return ssoToken;
		    } else {                
		        Log.info("[IS-SSO] SSO Validation failed");
		        return null;
		    }
        } catch (Exception ex) {
        	if (Log.dbgon())
        		Log.debug("Unable to create SSOToken : "+ex);
        	return null;
        }
    }
   
    public boolean verify(String uid, String token,Map attributes,Set attributeNames,boolean cache) {  
    	
    	Log.info("Authenticating using Identity Server SSO");
	
	    String userId="";
	    try { 
	    	SSOToken ssoToken = createSSOToken(token);
	    	if (null == ssoToken) {
	    		return false;
	    	}
	    	SSOTokenID ssoTokenId = ssoToken.getTokenID();
		    // Registration happens before the uid match is checked, so a listener is attached even
		    // when verification then fails.
		    if (cache)
		    	ssoToken.addSSOTokenListener(this);
		    
		    // If the uid supplied contains the domain then use just the local part
		    String localname = StringUtility.getLocalPartFromAddress(uid);
		    // The domain comes from the token's organization rather than from the uid, so a uid
		    // carrying another domain is still keyed under the token's domain.
		    String orgDN = Auth.getOrganizationDN(ssoTokenId.toString());
		    String domain = RealmManager.getDomainName(orgDN);
		    String fquid = StringUtility.appendDomainToAddress(StringUtility.quoteSpecialCharacters(uid),
		        domain);
		    fquid = StringUtility.unquoteSpecialCharacters(fquid);

		    AMStoreConnection connection = new AMStoreConnection(ssoToken);
		    userId = ssoToken.getPrincipal().getName();
		
	        AMUser user = connection.getUser(userId);
            
		    // The first "uid" attribute value is compared against the supplied uid. If the
		    // attribute is missing or empty, the principal name is used instead.
		    Set Uidvalues = user.getAttribute("uid");
		    String _uid = userId;
		    if (Uidvalues != null && !Uidvalues.isEmpty()) {
		        _uid = (String)Uidvalues.iterator().next();
		    }
		    if (_uid.equals(localname) || _uid.equals(uid)) { 
	            // Need to set the attributes for the validated user here		
		        if (Log.dbgon())
	            	Log.debug("[IS-SSO] Session Created: "+uid);
	            if (usePolicy)
	            	((IdentityRealm)realm).loadUserAttributes(ssoToken, user, attributes, attributeNames);
	            else {
		            // Only the requested attribute names are copied, plus the entry's DN under
		            // "dn".
		            attributes.putAll(user.getAttributes(attributeNames));
		            attributes.put("dn",user.getDN());
	            }
                    // Both maps are filled only once the uid matches. ssoTokenChanged
                    // removes the pair when the token changes.
                    if (cache) {
		        token2uid.put(ssoTokenId.toString(), fquid);
		        uid2token.put(fquid, ssoToken);
                    }
		        return true;
		     } else {
		    	 Log.info("[IS-SSO] uid mismatch: "+_uid+" | "+uid+" | "+localname);
		         return false;
		    }
        } catch (Exception e) {
        	if (Log.dbgon())
        		Log.debug("Unable to verify token : "+e);
            return false;
        }
    }
    
    /**
     * Any token event, not only expiry, drops the cached mapping of that token; the uid's entry is
     * dropped only while it still holds that token, and later refresh calls for that uid return false.
     */
    public void ssoTokenChanged(SSOTokenEvent event) {
    	try {
    		SSOToken token = event.getToken();
	    	SSOTokenID tokenId = token.getTokenID();
		    String uid = (String)token2uid.get(tokenId.toString());
		   
		    if (uid != null) {
		    	SSOToken current = (SSOToken)uid2token.get(uid);
		    	// Checks that the uid still holds this very token, so an event on an older token
		    	// cannot evict a newer one cached by a later verify.
		    	if (current != null && tokenId.toString().equals(current.getTokenID().toString()))
		    		uid2token.remove(uid);
		    	token2uid.remove(tokenId.toString());
		    }
		    Log.info("[IS-SSO] Session Expired: "+uid+" reason="+event.getType());
    	} catch (Exception e) {
    		if (Log.dbgon())
        		Log.debug("ssoTokenChanged exception : "+e);
    	}
    }
    
    /**
     * Returns false for uids never verified with caching, or whose token has since changed.
     */
    public boolean refresh(String uid) { 
    	SSOToken token = (SSOToken)uid2token.get(uid);
    	if (token != null) {
	        return validateToken(token,uid);
	    } else {
	        if (Log.dbgon())
	            Log.debug("[IS-SSO] Session token not found: "+uid);
	        return false;
	    }
    }
    
    /**
     * Any valid token yields true. The session is refreshed only when idleTime * 2 exceeds
     * maxIdleTime * 60; for example, a maxIdleTime of 30 makes the threshold 1800, so an idleTime
     * above 900 triggers a refresh.
     */
    public static boolean validateToken(SSOToken token,String uid) { 
        try {
            SSOTokenManager manager = SSOTokenManager.getInstance();      
            if(manager.isValidToken(token)) {                
               long idleTime = token.getIdleTime();
               long maxIdleTime = token.getMaxIdleTime();
               if (idleTime * 2 > maxIdleTime*60) {
                  manager.refreshSession(token);
                  if (Log.dbgon())
                      Log.debug("[IS-SSO] Session Refreshed: "+uid);
                  return true;
               } else {
                  return true;
               }            
            } else {
               if (Log.dbgon())
                   Log.debug("[IS-SSO] Token Invalid: "+uid);
               return false;
            }
           
        } catch(Exception e) {
        	if (Log.dbgon())
	        	Log.debug("Exception validating token : "+e);
	        return false;
	    }
    }
   
    public void open() throws Exception {
    }
    
    public void close() {
    }

    /**
     * Unlike the other token helpers, this one lets exceptions from the token manager reach the
     * caller.
     */
    public static void destroyToken(SSOToken token) throws Exception {
        SSOTokenManager ssoTokenManager  = SSOTokenManager.getInstance();
        ssoTokenManager.destroyToken(token);
    }

}

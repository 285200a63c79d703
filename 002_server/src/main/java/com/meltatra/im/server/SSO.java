/*
 * Chooses and holds the single-sign-on provider used to verify credentials and refresh user
 * sessions. The static initializer reads the mode from iim_server.usesso and the refresh switch
 * from iim_server.sso.update. init must then be called to load a provider: the class named by
 * iim_server.ssoprovider, or DSAMESSOProvider when com.meltatra.am.sdk.AMException can be loaded.
 * Later calls use the shared static _provider, which stays null when the mode is NO_SSO or loading
 * or opening fails.
 */
package com.meltatra.im.server;

import com.sun.im.provider.SSOProvider;

import java.util.Map;
import java.util.Set;

import org.netbeans.lib.collab.util.StringUtility;

/**
*      Manage the SSO (Single Sign On) capabilities of the server.
*      IIM can either:
*       - use no SSO (use its own authentication)
*       - use SSO (SSO or IIM authentication)
*       - use only SSO
*/
public class  SSO {
   private static final String SSOTOKEN_ATTR = "ssotoken"; //NOI18N
   private static final String SSOProviderName = "iim_server.ssoprovider"; //NOI18N
   private static final String usessoName = "iim_server.usesso"; //NOI18N
   private static final String ssoUpdateName = "iim_server.sso.update";;
    /**
     * Stays false if getBoolean throws on the setting, even though the setting's default is
     * "true".
     */
    private static boolean _update = false;

    // DO NOT change the following values
    protected static final int NO_SSO   = 0; //do not use SSO
    protected static final int USE_SSO  = 1; //use SSO or IIM
    protected static final int SSO_ONLY = -1; //use only SSO

   static private SSOProvider _provider = null;
   static private int mode = NO_SSO;

   static {
      ServerConfig sc = ServerConfig.getServerConfig();
       // Integer.parseInt throws on a non-numeric value, which makes initialization of this class
       // fail.
       String value = sc.getSetting(usessoName,"0"); //NO_SSO
      if (value != null)
        mode = Integer.parseInt(value);
      
       value = sc.getSetting(ssoUpdateName, "true"); //Boolean.TRUE
       try {
        _update = StringUtility.getBoolean(value);
      }
       catch (Exception e) {
      }
   }

   public static int getMode() {
     return mode;
   }

   public static void init() {
      ServerConfig sc = ServerConfig.getServerConfig();

       if (getMode() == NO_SSO)
         return;
        
       String providerClassName = sc.getSetting(SSOProviderName);

      if (providerClassName != null) {
         try {
            // The configured class needs an accessible no-argument constructor; any failure leaves
            // SSO disabled.
            _provider =
               (SSOProvider) Class.forName(providerClassName).newInstance();
         } catch (Exception e) {
            Log.error(
                "Failed to load SSO provider " //NOI18N
                    + providerClassName
                    + " : " //NOI18N
                    + e.toString());
             Log.printStackTrace(e);
            _provider = null;
         }
      } else {
          try {
              // Only checks that this class can be loaded before choosing DSAMESSOProvider.
              Class.forName("com.meltatra.am.sdk.AMException");
              _provider = new DSAMESSOProvider();
          } catch (Exception e) {
            e.printStackTrace();
            Log.printStackTrace(e);
            Log.info("Not using Single-Sign-On"); //NOI18N
            _provider = null;
          }
      }
      // A provider whose open fails is dropped, so isEnabled then reports false.
      try {
         if (_provider != null)
            _provider.open();
      } catch (Exception e) {
        Log.printStackTrace(e);
        _provider = null;
      }
   }

   protected static boolean usingIdentity() {
     return _provider instanceof DSAMESSOProvider;
   }

   /**
    * Returns true without contacting the provider when none is loaded, updates are off, or the
    * user has no ssotoken value.
    */
   protected static boolean refresh(BaseUser user) {
     if (_provider == null || _update == false || user.getValue(SSOTOKEN_ATTR) == null)
       return true;
     if (Log.dbgon())
       Log.debug("Refreshing session of user "+user.getUID());
     return _provider.refresh(user.getUID());
   }

   public static boolean isEnabled() {
     return _provider != null;
   }

   public static boolean verify(String uid, String token, Map attrs, Set attributeNames) {
     return verify(uid, token, attrs, attributeNames, _provider);
   }

   /**
    * Returns false when there is no provider; the uid is unquoted before it is passed on.
    */
   public static boolean verify(String uid,
                                String token,
                                Map attrs,
                                Set attributeNames,
                                SSOProvider provider) {
      boolean res = false;
      
      if (provider != null) {
        String UID = StringUtility.unquoteSpecialCharacters(uid);
        res = provider.verify(UID, token, attrs, attributeNames);
      }

      return res;
   }
}

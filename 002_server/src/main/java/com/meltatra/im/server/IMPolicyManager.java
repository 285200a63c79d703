/*
 * Gives the rest of the server plain boolean permission answers. It delegates to one shared
 * PolicyProvider, installed through init, and treats only ALLOWED as true. Until a provider is
 * installed, every can-method returns true and isAdmin returns false. getPolicyAttrs runs every
 * provider check for a user and labels each result allow or deny, under the same attribute name
 * IMPolicy reads for that check. It also adds the archive provider's two switches, and print logs
 * that map at debug level.
 */
package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IMPolicyManager {
    /**
     * Shared by all callers. It is null until init runs, and a later init call replaces it.
     */
    private static PolicyProvider provider = null;
    
    /**
     * Installs the provider that every later check delegates to; passing null restores the
     * permissive defaults.
     */
    protected static void init (PolicyProvider p) {
        provider = p;
    }
    
    /**
     * Any result other than ALLOWED, including null, counts as false.
     */
    private static boolean getBooleanResult(PolicyProvider.Result result) {
        return PolicyProvider.ALLOWED.equals(result);
    }
    
    /**
     * With no provider, sending alerts is allowed. Every can-method below follows the same
     * pattern: delegate when a provider exists, otherwise return true.
     */
    static boolean canSendAlerts (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkSendAlertsPermission(u));
        else
            return true;
    }
    
    static boolean canChat (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkChatPermission(u));
        else
            return true;
    }
    
    static boolean canAccessConference (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkAccessConferencePermission(u));
        else
            return true;
    }
    
    static boolean canManageConference (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkManageConferencePermission(u));
        else
            return true;
    }
    
    static boolean canModerate (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkModerateConferencePermission(u));
        else
            return true;
    }
    
    
    static boolean canReceiveAlerts (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkReceiveAlertsPermission(u));
        else
            return true;
    }
    
    static boolean canReceivePolls (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkReceivePollsPermission(u));
        else
            return true;
    }
    
    
    static boolean canAccessNews (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkAccessNewsPermission(u));
        else
            return true;
    }
    
    static boolean canManageNews (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkManageNewsPermission(u));
        else
            return true;
    }
    
    static boolean canManageRoster (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkManageRosterPermission(u));
        else
            return true;
    }
    
    static boolean canChangeSettings (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkChangeSettingsPermission(u));
        else
            return true;
    }
    
    static boolean canPoll (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkPollPermission(u));
        else
            return true;
    }
    
    static boolean canInvite (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkInvitePermission(u));
        else
            return true;
    }
    
    static boolean canManagePresenceACL (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkManagePresenceACLPermission(u));
        else
            return true;
    }
    
    static boolean canTransferFiles (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkTransferFilesPermission(u));
        else
            return true;
    }
    
    static boolean canWatch (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkWatchPermission(u));
        else
            return true;
    }
    
    static boolean canPublishPresence (CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkPublishPresencePermission(u));
        else
            return true;
    }
    
    /**
     * Unlike the can-methods, this defaults to false without a provider, so no one is an
     * administrator before init.
     */
    static boolean isAdmin(CollaborationPrincipal u) {
        if (provider != null)
            return getBooleanResult(provider.checkAdminPermission(u));
        else
            return false;
    }
    
    /**
     * Logs one labeled result at debug level; the principal argument does not appear in the
     * message.
     */
    private static void printPolicyAttribute(CollaborationPrincipal u, String name, PolicyProvider.Result result) {
        if (Log.dbgon())
            Log.debug("[IMPolicy]" + " " + name + "=" + getBooleanPolicyAttr(result));
    }
    
    private static String getBooleanPolicyAttr(PolicyProvider.Result result) {
        return (PolicyProvider.ALLOWED.equals(result)) ? "allow" : "deny";
    }
    
    /**
     * Reads provider without a null check, so init must have installed a provider first. Each of
     * the seventeen checks runs once, and its result is stored as allow or deny. For example, an
     * IMPolicy with its flag set, asked about a non-administrator with no forum-manage attribute,
     * yields deny for that key. The administrator check itself is not included.
     */
    static Map getPolicyAttrs(CollaborationPrincipal u) {
        // Copied to a local so that the whole map is built against one provider, even if init
        // replaces the field meanwhile.
        PolicyProvider pp = provider;
        
        Map map = new HashMap();
        
        map.put("sunIMAllowForumAccess", getBooleanPolicyAttr(pp.checkAccessConferencePermission(u)));
        map.put("sunIMAllowForumManage", getBooleanPolicyAttr(pp.checkManageConferencePermission(u)));
        map.put("sunIMAllowForumModerate", getBooleanPolicyAttr(pp.checkModerateConferencePermission(u)));
        map.put("sunIMAllowAlertsSend", getBooleanPolicyAttr(pp.checkSendAlertsPermission(u)));
        map.put("sunIMAllowAlertsAccess", getBooleanPolicyAttr(pp.checkReceiveAlertsPermission(u)));
        map.put("sunIMAllowNewsAccess", getBooleanPolicyAttr(pp.checkAccessNewsPermission(u)));
        map.put("sunIMAllowNewsManage", getBooleanPolicyAttr(pp.checkManageNewsPermission(u)));
        map.put("sunIMAllowContactListManage", getBooleanPolicyAttr(pp.checkManageRosterPermission(u)));
        map.put("sunIMAllowUserSettings", getBooleanPolicyAttr(pp.checkChangeSettingsPermission(u)));
        map.put("sunIMAllowPollingSend", getBooleanPolicyAttr(pp.checkPollPermission(u)));
        map.put("sunIMAllowPollingAccess", getBooleanPolicyAttr(pp.checkReceivePollsPermission(u)));
        map.put("sunIMAllowChatInvite", getBooleanPolicyAttr(pp.checkInvitePermission(u)));
        map.put("sunPresenceAllowManage", getBooleanPolicyAttr(pp.checkManagePresenceACLPermission(u)));
        map.put("sunPresenceAllowAccess", getBooleanPolicyAttr(pp.checkWatchPermission(u)));
        map.put("sunPresenceAllowPublish", getBooleanPolicyAttr(pp.checkPublishPresencePermission(u)));
        map.put("sunIMAllowChat", getBooleanPolicyAttr(pp.checkChatPermission(u)));		
        map.put("sunIMAllowFileTransfer", getBooleanPolicyAttr(pp.checkTransferFilesPermission(u)));
        
        // These two entries come from the archive provider rather than the policy provider, and
        // they do not depend on the principal.
        map.put("sunIMArchiveEnabled", ArchiveProviders.getArchiveProvider().enabled() ? "allow" : "deny");
        map.put("sunEmailIMArchiveEnabled", ArchiveProviders.getArchiveProvider().isEmailArchiveEnabled() ? "allow" : "deny");
        
        return map;
    }
    
    /**
     * Builds the full map only when debug logging is on, so it also needs a provider. Each entry
     * is logged tagged with the user's UID, and HashMap iteration leaves the line order
     * unspecified.
     */
    static void print(CollaborationPrincipal u) {
        if (Log.dbgon()) {
            for (Iterator i=getPolicyAttrs(u).entrySet().iterator(); i.hasNext(); ) {
                Map.Entry entry = (Map.Entry) i.next();
                Log.debug("[IMPolicy:"+u.getUID()+"] " + entry.getKey() + "=" + entry.getValue());
            }
        }
    }
}

/*
 * Decides, for one user at a time, which instant-messaging features are allowed, and answers each
 * check with ALLOWED or NOT_ALLOWED. Every check branches on the shared idsvr flag. When the flag
 * is set, the check reads a per-user boolean attribute through getBooleanPolicy, and an
 * administrator (as decided by checkAdminPermission) passes it. When the flag is clear, local
 * users are checked against BooleanAcl for some features, and every other case gets a fixed
 * answer. The flag is set only by the constructor, so an instance must be created before the
 * checks give attribute-based answers.
 */
package com.meltatra.im.server;

import com.sun.im.provider.PolicyProvider;
import com.sun.im.provider.UserSettingsStorageProvider;
import com.sun.im.service.CollaborationPrincipal;

import java.util.Set;

import org.netbeans.lib.collab.util.StringUtility;

public class IMPolicy extends PolicyProvider {
    
    /**
     * Static, so every instance shares it. The most recently constructed instance decides which
     * branch all checks take.
     */
    static boolean idsvr=false;
    static UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    
    /**
     * Writes the static flag, so building an instance with false also turns off attribute-based
     * checks for any instance built earlier.
     */
    protected IMPolicy(boolean identity) {
        this.idsvr = identity;
    }
    
    /**
     * Returns true at once for administrators, even when the attribute says otherwise. Otherwise
     * the attribute's string value is parsed. A missing value, or one whose parsing throws, leaves
     * defaultVal. For example, a non-administrator with no forum-manage attribute gets false,
     * while for most other attributes the default is true.
     */
    private boolean getBooleanPolicy(CollaborationPrincipal user, String attribute, boolean defaultVal) {
        if (ALLOWED.equals(checkAdminPermission(user)))
            return true;
        
        // For an IMPrincipal holding a Set under this attribute, getProperty yields only one
        // element of it.
        String val = user.getProperty(attribute);
        
        boolean b = defaultVal;
        if (val != null) {
            try {
                b = StringUtility.getBoolean(val);
            } catch (Exception ignored) {
            }
        }
        return b;
    }
    
    
    /**
     * With the flag set, the alert-send attribute decides and defaults to allowed. Otherwise local
     * users need the BooleanAcl send-alerts right, and any other principal is allowed.
     */
    public Result checkSendAlertsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowAlertsSend", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkSendAlerts ((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkChatPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowChat", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkAccessConferencePermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowForumAccess", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    /**
     * Unlike conference access and moderation, this defaults to not allowed when the attribute is
     * absent. Local users need the BooleanAcl rooms add/delete right.
     */
    public Result checkManageConferencePermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowForumManage", false))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkRoomsAddDel((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkModerateConferencePermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowForumModerate", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    
    public Result checkReceiveAlertsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowAlertsAccess", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkReceivePollsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowPollingAccess", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    
    public Result checkAccessNewsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowNewsAccess", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    /**
     * Also defaults to not allowed when the attribute is absent. Principals that are not LocalUser
     * are refused here, as in checkAdminPermission, whereas the other checks with a LocalUser
     * branch allow them.
     */
    public Result checkManageNewsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowNewsManage", false))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkTopicsAddDel((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return NOT_ALLOWED;
        }
    }
    
    /**
     * Roster management, settings changes and presence ACL management all map to the same
     * BooleanAcl save-settings right for local users.
     */
    public Result checkManageRosterPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowContactListManage", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkSaveUserSettings((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkChangeSettingsPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowUserSettings", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkSaveUserSettings((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    /**
     * Local users need the same BooleanAcl right as for sending alerts.
     */
    public Result checkPollPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowPollingSend", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkSendAlerts((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkInvitePermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowChatInvite", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkManagePresenceACLPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunPresenceAllowManage", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            return (BooleanAcl.checkSaveUserSettings((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkTransferFilesPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunIMAllowFileTransfer", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    public Result checkPublishPresencePermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunPresenceAllowPublish", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
    
    /**
     * Decides administrator status, which getBooleanPolicy uses to bypass every attribute check.
     * With the flag set, the realm must be an IdentityRealm. Any failure, including a failed cast
     * or role lookup, is logged at debug level and denies. A user with no role set is also denied.
     * Only membership of the IM administrator role allows.
     */
    public Result checkAdminPermission(CollaborationPrincipal u) {
        if (idsvr) {
            try {
                Set userRoles = ((IdentityRealm)RealmManager.getRealm()).getUserRoles(u);
                
                // user has no roles defined
                if (userRoles == null)
                    return NOT_ALLOWED;
                
                return (userRoles.contains(IdentityRealm._IMAdminRoleDN))
                ? PolicyProvider.ALLOWED
                        : PolicyProvider.NOT_ALLOWED;
                
            } catch (Exception e) {
                if (Log.dbgon())
                    Log.debug("isAdmin(): exception - " + e.getMessage());
                return NOT_ALLOWED;
            }
        } else if (u instanceof LocalUser) {
            // Outside attribute mode, only a LocalUser with the BooleanAcl admin right is an
            // administrator; other principals never are.
            return (BooleanAcl.checkAdmin((LocalUser)u)) ? ALLOWED : NOT_ALLOWED;
        } else {
            return NOT_ALLOWED;
        }
    }
    
    public Result checkWatchPermission(CollaborationPrincipal u) {
        if (idsvr) {
            return (getBooleanPolicy(u, "sunPresenceAllowAccess", true))
            ? ALLOWED
            : NOT_ALLOWED;
        } else if (u instanceof LocalUser) {
            // Local users need the BooleanAcl watch right to see others' presence.
            return (BooleanAcl.checkWatch ((LocalUser)u))
            ? ALLOWED : NOT_ALLOWED;
        } else {
            return ALLOWED;
        }
    }
}

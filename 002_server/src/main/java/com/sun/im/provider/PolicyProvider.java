package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Decides what a user may do. Each check answers ALLOWED, NOT_ALLOWED or another Result that
 * names the refusal.
 */
public abstract class PolicyProvider {

    /**
     * Outcome of a policy check: an XMPP error condition and a text for a refusal.
     */
    public static class Result {
        private String _condition;
        private String _message;

        public Result(String condition, String message) {
            _condition = condition;
            _message = message;
        }

        /**
         * @return the XMPP stanza error condition of a refusal, null when allowed
         */
        public String getStandardCondition() {
            // Null for ALLOWED and for every AccessLevelResult, since both are built with a null
            // condition.
            return _condition;
        }

        public String getMessage() {
            return _message;
        }
    }

    /**
     * Access granted at a conference access level (1 none, 2 read, 4 member, 8 admin, 16 owner).
     */
    public static class AccessLevelResult extends Result {
        private int _level;

        public AccessLevelResult(int level) {
            // No condition or message: a level result is a grant, with the level as its detail.
            super(null, null);
            _level = level;
        }

        public int getAccessLevel() {
            return _level;
        }
    }

    /**
     * Result does not override equals, so callers recognise this grant by identity; return this
     * instance, not a new Result(null, null).
     */
    public static final Result ALLOWED = new Result(null, null);
    public static final Result NOT_ALLOWED = new Result("forbidden", "not allowed");

    /**
     * A new instance per call; for example, getAccessLevelResult(4) grants member access.
     */
    public static AccessLevelResult getAccessLevelResult(int level) {
        return new AccessLevelResult(level);
    }

    /**
     * Decides a user's entry to a room. This one refuses users without conference access and
     * otherwise grants the level the room would give.
     * @param wouldBe the access level the room itself gives the user
     */
    public Result getConferenceAccess(CollaborationPrincipal user, String roomJid, String password,
                                      AccessLevelResult wouldBe) {
        Result r = checkAccessConferencePermission(user);
        // Identity comparison: only the shared ALLOWED yields wouldBe; any other answer, including
        // a level result, is returned unchanged as the decision.
        return ALLOWED.equals(r) ? wouldBe : r;
    }

    public abstract Result checkSendAlertsPermission(CollaborationPrincipal u);
    public abstract Result checkChatPermission(CollaborationPrincipal u);
    public abstract Result checkAccessConferencePermission(CollaborationPrincipal u);
    public abstract Result checkManageConferencePermission(CollaborationPrincipal u);
    public abstract Result checkModerateConferencePermission(CollaborationPrincipal u);
    public abstract Result checkReceiveAlertsPermission(CollaborationPrincipal u);
    public abstract Result checkReceivePollsPermission(CollaborationPrincipal u);
    public abstract Result checkAccessNewsPermission(CollaborationPrincipal u);
    public abstract Result checkManageNewsPermission(CollaborationPrincipal u);
    public abstract Result checkManageRosterPermission(CollaborationPrincipal u);
    public abstract Result checkChangeSettingsPermission(CollaborationPrincipal u);
    public abstract Result checkPollPermission(CollaborationPrincipal u);
    public abstract Result checkInvitePermission(CollaborationPrincipal u);
    public abstract Result checkManagePresenceACLPermission(CollaborationPrincipal u);
    public abstract Result checkTransferFilesPermission(CollaborationPrincipal u);
    public abstract Result checkPublishPresencePermission(CollaborationPrincipal u);
    public abstract Result checkAdminPermission(CollaborationPrincipal u);
    public abstract Result checkWatchPermission(CollaborationPrincipal u);
}

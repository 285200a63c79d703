package com.meltatra.im.net;

/**
 * Presence of a user: 1 online, 2 offline, 3 away, 4 idle, 6 forwarded, -1 lookup failed; the
 * reason is the free status text.
 */
public class UserStatus {

    /**
     * One of the codes listed above; -1 means the lookup failed, not offline.
     */
    private int status;
    private String reason;
    private int access;

    public UserStatus(int status, String reason, int access) {
        this.status = status;
        this.reason = reason;
        this.access = access;
    }

    public int getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }
}

package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Properties;

/**
 * What the server returns on login: its name, the user logged in, the user's queues and stored
 * settings.
 */
public class Config implements Serializable {

    /**
     * Fixed so a login reply stays readable across recompiles while the fields match.
     */
    static final long serialVersionUID = -3118294862571932014L;

    public String server;
    /** Must carry a non-null attribute map. */
    public iIMUser me;
    public iIMQueue[] queues;
    /**
     * Settings stored for this user, restored on each login.
     */
    public Properties userSettings;
}

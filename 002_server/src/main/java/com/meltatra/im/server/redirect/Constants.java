package com.meltatra.im.server.redirect;

/**
 * Keys and defaults for redirect monitoring; the times are in seconds and callers multiply them by
 * 1000.
 */
public interface Constants {
    /**
     * Time in seconds between polls for monitoring users
     */
    public final static String USER_POLL_TIME_KEY = "iim_server.redirect.user.pollfrequency";

    /**
     * Time in seconds between polls for monitoring servers
     */
    public final static String SERVER_POLL_TIME_KEY = "iim_server.redirect.server.pollfrequency";

    /**
     * Number of times we have to look for the host before enabling the pinger
     */
    public final static String SERVER_POLL_COUNT_KEY = "iim_server.redirect.server.pollcount";

    /**
     * Time in seconds that user has to reconnect after receiving a redirect,
     * before the process delays the machine's availability check
     */
    public final static int USER_RECONNECT_TRIGGER_TIME = 60;

    /**
     * Time in seconds that server has to reconnect after receiving a redirect,
     * before the process delays the machine's availability check
     */
    public final static int SERVER_RECONNECT_TRIGGER_TIME = 60;

    /**
     * Number of times redirect occurs before enabling the pinger
     */
    public final static int FREQUENT_SERVER_RECONNECT_COUNT = 10;

    /**
     * Host status values are compared with equals(), so callers must use these exact constants.
     */
    final static String HOST_UNAVAILABLE = "HOST_UNAVAILABLE";

    final static String HOST_AVAILABLE = "HOST_AVAILABLE";

    final static String HOST_STATUS_CHECK_IN_PROGRESS = "HOST_STATUS_CHECK_IN_PROGRESS";

}

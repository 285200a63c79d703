package com.sun.im.provider;

/**
 * Gives providers access to the running server. The server registers its instance with
 * setInstance when it starts.
 */
public abstract class ServerUtility {

    /**
     * The server's conference rooms.
     */
    public interface ConferenceManager {

        /**
         * @return the room with this address, or null when there is none
         */
        public ServerConference getServerConference(String address);
    }

    /**
     * Null until the server calls setInstance, so providers must not read it earlier, for example
     * in static initialisers.
     */
    private static ServerUtility _instance = null;

    public static ServerUtility getInstance() {
        return _instance;
    }

    public static void setInstance(ServerUtility instance) {
        _instance = instance;
    }

    public abstract ConfigReader getConfigReader();

    public abstract Realm getRealm();

    public abstract ConferenceManager getConferenceManager();
}

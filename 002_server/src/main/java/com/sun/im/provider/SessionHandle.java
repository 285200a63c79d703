package com.sun.im.provider;

/**
 * An outside session tied to a client session, checked while the client session lives and ended
 * with it.
 */
public interface SessionHandle {

    /**
     * @return false when the outside session has ended
     */
    public boolean validate();

    /**
     * Ends the outside session together with the client session; a failure is thrown.
     */
    public void destroy() throws Exception;
}

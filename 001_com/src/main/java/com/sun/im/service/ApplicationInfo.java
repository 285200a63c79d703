package com.sun.im.service;

/**
 * Information about the client application, kept in the library's ApplicationInfo.
 */
public class ApplicationInfo {

    /**
     * The wrapped library object; getDelegatedObject returns it as it is.
     */
    private org.netbeans.lib.collab.ApplicationInfo _info;

    public ApplicationInfo(org.netbeans.lib.collab.ApplicationInfo info) {
        _info = info;
    }

    /**
     * Returns the library ApplicationInfo.
     */
    public Object getDelegatedObject() {
        return _info;
    }
}

package com.meltatra.im.server;

import com.sun.im.provider.RealmSearchResults;

/**
 * A realm search result: a status code plus the principals found. The codes are those of
 * com.meltatra.im.net.UserSearchReply.
 */
public class SearchReply implements RealmSearchResults {

    public final static int LIMIT_EXCEEDED = 1;
    public final static int OK = 2;
    public final static int BAD_SEARCHARGUMENT = 3;
    public final static int SEARCH_DISABLED = 4;
    public final static int ERROR = 5;

    private IMPrincipal[] _principals;
    private int _status;

    public SearchReply(int status, IMPrincipal[] principals) {
        _status = status;
        _principals = principals;
    }

    /**
     * May be null (bad argument, search disabled, error).
     */
    public IMPrincipal[] get() {
        return _principals;
    }

    public IMPrincipal[] getPrincipals() {
        return _principals;
    }

    public int getSearchStatus() {
        return _status;
    }
}

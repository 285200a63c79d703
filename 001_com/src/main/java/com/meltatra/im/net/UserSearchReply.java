/*
 * A serializable user search result: a status code from the constants below plus an array of
 * principals, which merge can grow with another reply's principals.
 */
package com.meltatra.im.net;

import java.io.Serializable;

public class UserSearchReply implements Serializable
{
    static final long serialVersionUID = -4410778136819545962L;

    private iIMPrincipal[] principals = null;
    private int searchStatus = 0;

    // search return status codes
    public final static int LIMIT_EXCEEDED = 1;
    public final static int OK = 2;
    public final static int BAD_SEARCHARGUMENT = 3;
    public final static int SEARCH_DISABLED = 4;
    public final static int ERROR = 5;

    public UserSearchReply (int status, iIMPrincipal[] principals)
    {
        this.principals = principals;
        this.searchStatus = status;
    }

    public iIMPrincipal[] getPrincipals ()
    {
        return (principals);
    }

    // see status codes defined above
    public int getSearchStatus ()
    {
        return (searchStatus);
    }

    /**
     * Builds a new array with this reply's principals first, then usr's; 2 plus 3 gives 5, with
     * usr's at indexes 2 to 4. The status code stays unchanged.
     */
    public void merge (UserSearchReply usr)
    {
        iIMPrincipal[] pp = usr.getPrincipals ();
        iIMPrincipal[] newpp = new iIMPrincipal[getPrincipals ().length +
                    pp.length];
        int i, j;

        for (i = 0; i < principals.length; i++) {
            newpp [i] = principals [i];
        }

        for (j = 0; j < pp.length; j++) {
            newpp [i++] = pp [j];
        }

        principals = newpp;
    }
}

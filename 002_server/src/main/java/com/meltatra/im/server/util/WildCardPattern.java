/*
 * Matches strings against a pattern in which '*' and whitespace split the text into tokens. The
 * pattern is reduced to one filter type: ANY accepts every non-blank input, EQUALS, STARTSWITH and
 * ENDSWITH compare with the first token only, and CONTAINS needs all tokens in order. Lower-cased
 * tokens are kept alongside the originals for matchIgnoreCase.
 */
package com.meltatra.im.server.util;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Wildcard pattern matching utilities.
 */
public class WildCardPattern{

    private int filterType;

    public final static int ANY=0;
    public final static int STARTSWITH=1;
    public final static int ENDSWITH=2;
    public final static int CONTAINS=7;
    public final static int EQUALS=4;

    private String[] tokens;
    private String[] lcTokens;

    /**
     * Sniffs pattern
     */
    public WildCardPattern(String pattern) {
        if (pattern==null || pattern.length()==0 || pattern.equals("*")) {
            filterType=ANY;
            return;
        }
        // "foo" gives one token and EQUALS. "foo*" gives ["foo"] and STARTSWITH, since trailing
        // empty strings are dropped. "*foo" keeps a leading empty token, so it stays CONTAINS.
        tokens=pattern.split("[*\\s]");
        lcTokens=pattern.toLowerCase().split("[*\\s]");
        filterType=CONTAINS;
        if (tokens.length==1) {
            if (pattern.equals(tokens[0])) {
                filterType=EQUALS;
            } else if (pattern.endsWith(tokens[0])) {
                filterType=ENDSWITH;
            } else if (pattern.startsWith(tokens[0])) {
                filterType=STARTSWITH;
            }
        }
    }

    /**
     * @param pattern a wildcard pattern
     * @param filterType filterType = EQUALS, STARTSWITH, END_SWITH, CONTAINS
     */
    public WildCardPattern(String pattern, int filterType) {
        // For ANY or an unknown type the tokens stay null, and both match methods return true for
        // any non-blank input.
        this.filterType=filterType;
        switch(filterType) {
            case EQUALS:
                tokens=new String[1];
                // EQUALS keeps the whole pattern, so any '*' in it is matched literally.
                tokens[0]=pattern;
                this.lcTokens=new String[1];
                this.lcTokens[0]=pattern.toLowerCase();
                break;
            case STARTSWITH:
            case ENDSWITH:
            case CONTAINS:
                this.tokens=pattern.split("[*\\s]");
                this.lcTokens=pattern.toLowerCase().split("[*\\s]");
                break;
        }
    }

    /**
     * Case sensitive match
     */
    public boolean match(String input) {
        // Blank or null input never matches, even under ANY.
        if (input==null || input.trim().length()==0) {
            return false;
        }
        if (filterType==ANY) return true;
        switch(filterType) {
            case STARTSWITH: return input.startsWith(tokens[0]);
            case ENDSWITH: return input.endsWith(tokens[0]);
            case EQUALS: return input.equals(tokens[0]);
            case CONTAINS: return matchTokens(input,tokens);
        }
        return true;
    }


    /**
     * Case insensitive match
     */
    public boolean matchIgnoreCase(String input) {
        if (input==null || input.trim().length()==0) {
            return false;
        }
        if (filterType==ANY) return true;
        String lcInput=input.toLowerCase();
        switch(filterType) {

            case STARTSWITH: 
                return lcInput.startsWith(lcTokens[0]);
            case ENDSWITH: 
                return lcInput.endsWith(lcTokens[0]);
            case EQUALS: 
                return lcInput.equals(lcTokens[0]);
            case CONTAINS:
                return matchTokens(lcInput,lcTokens);
        }
        return true;
    }

    private boolean matchTokens(String s, String[] t) {
        int index=0;
        // Each token must occur at or after the end of the previous one, and indexOf returns -1
        // when it does not. For "a*b", "xaxbx" finds a at 1 and b at 3, so it matches; "ba" finds
        // a at 1 and no b from 2 on, so it fails.
        for(int i=0;i<t.length;i++) {
            int newIndex=s.indexOf(t[i],index);
            if (newIndex < index) return false;
            index=newIndex + t[i].length();
        }
        return true;
    }

    public int getFilterType() {
        return filterType;
    }

    /**
     * Match set of text aginst this pattern. Ignorecase
     * @param inputSet a set of input text that need to be filtered against a/pattern.
     * @return String array of the inputs that match, or null if none match.
     */
    public String[] matchIgnoreCase(Set inputSet) {
        LinkedList v = new LinkedList();
        Iterator iter = inputSet.iterator();
        while(iter.hasNext()) {
            String id = (String)iter.next();
            if(matchIgnoreCase(id) == false) { continue; }
            v.add(id);
            // Under EQUALS at most one input is collected, the first match in the set's iteration
            // order.
            if(getFilterType() == WildCardPattern.EQUALS) { break; }
        }
        if(v.size() > 0) {
            String[] ra = new String[v.size()];
            int index = 0;
            Iterator iter1 = v.iterator();
            while(iter1.hasNext()) {
                ra[index++] = (String)iter1.next();
            }
            return ra;
        } else {
            // An empty result is reported as null, not as an empty array.
            return null;
        }
    }
}

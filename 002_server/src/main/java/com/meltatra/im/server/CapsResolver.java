package com.meltatra.im.server;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.x.disco.DiscoInfoQuery;

/**
 * Server-wide cache of entity capabilities: the disco#info features of each caps key
 * ("node#ver" or "node#ext"), learnt once from one client and shared by all.
 */
public class CapsResolver {
    private final Map _features = new HashMap();

    public synchronized void recordFeatures(DiscoInfoQuery query, String capsKey) {
        // Copies the features into a new set, so later changes to the query do not reach the
        // cache. Recording the same key again replaces the earlier set.
        _features.put(capsKey, new HashSet(query.getFeatures()));
    }

    /**
     * @return the features of capsKey, or null when they are not known yet
     */
    public synchronized Set getFeatures(String capsKey) {
        // Stays null until recordFeatures has run for this key.
        return (Set) _features.get(capsKey);
    }

    public boolean hasFeature(String capsKey, String feature) {
        Set features = getFeatures(capsKey);
        // An unknown key gives false, the same as a missing feature.
        return features != null && features.contains(feature);
    }
}

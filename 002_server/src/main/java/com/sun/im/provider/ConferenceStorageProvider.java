package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Persistent store of conference destinations (rooms or news channels) by id: their
 * configuration and affiliations as XML.
 */
public interface ConferenceStorageProvider {

    public boolean exists(String id);

    /**
     * Configuration and affiliations are then stored with the save methods, as two separate XML
     * documents.
     */
    public void create(String id) throws Exception;

    public void destroy(String id) throws Exception;

    /**
     * @return the ids matching a pattern, where "*" matches any text
     */
    public String[] search(String pattern);

    /**
     * @return the ids matching a pattern in the principal's domain, or in the default domain
     */
    public String[] search(CollaborationPrincipal principal, String pattern, boolean useDefaultDomain);

    /**
     * Affiliations and configuration are separate documents, so each is loaded and saved on its
     * own.
     */
    public String loadAffiliations(String id) throws Exception;

    public void saveAffiliations(String id, String xml) throws Exception;

    public String loadConfiguration(String id) throws Exception;

    public void saveConfiguration(String id, String xml) throws Exception;
}

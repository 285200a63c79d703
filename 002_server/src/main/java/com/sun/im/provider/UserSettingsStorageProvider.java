package com.sun.im.provider;

import com.sun.im.service.CollaborationPrincipal;

/**
 * Store of each user's settings as XML: roster, news roster, privacy lists and private XML by
 * namespace. The dynamic variants return what the directory adds to the stored settings.
 */
public interface UserSettingsStorageProvider {

    public String getRoster(CollaborationPrincipal user) throws Exception;

    /**
     * Only the stored part has a save method; the dynamic part comes from the directory and is
     * read on its own.
     */
    public String getDynamicRoster(CollaborationPrincipal user) throws Exception;

    public void saveRoster(CollaborationPrincipal user, String xml) throws Exception;

    public String getNewsRoster(CollaborationPrincipal user) throws Exception;

    public String getDynamicNewsRoster(CollaborationPrincipal user) throws Exception;

    public void saveNewsRoster(CollaborationPrincipal user, String xml) throws Exception;

    public String getPrivacy(CollaborationPrincipal user) throws Exception;

    public String getDynamicPrivacy(CollaborationPrincipal user) throws Exception;

    public void savePrivacy(CollaborationPrincipal user, String xml) throws Exception;

    /**
     * Private XML is kept per namespace, so each namespace is read and saved separately.
     */
    public String getPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception;

    public String getDynamicPrivateSettings(CollaborationPrincipal user, String namespace) throws Exception;

    public void savePrivateSettings(CollaborationPrincipal user, String namespace, String xml) throws Exception;
}

package com.sun.im.service;

/**
 * A principal that is a group.
 */
public interface CollaborationGroup extends CollaborationPrincipal {
}

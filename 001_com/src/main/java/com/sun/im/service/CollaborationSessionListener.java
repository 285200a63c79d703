package com.sun.im.service;

/**
 * Receives a session's asynchronous errors.
 */
public interface CollaborationSessionListener {

    void onError(CollaborationException e);
}

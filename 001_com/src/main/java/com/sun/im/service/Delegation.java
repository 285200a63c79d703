package com.sun.im.service;

/**
 * Implemented by the adapters: gives the object an adapter stands for.
 */
public interface Delegation {

    /**
     * Returns the wrapped library object as Object; cast it to use it.
     */
    Object getDelegatedObject();
}

package com.sun.im.service;

/**
 * A news channel.
 */
public interface NewsChannel {
}

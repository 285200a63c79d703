package com.sun.im.service;

/**
 * An invitation to a conference.
 */
public interface InviteMessage extends Message {
}

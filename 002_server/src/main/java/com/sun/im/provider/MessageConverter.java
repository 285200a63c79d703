package com.sun.im.provider;

import com.sun.im.service.MessagePart;

/**
 * Converts message content in place. Loaded by class name.
 */
public abstract class MessageConverter {

    /**
     * Works on the part itself and returns nothing; a failure is reported by throwing.
     */
    public abstract void convert(MessagePart part) throws Exception;
}

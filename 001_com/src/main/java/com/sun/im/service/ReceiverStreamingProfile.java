package com.sun.im.service;

/**
 * The receiving side's transfer options.
 */
public interface ReceiverStreamingProfile {
}

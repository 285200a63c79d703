package com.sun.im.service;

/**
 * Sends and receives content streams (file transfer).
 */
public interface StreamingService {

    /**
     * Offers a stream to a recipient with the given transfer methods.
     */
    ContentStream open(String recipient, String[] methods, SenderStreamingProfile profile,
            ContentStreamListener listener) throws CollaborationException;

    /**
     * Sets the listener that receives streams offered to the user.
     */
    void initialize(StreamingServiceListener listener) throws CollaborationException;

    /**
     * Adds or removes further listeners of offered streams.
     */
    void addStreamingServiceListener(StreamingServiceListener listener);

    void removeStreamingServiceListener(StreamingServiceListener listener);
}

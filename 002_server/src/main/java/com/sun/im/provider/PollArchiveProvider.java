package com.sun.im.provider;

import com.sun.im.service.Poll;

/**
 * An archive provider that also archives polls and their answers.
 */
public interface PollArchiveProvider {

    public void newPoll(String originator, Poll poll);

    /**
     * The answer is tied to its poll by pollId alone, not by the Poll object.
     */
    public void pollAnswer(String originator, String pollId, String answer);
}

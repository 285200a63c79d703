package com.meltatra.im.net;

/**
 * Topic message with reply permission and a refresh rate.
 */
public class TopicMsg extends Message
{
    static final long serialVersionUID = 1068621885187659154L;

    protected boolean replyAllowed = false;
    /**
     * Defaults to 0 until it is set.
     */
    protected long refreshRate;
    
    /**
     * Returns whether reply to this message is allowed or not.
     *
     * @return true if replies allowed, false otherwise
     */
    public boolean isReplyAllowed()
    {
	return replyAllowed;
    }

    /**
     * Sets whether reply to this message is allowed or not.
     *
     * @param replyAllowed true if replies allowed, false otherwise
     */
    public void setReplyAllowed(boolean replyAllowed)
    {
	this.replyAllowed = replyAllowed;
    }

    /**
     * Sets the update rate.
     *
     * @param rate 
     */
    public void setRefreshRate(long rate)
    {
	refreshRate = rate;
    }

    /**
     * Returns the published refresh rate of the message.
     *
     * @return rate 
     */
    public long getRefreshRate()
    {
	return refreshRate;
    }
}

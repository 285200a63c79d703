package com.meltatra.im.net;

/**
 * Queue message carrying alert, reply permission, reply correlation id, refresh rate and archive
 * flags.
 */
public class QueueMsg extends Message
{
    static final long serialVersionUID = -5399056880962202836L;
	protected long refreshRate;

    /**
     * All boolean flags default to false, and correlationMsgId to null, meaning the message is not
     * a reply.
     */
    protected boolean alert = false;
    protected boolean replyAllowed = false;
    protected String correlationMsgId = null;

    protected boolean archive = false;

    /**
     * Returns whether reply to this message is allowed or not.
     *
     * @return true if replies allowed, false otherwise
     */
    public boolean isReplyAllowed() {
	return replyAllowed;
    }

    /**
     * Sets whether reply to this message is allowed or not.
     *
     * @param replyAllowed true if replies allowed, false otherwise
     */
    public void setReplyAllowed(boolean replyAllowed) {
	this.replyAllowed = replyAllowed;
    }


    /**
     * Returns whether to alert when this message is received. 
     *
     * @return true if alert enabled, false otherwise
     */
    public boolean isAlert() {
	return alert;
    }

    /**
     * Sets whether to alert when this message is received.
     *
     * @param alert true if alert enabled, false otherwise
     */
    public void setAlert(boolean alert) {
	this.alert = alert;
    }
    
    /**
     * Returns message id of the message to which this message is the reply,
     * or null if it is not a reply.
     *
     * @return message id
     */
    public String getCorrelationMsgId() {
	return correlationMsgId;
    }

    /**
     * Sets the message id of message to which this is a reply.
     *
     * @param msgId message id
     */
    public void setCorrelationMsgId(String msgId) {
	correlationMsgId = msgId;
    }


    /**
     * Sets the update rate.
     *
     * @param rate 
     */
    public void setRefreshRate(long rate) {
	// No unit or range check is applied to the rate.
	refreshRate = rate;
    }

    /**
     * Returns the published refresh rate of the message.
     *
     * @return rate 
     */
    public long getRefreshRate() {
	return refreshRate;
    }

    /**
     * Sets whether archiving is enabled for this message.
     *
     * @param archive true if archiving enabled, false otherwise
     */
    public void setArchive (boolean archive) {
	this.archive = archive;
    }

    /**
     * Getter for the archive flag set by setArchive.
     */
    public boolean archiveEnabled () {
	return archive;
    }

} /** class QueueMsg **/

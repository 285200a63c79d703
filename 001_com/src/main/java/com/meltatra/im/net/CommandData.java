package com.meltatra.im.net;

import java.io.Serializable;

/**
 * One protocol frame: a command code and its arguments. Built by Command.create and
 * Command.createReply, sent and read by CommandToNet.
 */
public class CommandData implements Serializable {

    /**
     * Fixed serial version, so frames written before a recompile stay readable.
     */
    static final long serialVersionUID = 2604385212893610317L;

    public int command;
    /**
     * Arguments are serialized with the frame, so each must itself be serializable.
     */
    public Object[] args;
}

package com.sun.im.service;

/**
 * A rule on how a message is processed on its way: a condition and an action.
 */
public interface MessageProcessingRule {

    /** When the rule applies. */
    interface Condition {
    }

    /** What the rule does. */
    interface Action {
    }
}

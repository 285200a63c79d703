package com.sun.im.service;

/**
 * Reads a poll form (see Poll) and writes the replies to it.
 */
public class PollHelper {

    private Poll _poll;

    /**
     * @throws Exception if the text is not a poll form
     */
    public PollHelper(String poll) throws Exception {
        // A form that is not a poll fails here with Poll's CollaborationException.
        _poll = new Poll(poll);
    }

    public String getQuestion() {
        return _poll.getQuestion();
    }

    public int countAnswers() {
        return _poll.countAnswers();
    }

    public String getAnswer(int i) {
        return _poll.getAnswer(i);
    }

    public boolean isCustomAnswerAllowed() {
        return _poll._custom;
    }

    /**
     * Returns the reply form for an answer: in the "question" field when it is one of the
     * poll's answers, else in the "custom" field.
     */
    public String createResponse(String answer) throws CollaborationException {
        // Matching is exact and case-sensitive. Any unlisted answer goes to the custom field,
        // whatever isCustomAnswerAllowed() returns.
        boolean listed = false;
        for (int i = 0; i < _poll.countAnswers(); i++) {
            listed |= _poll.getAnswer(i).equals(answer);
        }
        // A null answer never matches, and escaping it throws NullPointerException.
        return "<x xmlns=\"" + Poll.NAMESPACE + "\" type=\"submit\">"
                + "<field var=\"id\"><value>" + Xml.escape(_poll.getPollID()) + "</value></field>"
                + "<field var=\"" + (listed ? "question" : "custom") + "\"><value>"
                + Xml.escape(answer) + "</value></field></x>";
    }
}

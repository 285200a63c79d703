/*
 * Wraps a topic and turns its connection events into news-channel listener calls. One constructor
 * creates the topic on the server, sets its ACL and opens it. Another attaches to an existing
 * topic and opens it. A third only holds a listed topic. Opening stores the listener, then creates
 * a connection on the topic, registers this object for changes and starts it. Without opening,
 * _listener stays null and any event is dropped.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Topic;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;

/**
 * A news channel (topic). Opened with a listener, it passes the topic's messages, the stored
 * ones first, and their removal to the listener.
 */
public class iIMNewsChannel implements NewsChannel, MessageListener {

    iIMSession _session;
    Topic _topic;
    NewsChannelListener _listener;

    /** Creates the topic, with the caller as its manager and defaultAccess for everyone else. */
    public iIMNewsChannel(iIMSession session, String destination, NewsChannelListener listener,
            int defaultAccess) throws CollaborationException {
        _session = session;
        _topic = new Topic(destination, session.connectionFactory.getServerName());
        // The topic is added on the server before its ACL is set and before any connection is
        // opened on it.
        session.connectionFactory.addTopic(_topic);
        DestinationAccessControlList acl = new DestinationAccessControlList();
        // The API access level is converted to the net level for everyone else, while the creating
        // user gets MANAGE.
        acl.setDefault(iIMSession.getNetAccessLevel(defaultAccess));
        acl.add(session.connectionFactory.getCurrentUser(), DestinationAccessControlList.MANAGE);
        session.connectionFactory.setDestinationACL(acl, _topic);
        open(listener);
    }

    public iIMNewsChannel(iIMSession session, Topic topic, NewsChannelListener listener) throws CollaborationException {
        _session = session;
        _topic = topic;
        open(listener);
    }

    /** A channel as listed, not opened. */
    public iIMNewsChannel(iIMSession session, Topic topic) {
        _session = session;
        _topic = topic;
    }

    private void open(NewsChannelListener listener) throws CollaborationException {
        // The listener is set before the connection starts, so the stored messages delivered on
        // start are not dropped.
        _listener = listener;
        Connection c = _session.connectionFactory.createConnection(_topic);
        c.addChangeListener(this);
        c.start();
    }

    public void messageAdded(MessageEvent e) {
        // Events for a channel that was never opened are ignored.
        if (_listener != null) {
            // Each net message is wrapped in an iIMMessage bound to this session before it reaches
            // the listener.
            _listener.onMessageAdded(new iIMMessage(_session, e.getMsg()));
        }
    }

    public void messageDeleted(MessageEvent e) {
        if (_listener != null) {
            // A removal passes only the message id, not a message.
            _listener.onMessageRemoved(e.getMsgId());
        }
    }
}

package com.meltatra.im.server;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * The calendar agent's link to the JMS broker: one connection, and on it a consumer with its own
 * CalendarMessageListener for each calendar topic. A lost connection is opened again, every
 * RETRY_INTERVAL ms until the broker answers.
 */
class JMSCalendarMessageListener implements ExceptionListener {

    static final long RETRY_INTERVAL = 10000;

    private final String _url;
    private final Map _topics;
    private Connection _connection;
    private boolean _reconnecting = false;

    /**
     * @param url the broker URL
     * @param topics topic name to the parameter string of its listener (or null)
     */
    JMSCalendarMessageListener(String url, Map topics) {
        _url = url;
        _topics = topics;
    }

    /**
     * Connects to the broker and subscribes every topic.
     */
    synchronized void connect() throws Exception {
        Connection c = new ActiveMQConnectionFactory(_url).createConnection();
        // On any failure the half-built connection is closed before rethrowing, and _connection
        // keeps its previous value.
        try {
            c.setExceptionListener(this);
            Session session = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Iterator i = _topics.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                String name = (String) e.getKey();
                Topic topic = session.createTopic(name);
                MessageConsumer consumer = session.createConsumer(topic);
                // Each topic gets its own listener, holding the topic name and the parameter
                // string configured for it, which may be null.
                consumer.setMessageListener(new CalendarMessageListener(this, name, (String) e.getValue()));
            }
            // Delivery starts only after every consumer has its listener, so no message arrives
            // before a listener is set.
            c.start();
        } catch (Exception e) {
            c.close();
            throw e;
        }
        // _connection is assigned only once the connection is fully set up.
        _connection = c;
        Log.info("[JMSCalendarMessageListener] connected to " + _url);
    }

    /**
     * The broker connection failed.
     */
    public void onException(JMSException e) {
        Log.warning("[JMSCalendarMessageListener] connection to " + _url + " failed: " + e);
        connectionClosed();
    }

    /**
     * Drops the connection and connects again in a thread of its own (a listener must not close
     * its own connection).
     */
    void connectionClosed() {
        synchronized (this) {
            // The flag lets overlapping failure reports start a single reconnect thread. It is
            // cleared only after connect succeeds.
            if (_reconnecting) {
                return;
            }
            _reconnecting = true;
        }
        new Thread("agent-calendar:reconnect") {
            public void run() {
                try {
                    if (_connection != null) {
                        _connection.close();
                    }
                } catch (JMSException e) {
                    // already gone
                }
                // Retries without limit, every RETRY_INTERVAL (10000 ms, i.e. 10 s), until the
                // broker accepts.
                while (true) {
                    try {
                        connect();
                        break;
                    } catch (Exception e) {
                        Log.warning("[JMSCalendarMessageListener] cannot connect to " + _url + ": " + e);
                    }
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                synchronized (JMSCalendarMessageListener.this) {
                    _reconnecting = false;
                }
            }
        }.start();
    }
}

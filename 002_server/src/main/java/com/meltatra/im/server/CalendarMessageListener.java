package com.meltatra.im.server;

import com.sun.comclient.calendar.DateTime;
import com.sun.comclient.calendar.VEvent;
import com.sun.comclient.calendar.VTodo;
import com.sun.comclient.calendar.socs.SOCSEvent;
import com.sun.comclient.calendar.socs.SOCSTodo;

import java.io.StringReader;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;
import javax.jms.Topic;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JIDFormatException;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.MessagePart;
import org.netbeans.lib.collab.NotificationService;

class CalendarMessageListener implements MessageListener {
    
    String _subject = "calendar.alarm";
    String _originator;
    Topic _topic;
    boolean _isTodo = false;
    
    /**
     * The factory that created this listener. It is told when the connection closes.
     */
    JMSCalendarMessageListener fac;
    
    public CalendarMessageListener(JMSCalendarMessageListener factory, String topic, String param) throws Exception {
	fac = factory;
	String originator = null;
	if (param != null) {
	    StringTokenizer st = new StringTokenizer(param, "&");
	    while (st.hasMoreTokens()) {
		String s = st.nextToken();
		int i = s.indexOf('=');
		if (i > 0) {
		    String key = s.substring(0, i);
		    if (key.equals("originator")) {
			originator = s.substring(i+1);
		    } else if (key.equals("eventtype")) {
			_subject = s.substring(i+1);
                        if (_subject.endsWith(".todo")) {
                            _isTodo = true;
                        }
		    }
		}
	    }
	}
	_initOriginator(originator);
    }
    
    public void onMessage(Message msg) {
	// A null message is treated as the connection closing, not as a notification.
	if (msg == null) {
	    fac.connectionClosed();
	    return;
	}
	TextMessage tMsg = (TextMessage)msg;
  try {

    if (Log.dbgon()) {
      Log.debug("Received a message : "+tMsg.getText());
    }
    boolean isTodo = _isTodo;
    if (!isTodo) {
      String type = msg.getStringProperty("comptype");
      if ((type != null) && type.equalsIgnoreCase("todo")) {
         isTodo = true;
      }
    }
    // get UID from the calendar notification
    String calid = msg.getStringProperty("calid");
    // Messages without "calid" are dropped. For "alice:work", uid becomes "alice" and then,
    // lacking '@', alice@<server domain>.
    if (calid != null) {
      int colon = calid.indexOf(':');
      String uid = calid;
      if (colon > 0) {
        uid = calid.substring(0,colon);
      }
      JMSManager jmsmanager = JMSManager.getInstance();
      if (uid.indexOf('@') < 0) {
        uid = uid + '@' + jmsmanager.getServerDomainName();
      }
      if (Log.dbgon()) {
        Log.debug("UID "+uid);
      }
      // The subject gets the suffix that matches the kind. For example, "calendar.alarm" becomes
      // "calendar.alarm.event" for an event.
      String subject = _subject;
      if (isTodo) {
        if (!subject.endsWith(".todo")) {
          subject = subject + ".todo";
        }
      } else {
        if (!subject.endsWith(".event")) {
          subject = subject + ".event";
        }
      }
      String content = getTextCalendarContent(tMsg.getText(),isTodo);
      // get end date if it is an event!
      
      DateTime expireAt = null;
      if (subject.endsWith(".event")) {
        try {
          //strip the embedded VCALENDAR tag before passing it to parser.
          String s = content;
          // Only the VEVENT block is parsed, and eindex+10 keeps the ten characters of
          // "END:VEVENT". If the block starts at index 0 or the markers are missing, the whole
          // content is parsed.
          int bindex = content.indexOf("BEGIN:VEVENT");
          int eindex = content.indexOf("END:VEVENT");
          if (bindex > 0 && eindex > bindex) {
            s = content.substring(bindex, eindex+10);
          }
          VEvent c = new VEvent(s);
          expireAt = c.getEndTime();
        }catch(Exception e1) {
          Log.printStackTrace(e1);
        }
      }
      NotificationService nService = jmsmanager.getNotificationService();
      if (nService != null) {
        try {
          org.netbeans.lib.collab.Message m = nService.createMessage(uid);
          MessagePart mp = m.newPart();
          mp.setContent(content, "text/calendar");
          m.addPart(mp);
          m.setHeader("subject", subject);
          if (expireAt != null) {
            if (Log.dbgon()) {
              Log.debug("Calendar reminder expires At: "+expireAt);
            }                            
            m.setExpirationDate(expireAt.getTime());
          }
          nService.sendMessage(m,null);
        } catch (CollaborationException e) {
          Log.error("Unable to send the message "+tMsg.getText());
          Log.printStackTrace(e);
        }
      }
      else {
        // With no notification service the notification is logged and lost.
        Log.error("Unable to send the message "+tMsg.getText());
      }
    }
    
  } catch (JMSException e) {
    Log.printStackTrace(e);
  }
    }
    
    
    /**
     * Converts only when "<?xml" appears within the first 12 characters, and otherwise returns the
     * text unchanged. Parsing uses the JVM default time zone. A null parse result or any exception
     * returns the original text.
     */
    private String getTextCalendarContent(String text,boolean todo) {
  try {
    int i = text.indexOf("<?xml");
    if (i < 0 || i >= 12)
      return text;
    StringReader strReader = new StringReader(text);
    TimeZone tz = TimeZone.getDefault();
    if (todo) {
      VTodo c = SOCSTodo.parse(strReader, tz);
      if (c != null) {
        return c.toRFC2445();
      }
    } else {
      VEvent c = SOCSEvent.parse(strReader, tz);
      if (c == null) {
        return text;
      }
      return c.toRFC2445();
  }
  }catch(Exception e) {
    Log.printStackTrace(e);
  }
  return text;
  }
    
    /**
     * Builds the originator as name + "." + server host name, so "cal" becomes "cal.<host>". If
     * that is not a valid JID, or no originator was given, it uses "agent-calendar.<host>"
     * instead.
     */
    private void _initOriginator(String originator) throws Exception {
	// originator
	if (originator != null) {
          _originator = originator+"."+JMSManager.getInstance().getServerHostPort().getHostName();
          JID origJID = null;
          try {
            origJID = new JID(_originator);
          }catch (JIDFormatException jfe) {
            if (Log.dbgon()) {
              Log.debug("originator is not in a valid jid format: "+_originator);
            }
            _originator = "agent-calendar"+"."+JMSManager.getInstance().getServerHostPort().getHostName();
            if (Log.dbgon()) {
              Log.debug("Falling back to default originator: "+_originator);              
            }
          }
	} else {
	    _originator = "agent-calendar"+"."+JMSManager.getInstance().getServerHostPort().getHostName();
	}
	if (Log.dbgon()) {
	  Log.debug("Originator : "+_originator);
	}
    }
    
}

/*
 * Wraps one conference for the command-line test client and listens to it, printing each incoming
 * message and each conference event to standard output. Each constructor reaches the conference a
 * different way: creating, joining or looking up a public conference by name, setting up a new
 * conference, joining a given Conference, or holding only a name with no session. In every case
 * the destination name sets _private; a name starting with "." is treated as a private chat.
 */
package com.meltatra.im.client.api.test;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSession;
import com.sun.im.service.Message;

import java.util.ArrayList;

public class iIMCLIConference implements ConferenceListener {
    String _uid = null;
    String _name;
    Conference _conf;
    ConferenceSession _confSession;
    boolean   _private = true;
    
    public iIMCLIConference(String uid, ConferenceSession s, String name, boolean create, boolean join) throws Exception {
        _uid = uid;
        _confSession = s;
        // The create flag takes precedence over join; with neither set, the public conference is
        // only looked up and not joined.
        if(create) {
            _conf = s.setupPublicConference(name, this, 16);
        } else if(join){
            _conf = s.joinPublicConference(name, this);        	
        } else {
            _conf = s.getPublicConference(name);            
        }

        // A null result, such as a failed lookup, becomes a NoSuchConferenceException, so a built
        // object from this constructor always has a conference.
        if(_conf != null) {
            _name = _conf.getDestination();
            _private = false;
        } else {
            throw new NoSuchConferenceException("Conference "+name+" does not exist");
        }
    }
    public iIMCLIConference(String uid, ConferenceSession s) throws Exception {
        _uid = uid;
        _confSession = s;
       
        _conf = s.setupConference(this, 16);
         
        _name = _conf.getDestination();
        if(!_name.startsWith(".")) {
            _private = false;
        }
    }

    
    public iIMCLIConference(String uid, ConferenceSession s, Conference c) throws Exception {
         _uid = uid; 
        this._confSession = s;
        _conf = c;
         c.join(this);
         _name = _conf.getDestination();
         if(!_name.startsWith(".")) {
             _private = false;
         }
    }
    
    /**
     * Only the name is kept here; _conf and _confSession stay null, so getConference returns null
     * for such an object.
     */
    public iIMCLIConference(String uid, String name) throws Exception {
        _uid = uid;
        this._name = name;
        if(!_name.startsWith(".")) {
            _private = false;
        }
    }
    
    public void onMessageAdded(Message message) {
            // Private conferences are labelled "chat" rather than by their destination name.
            if(_private) {
                System.out.println("[" + _uid + ":chat] message added -- "+message.getHeader("subject"));                
            } else {
                System.out.println("[" + _uid + ":" + _name+ "] message added -- "+message.getHeader("subject"));
            }
            iimtalk.printMessage(message);
    }

	public void onModeratedMessageAdded(Message message) {
		
	}

	public void onModeratedMessageStatus(Message message, int action, String reason) {
		
	}
	
	/**
	 * Parses the event text into tuples and prints the recipient, destination and status of each;
	 * an unparseable event terminates the process.
	 */
	public void onEvent(String event)
	{
		ConferenceEventHelper ch = null;
		
		try {
			ch = new ConferenceEventHelper(event.toString()); 
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		ArrayList tuples = (ArrayList)ch.getTuples();
		
		for(int i=0; i< tuples.size(); i++)
		{
			ConferenceEventTuple t = (ConferenceEventTuple)tuples.get(i);
			
			try {
				System.out.println("\n[ConferenceEvent Received] Recipient=<"+_confSession.getPrincipal().getUID()+">" 
				+ " Destination=<"+t.destination+">"
				+ " status=<"+t.status+">");
			} catch (Exception e) {
				// The first failure ends the loop, so any remaining tuples are not printed.
				System.out.println("Exception: " + e);
				break;
			}
		}
	}

	public void onError(CollaborationException e) {
		
	}
	
	public Conference getConference() {
		return _conf;
	}
}

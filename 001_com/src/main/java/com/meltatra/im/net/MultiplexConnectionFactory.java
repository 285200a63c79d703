/*
 * Runs the client protocol over one numbered channel of a shared MultiplexSocket instead of its
 * own socket. connect blocks until the peer's hello has arrived and then sends a HELLO of its own.
 * sendCommand writes a command and waits on this object until onReply stores the answer and calls
 * notify. close and closed clear connected and wake every waiting thread, so blocked callers end
 * with an error instead of waiting forever.
 */
package com.meltatra.im.net;

import com.sun.im.service.AuthenticationException;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.TimeoutException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Properties;

public class MultiplexConnectionFactory extends ConnectionFactory {

  private int _channel;
  private MultiplexSocket _socket;
  private CommandData _reply = null;

  public MultiplexConnectionFactory(int channel,
    MultiplexSocket s, Properties p) 
  {
    super( p );
    _socket = s ;
    _channel = channel;
  }

    
  public void connect() 
    throws UnknownHostException, IOException, CollaborationException {

    // Set before waiting, so the loop can later tell a hello that arrived apart from a close,
    // which resets the flag to false.
    connected = true ;

    // Waits until bReceivedHello is set or until close or closed clears connected and notifies
    // receivedHello.
    synchronized (receivedHello) {
        while (!bReceivedHello && connected) {
    	    try {
	          receivedHello.wait();
	        } catch (Exception e) { }
		}
	}

    if (!connected)
        throw new NetIOException("Error occured before receiving hello");

    sayHello();
  }


  void sayHello() throws IOException, CollaborationException {
    CommandData cd = Command.create(Command.HELLO, "3.0", 
				  VERSION, ConnectionFactory.VERSION, "");
    try {
        sendCommand( cd ) ;
    } catch (CollaborationException e) {
        // A failure while sending HELLO is passed to _close with a reason instead of being thrown
        // to the caller of connect.
        _close("protocol error at hello phase", false, 0 );
    }
  }

   
  public Config login() throws CollaborationException, AuthenticationException {
    return _login() ;
  }


  public void close() {

    connected = false;

    synchronized (receivedHello) {
        receivedHello.notifyAll();
    }

    try {
      _socket.close(_channel);
    } catch (Exception e) {
    }
  }

  protected synchronized void closed(String reason) {
    connected = false;

    // Wakes a sendCommand that is waiting on this object, so it sees connected as false and throws
    // "Channel closed by server".
    notify();
    synchronized (receivedHello) {
        receivedHello.notifyAll();
    }

    fireConnectionLost(reason, 0);
  }

  /**
   * Send a command. (protected by the reply mutex)
   */
  public CommandData sendCommand(CommandData cd)
      throws CollaborationException {

    int timeouts = 0;
    CommandData replyCode = null;

    // replyLock lets only one command wait for a reply at a time, so the single _reply slot
    // belongs to that command.
    synchronized (replyLock)  {

        synchronized (this) {
            _reply = null;
        }

        writeCommand(cd);

        while (_reply == null && connected) {
            // timeouts reaches 5 on the fifth pass, so the wait is at most four waits of 5000 ms,
            // which is 20 seconds. A notify from onReply or closed ends a wait early.
            if (++timeouts > 4) {

                _reply = null;
                _pendingCommand = null;

                throw new TimeoutException(
                    "Timeout while waiting for server response to "
                     + Command.toString(cd));
            }
            synchronized (this) {
                try {
                    wait(5000L);
                } catch (Exception e) {
                    System.err.println("WAIT interrupted "+e);
                }
		    }
            if (!connected)
                throw new CollaborationException("Channel closed by server");
        }

        replyCode = _reply;
        _reply = null;
    }

    if (replyCode == null)
        throw new CollaborationException("Command interrupted");
    // A reply whose code is not zero is turned into an exception that carries the server's reply
    // string.
    if (Command.getReplyCode(replyCode)!=0)
        throw new CollaborationException(Command.getReplyString(replyCode));

    return replyCode;
  }


  /**
   * Write the command over the network, blocks 'till ok.
   */
  void writeCommand(CommandData cd) throws CollaborationException {
    try {
        _socket.writeCommand(_channel   , cd);
	} catch (IOException e){
          throw new CollaborationException(e.toString()); 
	}
    }


    /**
     * Called with the reply for this channel. notify wakes the thread waiting in sendCommand.
     */
    synchronized void  onReply(CommandData cd) {
        if (_reply != null) {
            System.err.println(
	        "ERROR: <" + _channel+ "> writing over last reply: "+
                 Command.toString(((Integer) _reply.args[0]).intValue()));
        }
        _reply = cd;
        notify();
    }
}

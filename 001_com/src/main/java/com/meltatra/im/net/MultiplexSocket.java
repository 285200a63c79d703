/*
 * Opens one TCP connection to a server and carries many numbered channels over it, each owned by a
 * MultiplexConnectionFactory held in a fixed-size slot array. Outgoing frames (HELLO on connect,
 * NEW, DATA, CLOSE, BYE) are written while holding the lock on the shared buffered output stream,
 * so frames from different threads do not interleave. A MultiplexReader thread started by the
 * constructor reads incoming frames. It hands DATA to the slot's factory through pooled
 * InputRunner objects given to the worker, and frees slots on CLOSE or BYE. The owning
 * MultiplexSocketFactory is told to drop this socket when the server sends BYE or a read fails.
 */
package com.meltatra.im.net;

import com.sun.im.service.util.Worker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.EmptyStackException;
import java.util.Properties;
import java.util.Stack;

/**
 * MultiplexSocket represents a TCP/IP connection to a server.
 * Multiple sub-connections can be multiplexed over this Socket.
 */

class MultiplexSocket extends Socket
{
    /**
     * Indexed by channel ID; a null slot is free.
     */
    private MultiplexConnectionFactory[] _channel = null;
    private int _numChannels = 0;
    /**
     * Slot just after the last one allocated; createChannel starts its search here so IDs rotate
     * instead of reusing the lowest free slot at once.
     */
    private int _lastIndex;
    private int _capacity;
    private InetAddress _host;
    private int _port;
    private DataOutputStream _dataos = null;
    private CommandToNet c2n = new CommandToNet(true);
    private MultiplexReader _reader = null;
    private Worker _worker;
    /**
     * Pool of finished InputRunner objects reused by getRunner.
     */
    private Stack _runners = new Stack();
    private MultiplexSocketFactory _factory = null;

    // commands sent to server and received from server

    public static final byte CMD_NEW    = 1;
    public static final byte CMD_CLOSE  = 2;
    public static final byte CMD_DATA   = 3;
    public static final byte CMD_HELLO  = 4;
    public static final byte CMD_BYE    = 5;

    /**
     * The superclass constructor connects at once, and the three-byte HELLO frame (command, 3, 0)
     * is flushed before the reader starts.
     */
    public MultiplexSocket (MultiplexSocketFactory factory, InetAddress host, 
			    int port, int capacity)
    throws IOException
    {
	super (host, port);

	_factory = factory;
	_channel = new MultiplexConnectionFactory [capacity];
	_capacity = capacity;
	_host = host;
	_port = port;
	_worker = new Worker (2);

        _dataos = new DataOutputStream (
            new BufferedOutputStream (getOutputStream ()));
	
	synchronized (_dataos) {
	    _dataos.writeByte (CMD_HELLO);
	    _dataos.writeByte (3);
	    _dataos.writeByte (0); 	
	    _dataos.flush ();
	}

        DataInputStream datais = new DataInputStream (
            new BufferedInputStream (getInputStream()));
        
        _reader = new MultiplexReader (this, datais);
        _reader.start ();
    }

    /**
     * A pooled runner is reinitialised with the new target and data; an empty stack throws
     * EmptyStackException, which is the cue to allocate a fresh one.
     */
    private InputRunner getRunner (ConnectionFactory cf, CommandData cd) 
    {
	InputRunner runner = null;

	try {
	    runner = (InputRunner) _runners.pop ();
	    runner.initialize (cf, cd);
	} catch (EmptyStackException e) {
	    runner = new InputRunner (cf, cd);
	}

	return runner;
    }

    /**
     * Checks each slot once, starting at _lastIndex and wrapping. For example, with capacity 4 and
     * _lastIndex 3, it checks slots 3, 0, 1 and 2. The first free slot is claimed and announced
     * with a NEW frame of the index and the raw address bytes; null means every slot is taken.
     */
    public synchronized MultiplexConnectionFactory createChannel (
	InetAddress addr, int port, Properties props)
    throws IOException
    {
	for (int i = 0; i < _capacity; i++) {
	    int index = (i + _lastIndex) % _capacity;

	    if (_channel [index] == null) {
		MultiplexConnectionFactory cf = 
		    new MultiplexConnectionFactory (index, this, props);
		_channel [index] = cf;
		// This can equal _capacity; the modulo above wraps it back to 0 on the next call.
		_lastIndex = index + 1;
		_numChannels++;
		// tell server to create new channel
		synchronized (_dataos) {

		    try {
			_dataos.write(CMD_NEW);
			_dataos.writeInt (index);
			_dataos.write (addr.getAddress());
			_dataos.flush ();
		    } catch (IOException e) {
			// Rolls back the slot and count so the socket does not report a channel the server
			// never heard of.
			_numChannels--;
			_channel [index] = null;
			throw e;
		    }
		}
		return cf;
	    }
	}

	return (null);
    }

    /**
     * True once more than half the slots are used; with capacity 256, the 129th channel makes it
     * true, and findSocket then passes this socket over.
     */
    public boolean isPrettyFull ()
    {
	return ((_numChannels * 2) > _capacity) ? true : false;
    }

    public boolean matches (InetAddress host, int port)
    {
	return (_port == port && host.equals (_host));
    }
    
    /**
     * Order: BYE is flushed, output closed, reader asked to stop and joined, then the worker is
     * stopped, the pool emptied and the socket closed; a failed join is ignored.
     */
    public void close () throws IOException
    {
        // notify other end
	synchronized (_dataos) {

	    _dataos.writeByte (CMD_BYE);
	    _dataos.flush ();
	}

        _dataos.close ();
        _reader.shutdown ();

        try {
            _reader.join ();
        }
        catch (Exception e) {
        }

	_worker.stop ();
	_runners.clear ();
	super.close ();
    }

    /**
     * Frees the slot locally first, then sends a CLOSE frame with the ID.
     */
    public void close (int channelID) throws IOException
    {
	deleteChannel (channelID);

	synchronized (_dataos) {
	    _dataos.write (CMD_CLOSE);
	    _dataos.writeInt (channelID);
            _dataos.flush ();
	}
    }

    private boolean isChannelIndex (int channelID)
    {
	// Guards channel IDs read from the network before they index _channel.
	return (channelID >= 0 && channelID < _channel.length);
    }

    /**
     * Synchronized on this, like createChannel, so slot and count change together.
     */
    private synchronized void deleteChannel (int channelID)
    {
	_channel [channelID] = null;
	_numChannels--;
    }

    public void writeCommand (int channelID, CommandData cd) throws IOException
    {
	synchronized (_dataos) {

	    _dataos.write (CMD_DATA);
	    _dataos.writeInt (channelID);
	    c2n.sendCommand (_dataos, cd);
	}
    }

    /**
     * Delivers one received command to its channel's factory off the reader thread, then returns
     * itself to _runners for reuse.
     */
    class InputRunner implements Runnable
    {
        private CommandData _cd;
	private ConnectionFactory _cf;

	InputRunner (ConnectionFactory cf, CommandData cd) 
	{
	    _cd = cd;
	    _cf = cf;
	}

	void initialize (ConnectionFactory cf, CommandData cd) 
	{
	    _cd = cd;
	    _cf = cf;
	}

	public void run ()
	{
	    _cf.handleCommand (_cd);
	    _runners.push (this);
	}
    }

    class MultiplexReader extends Thread
    {
        private DataInputStream _datais;
        private boolean _shutdown = false;
	MultiplexSocket _socket;

        public MultiplexReader (MultiplexSocket socket, DataInputStream datais)
        {
            this._datais = datais;
	    this._socket = socket;
        }

        public void shutdown ()
        {
            _shutdown = true;
        }

        /**
         * Loops one command byte at a time until shutdown is set by close, a BYE, or an exception;
         * end of stream makes readByte throw, which lands in the catch.
         */
        public void run ()
        {
            while (!_shutdown) {
		try {
		    byte cmd = _datais.readByte ();

		    switch (cmd) {
		    case CMD_CLOSE:
			int channel = _datais.readInt ();

			if (isChannelIndex (channel) && _channel [channel] != null) {
			    // notify connection factory
			    _channel [channel].closed 
				("Connection closed by server");
			    deleteChannel (channel); 
			}
			break;
		    case CMD_DATA:
			channel = _datais.readInt ();
			// The body is read even for an unknown channel, so the stream stays aligned on the
			// next frame.
			CommandData cd = c2n.readCommand (_datais);

			if (isChannelIndex (channel) && _channel [channel] != null) {
			    InputRunner runner = getRunner (_channel [channel], cd);

			    _worker.addRunnable (runner);
			} else {
			    System.err.println ("received data " + 
				Command.toString (cd) +
				" for non-existant channel " + channel);
			}
			break;
		    case CMD_HELLO:
			// the two bytes following HELLO are ignored
			_datais.readByte ();
			_datais.readByte ();
			break;
		    case CMD_BYE:
			// server closes the connection: close all channels
			_factory.remove (_socket);
			for (int index = 0; index < _channel.length; index++) {
			    if (_channel [index] != null) {
				// notify connection factory
				_channel [index].closed 
				    ("Connection closed by server");
				deleteChannel (index); 
			    }
			}
			// close self
			_shutdown = true;
			break;
		    default:
			System.err.println ("Unexpected command " + cmd);
			break;
		    }
		} catch (Exception e) {
		    // Each open channel receives the exception text as its close reason.
		    _factory.remove (_socket);

		    for (int index = 0; index < _channel.length; index++) {
			if (_channel [index] != null) {
			    _channel [index].closed (e.toString ());
			}
		    }

		    // close self
		    _shutdown = true;
		    break;
		}
	    }

	    try {
		_datais.close ();
		_datais = null;
	    } catch (Exception e) {
	    }
        }
    }
}

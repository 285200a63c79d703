/*
 * Runs one multiplexed socket connection on which many client channels share a single stream of
 * framed commands (open, close, data, hello, bye and info). The constructor wraps the blocking
 * channel in buffered InStream/OutStream helpers and starts a dedicated thread that runs run(),
 * which parses each frame and creates, feeds or removes MultiplexChannel entries in a table
 * indexed by channel id modulo _channelMod. Outbound frames from send, close, sendHello,
 * infoResponse and sendBye are written under this object's monitor so frames from different
 * threads never interleave. A periodic TickleTask checks channel sessions for inactivity, and
 * PeerUpdater pushes session state to a newly added peer. When the read loop ends, the socket,
 * every open channel, the timer task and the parent listener are shut down in turn.
 */
package com.meltatra.im.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.TimerTask;

import org.jabberstudio.jso.Packet;
import org.netbeans.lib.collab.util.Worker;

class MultiplexSocketManager extends ServerSocketListener implements Runnable
{
	private static final byte CMD_NEW				= 1;	// Command to open a new  channel
	private static final byte CMD_CLOSE			= 2;  // Command to close a channel
	private static final byte CMD_DATA			= 3;	// Command indicating data for the channel
	private static final byte CMD_HELLO			= 4;	// Command used for protocol negotiation
	private static final byte CMD_BYE			= 5;	// Command indicating the connection should be closed
	private static final byte CMD_INFO			= 6;	// Command informing maxchannels and MUX version

	private SocketChannel   socketChannel;
    private InStream        is;

    /**
     * Inbound buffer kept in read mode; the constructor sets its limit to zero so the first read
     * always pulls from the socket.
     */
    private ByteBuffer in   = ByteBuffer.allocateDirect( 32768 );
    private OutStream       os;
    /**
     * Outbound buffer kept in write mode; OutStream.flush flips it, writes it and clears it back.
     */
    private ByteBuffer out   = ByteBuffer.allocateDirect( 32768 );
	/**
	 * Channel table, null until a HELLO arrives; a channel with id n lives in slot n %
	 * _channelMod.
	 */
	private MultiplexChannel[]	channels;
	private static int _maxChannels	= 5000;
	/**
	 * Modulus for channel slots, volatile because the reader thread replaces it on a version 4+
	 * HELLO while sender threads read it. Its initial value already reflects the configured
	 * maximum, since the static block runs before any instance is built.
	 */
	private volatile int _channelMod = _maxChannels + 2;
	private int minorVersion;
	private int majorVersion;
	private MultiplexSocketListener parent;
	private TimerTask _tickleTask = null;
	Worker _worker = ThreadPoolManager.getWorker();
	/**
	 * Bytes handed to channels but not yet reported consumed; incremented by the reader thread and
	 * reduced through bytesConsumed.
	 */
	private volatile long _bufferedBytes = 0;
	private static byte[] tic;

	static
	{
		ServerConfig sc = ServerConfig.getServerConfig();
		// Maximum sessions from configuration, default 5000; it sizes the table only for peers
		// speaking protocol version 3 or lower.
		_maxChannels = sc.getIntegerConfigValue("iim_mux.maxsessions", 5000);
		tic = new byte[] { 32, 32 };
	}

	// **** implements ServerSocketListener ****
	protected void addRunnable(Runnable r)
	{
		// The worker returns a count, which is logged only.
		int n = _worker.addRunnable(r);
		if (Log.dbgon())
		{
			Log.debug("MultiplexManager#" + hashCode() + " addRunnable: " + n);
		}
	}

	// **** implements ServerSocketListener ****
	protected void bytesConsumed(long l)
	{
		// Balances the increment done in run() when DATA is handed to a channel, so the buffered
		// total tracks data still awaiting processing.
		_bufferedBytes -= l;
	}

	/**
	 * Timer task that replays the state of every available local session to one newly joined peer
	 * server.
	 */
	class PeerUpdater extends TimerTask
	{
		private PeerServer _peer;

		PeerUpdater(PeerServer peer)
		{
			_peer = peer;
		}

		public void run()
		{
			Log.info("MultiplexManager#" + hashCode() + " updating new peer: " + _peer.getPeerID());
			if (channels != null)
			{
				if (Log.dbgon())
				{
					Log.debug("MultiplexManager#" + hashCode() + " addin peer " + _peer.getPeerID());
				}
				for (int i = 0; i < channels.length; i++)
				{
					MultiplexChannel ch = channels[i];
					// Only occupied slots whose session reports itself available are replayed.
					if (ch != null && ch.session.isAvailable())
					{
						XMPPComponentSession component = null;
						try {
							// Any failure resolving the session's inbound target as a component
							// leaves component null, so the session is then treated as an ordinary
							// client.
							component = XMPPComponent.get(ch.session.getStream().getInboundContext().getTo());
						} catch(Exception ex) {

						}

						// Presence is sent for every session, component or not, before the branch
						// below.
						_peer.send(ch.session.getPresence());
// if this is a component, we do not support blocking component clients.
						if (null != component) {
							component.updatePeer(_peer);
						} else {
							// A session with no active privacy list sends a null name, and a
							// packet is sent only if one is created for it.
							String listName = null != ch.session.getActivePrivacyList() ? ch.session.getActivePrivacyList().getName() : null;
							Packet privacyPacket = AbstractHandler.createActivePrivacyListPacket(ch.session.getJID(), listName);
							if (null != privacyPacket) {
								_peer.send(privacyPacket);
							}
							ch.session.mirrorDistributedMemberships(_peer);
						}
					}
				}
			}
			Log.info("MultiplexManager#" + hashCode() + " new peer updated: " + _peer.getPeerID());
		}
	}

	protected Socket socket()
	{
		// Lets the listener base class reach the underlying socket of the channel.
		return socketChannel.socket();
	}
	
	protected MultiplexSocketManager( SocketChannel socketChannel, NetworkAccessPoint nap, MultiplexSocketListener parent)
    	throws Exception
	{
		_nap = nap;
		this.socketChannel = socketChannel;
		this.parent = parent;
		// The socket is initialised by the access point before the streams are built around it.
		initialize();
		_nap.initSocket(socketChannel);
		if (!socketChannel.isBlocking())
		{
			Log.warning("Non blocking socket in MultiplexSocketManager - could result in errors");
		}
		try
		{
			is = new InStream(in, socketChannel);
			// An empty read window means InStream.readByte and friends refill from the socket on
			// their first call instead of returning stale buffer contents.
			in.limit( 0 );
			os = new OutStream(out, socketChannel);
			// The reader thread starts here, so building the object is enough to begin serving the
			// connection.
			Thread t = new Thread(this);
			t.start();
		} catch (Exception e)
		{
			Log.error("Cannot open multiplex socket streams");
		}

	}

	public void start()
	{
		// The reader thread is started by the constructor; calling this fails whenever assertions
		// are enabled.
		assert false;
	}

	/**
	 * Writes one DATA frame: command byte, channel id, payload length, then the payload, with the
	 * ints in the buffer's big-endian order. It returns len once the frame has been flushed.
	 */
	public int send(int id, byte[] b, int offset, int len) throws IOException
	{
		// socketChannel becomes null once the reader thread has shut the connection down, so sends
		// after that point fail fast.
		if (socketChannel == null)
		{
			Log.debug("MultiplexManager#" + hashCode() + " is closed - cannot write");
			throw new IOException("Multiplexor connection closed.");
		}

		// For example, with _channelMod 5002 the id 5005 maps to slot 3; the id check below stops
		// a different channel that shares the slot from receiving the data.
		int index = id % _channelMod;
		MultiplexChannel session = channelAt(index);
		if (session == null || session.id != id)
		{
			Log.info("MultiplexManager#" + hashCode() + " Sending to a non existant multiplex channel " + id);
			throw new IOException("No such channel: " + id);
		}
		// Holding the monitor keeps the whole frame contiguous on the wire even when several
		// channels send at once.
		synchronized (this)
		{
			os.writeByte(CMD_DATA);
			os.writeInt(id);
			os.writeInt(len);
			os.write(b, offset, len);
			os.flush();
		}
		return len;
	}

	/**
	 ** Overload of close(MultiplexChannel c) that accepts an Object.
	 ** Objects that are not a MultiplexChannel are ignored.
	 **
	 ** @param	o		The MultiplexChannel instance
	 */

	public void closeChannel(Object o)
	{
		// Anything other than a MultiplexChannel, including null, falls through without effect.
		if (o instanceof MultiplexChannel)
			this.close((MultiplexChannel)o);
	}

	/**
	 * Sends a CLOSE frame for the id to the remote end but leaves the channel table untouched;
	 * errors are logged and swallowed.
	 */
	public void close(int id)
	{
		try
		{
			if (socketChannel != null) {
				synchronized (this) {
					os.writeByte(CMD_CLOSE);
					os.writeInt(id);
					os.flush();
				}
			}
		} catch (Exception e)
		{
			Log.error("MultiplexManager#" + hashCode() + " error closing channel " + id + " : " + e.toString());
		}

		if (Log.dbgon())
			Log.debug("MultiplexManager#" + hashCode() + " channel " + id + " terminated.");
	}

	public void close(MultiplexChannel c)
	{
		// The slot is cleared and CLOSE sent only if the slot still holds this exact id, so
		// closing a stale channel cannot remove a newer one that reused the slot.
		int index = c.id % _channelMod;
		MultiplexChannel channel = channelAt(index);
		if (channel != null && channel.id == c.id)
		{
			channels[index] = null;
			close(c.id);
		}
	}

	private MultiplexChannel channelAt(int index)
	{
		// Reading the field once into a local keeps the null and bounds checks and the lookup on
		// the same array even if a HELLO replaces it concurrently.
		MultiplexChannel[] chs = channels;
		// Negative indexes, which arise from negative ids, and a table not yet allocated both
		// yield null.
		return (chs != null && index >= 0 && index < chs.length) ? chs[index] : null;
	}

	public void sendHello()
	{
		try
		{
			if (socketChannel != null)
			{
				synchronized (this)
				{
					// Echoes the negotiated version; from major version 4 on an extra zero byte
					// follows the two version bytes.
					os.writeByte(CMD_HELLO);
					os.writeByte((byte)majorVersion);
					os.writeByte((byte)minorVersion);
					if (majorVersion > 3) os.writeByte((byte)0);
					os.flush();
				}
			}
		} catch (Exception e)
		{
			Log.error("MultiplexManager#" + hashCode() + " error sending HELLO: " + e.toString());
		}
	}

	public void infoResponse()
	{
		try
		{
			if (socketChannel != null)
			{
				synchronized (this)
				{
					// Answers an INFO request with the INFO command byte followed by three zero
					// bytes.
					os.writeByte(CMD_INFO);
					os.writeByte((byte)0);
					os.writeByte((byte)0);
					os.writeByte((byte)0);
					os.flush();
				}
			}
		} catch (Exception e)
		{
			Log.error("MultiplexManager#" + hashCode() + " error sending INFO response: " + e.toString());
		}
	}

	public void sendBye()
	{
		try
		{
			if (socketChannel != null)
			{
				synchronized (this)
				{
					os.writeByte(CMD_BYE);
					os.flush();
				}
			}
		} catch (Exception e)
		{
			Log.error("MultiplexManager#" + hashCode() + " error sending BYE");
		}
	}

	public void run()
	{
		// Set by any read failure, an unknown command or BYE; the loop then stops and the shutdown
		// sequence below runs.
		boolean error = false;
		while (NMS.get().isRunning())
		{
			byte cmd;
			if (error) break;

			// Above 500000 bytes the backlog is logged as a warning on every frame; otherwise it
			// is logged only at debug level.
			if (_bufferedBytes > 500000)
			{
				Log.warning("MultiplexManager#" + hashCode() + " buffered bytes: " + _bufferedBytes);
			} else
			{
				if (Log.dbgon())
				{
					Log.debug("MultiplexManager#" + hashCode() + " buffered bytes: " + _bufferedBytes);
				}
			}
			try
			{
				cmd = is.readByte();
			} catch (Exception e)
			{
				Log.error("MultiplexManager#" + hashCode() + " read error " + e);
				break;
			}
			switch (cmd)
			{
				case CMD_NEW:
					int id; int len;
					int index;
					InetAddress clientAddress = null;
					try
					{
						// Up to version 3 an open frame is a fixed 4-byte id followed by a 4-byte
						// IPv4 address.
						if(majorVersion <= 3)
						{
							id = is.readInt();
							byte[] b = new byte[4];
							is.readBytes(b, 0, 4);
							clientAddress = InetAddress.getByAddress(b);
						}
						else
						{
							// From version 4 on: an address-family byte, a two-byte big-endian
							// payload length that includes the 4-byte id, then the id and the rest
							// of the payload.
							byte protVersion = is.readByte();
							int len0 = is.readByte() & 0xFF;
							int len1 = is.readByte() & 0xFF;
							// For example, bytes 0x00 0x08 give len 8; after removing the 4-byte
							// id, 4 bytes of address remain.
							len = (len0 << 8) + len1;

							if (Log.dbgon())
							{
								Log.debug("MultiplexManager#" + hashCode() + " OPEN Payload len=" + len);
							}
							id = is.readInt();
							len-=4;
							byte [] b = new byte[len];
							is.readBytes(b, 0, len);
							// Parse payload per version
							if((protVersion == 4) && (len >= 4))
							{
								clientAddress= InetAddress.getByAddress(Arrays.copyOf(b, 4));
							}
							else if((protVersion == 6) && (len >= 32))
							{
								clientAddress= InetAddress.getByAddress(Arrays.copyOf(b, 16));
							}
							else
							{
								clientAddress = null;
							}
						}
						index = id % _channelMod;
					} catch (Exception e)
					{
						error = true;
						Log.error("MultiplexManager#" + hashCode() + " Error reading NEW: " + e);
						break;
					}
					// Ids whose slot falls outside the table, or arriving before any HELLO, are
					// only logged; no channel is created.
					if (channels != null && index >= 0 && index < channels.length)
					{
						MultiplexChannel s = channels[index];

						// A slot that is already occupied, whether by the same id or another id
						// with the same remainder, counts as a duplicate: the existing channel is
						// told it closed, a CLOSE is sent for the new id and nothing new is
						// created.
						if (s != null)
						{
							Log.error("MultiplexManager#" + hashCode() + " duplicate channel id " + id + " isopen=" + s.isOpen());
							try
							{
								s.onClose();
							} catch (Exception e)
							{
								Log.printStackTrace(e);
								if (Log.dbgon())
								{
									Log.debug("MultiplexManager#" + hashCode() + " Error received onClose " + e);
								}
							}
							close(id);
							break;
						}

						try
						{
							MonitorAccessPoint accessPoint = _nap.getMonitorAccessPoint();
							MonitorConnection connection = null;
							// The monitor connection is optional; the channel gets null when the
							// access point has no monitor.
							if (accessPoint != null) {
                                                                connection = accessPoint.getConnection();	
							}
							MultiplexChannel ms = new MultiplexChannel(this, id, clientAddress, connection);
							channels[index] = ms;
							if (Log.dbgon())
							{
								Log.debug("MultiplexManager#" + hashCode() + " New channel " + id + " client address:" + clientAddress);
							}
						} catch (Exception e)
						{
							Log.printStackTrace(e);
							// Creation failures leave the slot empty so later frames for this id
							// are skipped rather than delivered.
							channels[index] = null;
							Log.error("MultiplexManager#" + hashCode() + " Error creating new channel: " + e);
						}
					} else
					{
						Log.error("MultiplexManager#" + hashCode() + " channel id out of bounds: " + id);
					}
					break;
				case CMD_CLOSE:
					try
					{
						// Protocol versions above 3 carry a payload length
						int length = 4;
						if(majorVersion > 3)
						{
							byte nul = is.readByte();
							int len0 = is.readByte() & 0xFF;
							int len1 = is.readByte() & 0xFF;
							length = (len0 << 8) + len1;
						}
						id = is.readInt();
						index = id % _channelMod;
						// The length counts the id, so what remains is a reason text that is read
						// and discarded to keep the stream aligned on the next command.
						length-=4;
						// Read out the reason
						if(length > 0)
						{
							byte[] b = new byte[length];
							is.readBytes(b, 0, length);
						}
					} catch (Exception e)
					{
						error = true;
						Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
						break;
					}
					MultiplexChannel connection = channelAt(index); 
					if (connection != null && connection.id == id)
					{
						// The slot is freed before onClose so the channel can no longer be found
						// while it shuts down.
						channels[index] = null;
						if (Log.dbgon())
						{
							Log.debug("MultiplexManager#" + hashCode() + " channel " + id + " closed.");
						}
						try
						{
							connection.onClose();
						} catch (Exception e)
						{
							Log.printStackTrace(e);
							if (Log.dbgon())
							{
								Log.debug("MultiplexManager#" + hashCode() + " Error received onClose " + e);
							}
						}
					} else
					{
						if (Log.dbgon())
						{
							Log.debug("MultiplexManager#" + hashCode() + " received CLOSE for non existant channel " + id);
						}
					}
					break;
				case CMD_DATA:
					try
					{
						id = is.readInt();
						index = id % _channelMod;
					} catch (Exception e)
					{
						error = true;
						Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
						break;
					}
					MultiplexChannel channel = channelAt(index);
					if (Log.dbgon())
					{
						Log.debug("MultiplexManager#" + hashCode() + " data received for channel " + id + " " + channel);
					}
					try
					{
						len = is.readInt();
						// A negative length is rejected before allocation; it counts as a read
						// error and ends the connection.
						if (len < 0)
						{
							throw new IOException("Invalid data length: " + len);
						}
						if (channel != null && channel.id == id)
						{
							byte[] ba = new byte[len];
							is.readBytes(ba, 0, len);
							// Ownership of the new array passes to the channel, and the backlog
							// counter grows until bytesConsumed reports it processed.
							channel.addBuffer(ba, len);
							_bufferedBytes += len;
						} else
						{
							Log.info("MultiplexManager#" + hashCode() + " DATA received for non existant channel " + id + " - skipping " + len + " bytes.");
							// Data for an unknown or replaced channel is still consumed from the
							// stream, so the next byte read is a command byte again.
							int skipped = is.skipBytes(len);
							Log.info("MultiplexManager#" + hashCode() + " " + skipped + "/" + len + " bytes skipped for non-existant channel " + id);
							if (len > skipped)
							{
								Log.error("MultiplexManager#" + hashCode() + " skipped less than required: " + skipped + "/");
							}
						}
					} catch (Exception e)
					{
						Log.printStackTrace(e);
						Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
						error = true;
					}
					break;
				case CMD_HELLO:
					try
					{
						// The activity check is scheduled once per connection, first after one
						// minute and then every minute, even if HELLO is received again.
						if (_tickleTask == null)
						{
                            _tickleTask = new TickleTask();
		                    ThreadPoolManager.schedule(_tickleTask, 1000*60, 1000*60);
						}
						majorVersion = is.readByte();
						minorVersion = is.readByte();
						// Read out the maxchannels
						int length = 0;
						// Old peers get our HELLO echoed back and a table sized from
						// configuration; _channelMod already holds that same size, so slot lookups
						// stay within bounds.
						if(majorVersion <= 3)
						{
							sendHello();
							channels = new MultiplexChannel[_maxChannels + 2];
						}
						else
						{
							// Version 4+ peers send a length byte that counts the 4-byte
							// maxchannels field; any bytes beyond it are read and discarded below.
							length = is.readByte();
							int maxChannels = is.readInt();
							if (maxChannels <= 0)
							{
								throw new IOException("Invalid maxchannels: " + maxChannels);
							}
							// Two spare slots are added and the modulus is set to the full table
							// length, so every non-negative id maps inside the table.
							channels = new MultiplexChannel[maxChannels + 2];
							_channelMod = maxChannels + 2;
							length-=4;
						}

						if(length>0)
						{
							byte[] b = new byte[length];
							is.readBytes(b, 0, length);
						}

						Log.info("MultiplexManager#" + hashCode() + " HELLO received version=" + majorVersion + "." + minorVersion + " maxchannels=" + channels.length);
					} catch (Exception e)
					{
						error = true;
						Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
					}
					break;
				case CMD_BYE:
					Log.notice("MultiplexManager#" + hashCode() + " closing");
					// BYE needs no payload; it just ends the loop, which then runs the normal
					// shutdown.
					error = true;
					break;
				case CMD_INFO:
					// INFO is only accepted from protocol version 4.1 on
					if(majorVersion < 4 || (majorVersion == 4 && minorVersion == 0))
					{
						error = true;
						Log.error("MultiplexManager#" + hashCode() + " Unknown Command " + cmd);
					} else {
						try {
						// Read out info payload
						byte nul = is.readByte();
						int len0 = is.readByte() & 0xFF;
						int len1 = is.readByte() & 0xFF;
						// Same header layout as version 4 open and close frames: a leading byte,
						// then a two-byte big-endian payload length, whose payload is skipped.
						int length = (len0 << 8) + len1;
						if(length>0)
						{
							byte[] b = new byte[length];
							is.readBytes(b, 0, length);
						}
						infoResponse();
						} catch (Exception e)
						{
							error = true;
							Log.error("MultiplexManager#" + hashCode() + " Read error " + e);
						}						
					}
					break;
				default:
					error = true;
					Log.error("MultiplexManager#" + hashCode() + " Unknown Command " + cmd);
					break;
			}
		}
		// Shutdown order: tell the peer goodbye, drop streams and socket, mark the manager closed,
		// notify channels, stop the timer, then let the parent forget this manager.
		sendBye();
		try
		{
			os.close();
			is.close();
			socketChannel.close();
		} catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		// From here on send, close(int) and the hello, info and bye senders see null and no longer
		// write.
		socketChannel = null;
		if (channels != null)
		{
			for (int i = 0; i < channels.length; i++)
			{
				if (channels[i] != null)
				{
					try
					{
						// Channel close failures are ignored so the remaining channels are still
						// notified.
						channels[i].onClose();
					} catch (Exception e)
					{
					}
				}
			}
		}
		try
		{
			if (_tickleTask != null) _tickleTask.cancel();
		} catch (Exception e)
		{
			Log.printStackTrace(e);
		}

		try
		{
			parent.close(this);
		} catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		Log.info("MultiplexManager#" + hashCode() + " exiting");
	}

	/**
	 * Releases the streams and socket without sending BYE or notifying channels; the reader thread
	 * then fails its next read and runs its own shutdown.
	 */
	public void close()
	{
		try
		{
			os.close();
			is.close();
			if (socketChannel != null) socketChannel.close();
		} catch (Exception e)
		{
			Log.printStackTrace(e);
		}
		socketChannel = null;
		try
		{
			if (_tickleTask != null) _tickleTask.cancel();
		} catch (Exception e)
		{
			Log.printStackTrace(e);
		}

		socketChannel = null;
	}

	/**
	 * Activity checker run every minute once a HELLO has been received.
	 */
	class TickleTask extends TimerTask {

		public void run()
		{
			if (!NMS.get().isRunning() || socketChannel == null) return;

			// Uses the planned start time of this run as the current time, in milliseconds, so all
			// sessions in one pass are measured against the same instant.
			long now = scheduledExecutionTime();
			
			// The scan runs only when a table exists and at least one timeout is positive.
			if (channels != null && (_inactivityTimeout > 0 || _setupTimeout > 0)) {
				try {
					if (Log.dbgon()) {
						Log.debug("MultiplexManager#" + hashCode() + " Starting activity check at " + now);
					}
					
					for (int i=0; i<channels.length; i++) {
						ClientSession session;
						MultiplexChannel ch = channels[i];
						if (ch == null) 
							continue;
						session = ch.session;
						if (null == session) 
							continue;
						long inactivity = now - session.getLastActivity();
						if (Log.dbgon()) {
							Log.debug("session : " + session + " , " + inactivity + " , _inactivityTimeout : " + _inactivityTimeout +
								" , isauth ? " + session.authenticated());
						}
						// Unauthenticated sessions idle past the setup timeout are closed
						// outright; otherwise sessions idle past the inactivity timeout are
						// tickled so the session can test the connection. For example, with a
						// setup timeout of 30000 and 45000 ms idle, an unauthenticated session is
						// closed.
						if ( ((_setupTimeout > 0) && (inactivity > _setupTimeout)) && (!session.authenticated()) ) {
							// Pre-auth timeout test
							ch.onClose();
						}
						else if (_inactivityTimeout > 0 && inactivity > _inactivityTimeout ) {
							// Authenticated user timeout test
							if(Log.dbgon()) {
								Log.debug("MultiplexManager#" + hashCode() + " Testing inactive connection from " + ch.session.getJID());
							}
							session.tickle(now);
						}
					}
					if (Log.dbgon()) Log.debug("MultiplexManager#" + hashCode() + " Completed activity check");
					
				} catch (Exception e) {
					if (Log.dbgon()) {
						Log.debug("MultiplexManager#" + hashCode() + " Activity check was interrupted: " + e);
					}
					Log.printStackTrace(e);
				}
			}
		}
	}

	void addNewPeer(PeerServer ps){
		if (Log.dbgon())
		{
			Log.debug("MultiplexManager#" + hashCode() + " new peer: " + ps.getPeerID());
		}

		// Replaying sessions to the peer is handed to the thread pool with no delay so the caller
		// is not blocked by the scan.
		ThreadPoolManager.schedule(new PeerUpdater(ps), 0);
	}

	/**
	 * Blocking reader over the shared inbound buffer; the buffer is kept in read mode between
	 * calls and refilled only when the requested data is not yet buffered.
	 */
	class InStream
	 {
		 private ByteBuffer _buf;
		 private SocketChannel _soc;

		 public InStream( ByteBuffer buf, SocketChannel soc )
			 throws IllegalArgumentException {
			 if ( buf.capacity() < 4 )
			 throw new IllegalArgumentException("Buffer capacity is too small");
			 if ( !soc.isBlocking() )
			 throw new IllegalArgumentException("Socket channel is non blocking");
			 _buf = buf;
			 _soc = soc;
		 }

		 public byte readByte()
			 throws EOFException, IOException {
			 if ( _buf.remaining() == 0 ) {
				 if ( !fill() )
				 throw new EOFException();
			 }

			 return _buf.get();
		 }

		 public int readInt()
			 throws EOFException, IOException {
			 // A single socket read may deliver fewer than 4 bytes, so refilling repeats until a
			 // whole int is buffered.
			 while ( _buf.remaining() < 4 ) {
				 if ( !fill() )
				 throw new EOFException();
			 }
			 return _buf.getInt();
		 }

		 /**
		  * Copies exactly len bytes, refilling as often as needed, so len may exceed the
		  * 32768-byte buffer; end of stream before that throws EOFException.
		  */
		 public ByteBuffer readBytes( byte[] b, int offset, int len )
			 throws EOFException, IOException {
			 int read = 0, bytesToRead;

			 while ( read < len ) {
				 int remain = _buf.remaining();
				 if ( remain == 0 ) {
					 if ( !fill() )
					 throw new EOFException();
					 remain = _buf.remaining();
				 }
				 bytesToRead = (len - read) > remain ? remain : (len - read);
				 _buf.get( b, offset, bytesToRead );
				 offset += bytesToRead;
				 read += bytesToRead;
			 }
			 return _buf;
		 }

		 /**
		  * Unlike readBytes, returns after one chunk: whatever is buffered, up to len, refilling
		  * once only if nothing is buffered.
		  */
		 public int read( byte[] b, int off, int len )
			 throws EOFException, IOException {
			 int remain = _buf.remaining();
			 if ( remain == 0 ) {
				 if ( !fill() )
				 throw new EOFException();
				 remain = _buf.remaining();
			 }
			 int req = len > remain ? remain : len;
			 _buf.get( b, off, req );
			 return req;
		 }

		 /**
		  * Discards n bytes by advancing the buffer position, refilling across chunk boundaries;
		  * it returns n.
		  */
		 public int skipBytes( int n )
			 throws EOFException, IOException {
			 int skipped = 0;

			 while ( skipped < n ) {
				 int remain = _buf.remaining();
				 if ( remain == 0 ) {
					 if ( !fill() )
					 throw new EOFException();
					 remain = _buf.remaining();
				 }
				 if ( (n - skipped) > remain ) {
					 _buf.position( _buf.limit() );
					 skipped += remain;
				 } else {
					 _buf.position( _buf.position() + (n - skipped) );
					 skipped = n;
					 break;
				 }
			 }
			 return n;
		 }

		 public void close() {
			 _soc = null;
			 _buf = null;
		 }

		 /**
		  * compact moves unread bytes to the front and switches to write mode, the blocking read
		  * appends new data, and flip returns to read mode. Returns false at end of stream.
		  */
		 private boolean fill()
			 throws IOException {
			 _buf.compact();
			 int read = _soc.read(_buf);
			 if ( read == -1 )
			 return false;
			 _buf.flip();
			 return true;
		 }

		 private boolean ensureEnoughData( int size )
			 throws IOException {
			 // Capping the target at the capacity lets the loop finish, since the buffer can never
			 // hold more than that.
			 if ( size > _buf.capacity() )
			 size = _buf.capacity();
			 while ( _buf.remaining() < size ) {
				 if ( !fill() )
				 return false;
			 }
			 return true;
		 }
	 }

	 /**
	  * Buffered writer over the shared outbound buffer, kept in write mode; bytes reach the socket
	  * only when flush is called or the buffer fills.
	  */
	 class OutStream
	 {
		 private ByteBuffer _buf;
		 private SocketChannel _soc;

		 public OutStream( ByteBuffer buf, SocketChannel soc )
			 throws IllegalArgumentException
		 {
			 if ( buf.capacity() < 4 )
			 throw new IllegalArgumentException("Buffer capacity is too small");
			 if ( !soc.isBlocking() )
			 throw new IllegalArgumentException("Socket channel is non blocking");
			 _buf = buf;
			 _soc = soc;
		 }

		 public void writeByte( byte v )
			 throws IOException
		 {
			 if ( _buf.remaining() == 0 )
			 {
				 flush();
			 }
			 _buf.put( v );
		 }

		 public void writeInt( int v )
			 throws IOException
		 {
			 // An int is never split across buffers; if fewer than 4 bytes are free the buffer is
			 // written out first.
			 if ( _buf.remaining() < 4 ) flush();
			 _buf.putInt( v );
		 }

		 /**
		  * Copies the array in chunks no larger than the free space, flushing whenever the buffer
		  * is full, so payloads larger than the buffer are supported.
		  */
		 public void write( byte[] b, int off, int len )
			 throws IOException
		 {
			int remain, written = 0, space;

			 while ( written < len ) {
				 remain = _buf.remaining();
				 if ( remain == 0 )
				 {
					 flush();
					 // After a flush the whole buffer is free, so its capacity is the space
					 // available.
					 remain = _buf.capacity();
				 }
				 space = (len - written) > remain ? remain : (len - written);
				 _buf.put( b, off, space );
				 off += space; written += space;
			 }
		 }

		 public void flush()
			 throws IOException
		 {
			 _buf.flip();
			 // On a blocking socket channel this write returns only once all buffered bytes are
			 // sent.
			 _soc.write( _buf );
			 _buf.clear();
		 }

		 public void close()
		 {
			 _soc = null;
			 _buf = null;
		 }

		 private void ensureEnoughSpace( int size )
			 throws IOException
		 {
			 if ( _buf.remaining() < size )
			 flush();
		 }
	 }



}

/*
 * Moves CommandData objects over data streams as length-prefixed frames: an int byte count
 * followed by the Java-serialized object, with an extra leading int in mux mode. Reading fills a
 * reusable byte buffer and deserializes it through the allow-list filter. Sending serializes into
 * a reusable byte stream, then writes the length and the bytes. Calls on one instance share these
 * buffers, so concurrent calls would interfere.
 */
package com.meltatra.im.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CommandToNet {

    // A frame is read only as the protocol's own classes and the java.lang, java.util and URL
    // types that their fields and arguments hold.
    private static final ObjectInputFilter FILTER =
	ObjectInputFilter.Config.createFilter("java.lang.*;java.util.*;java.net.URL;com.meltatra.im.**;!*");

    private byte[] databuff;
    private ByteArrayInputStream bais;
    private ByteArrayOutputStream baos;
    private boolean useMux;
    
    public CommandToNet(){
	this.databuff = new byte[4096];
	this.bais = new ByteArrayInputStream(databuff);
	this.baos = new ByteArrayOutputStream();
	this.useMux = false;
    }

    public CommandToNet(boolean useMux){
	this.databuff = new byte[4096];
	this.bais = new ByteArrayInputStream(databuff);
	this.baos = new ByteArrayOutputStream();
	this.useMux = useMux;
    }

    public CommandData readCommand(DataInputStream dis) throws IOException, ClassNotFoundException
    {
	int size;

	if (useMux) {
	    dis.readInt();	// dummy counter
	}
	
	size = dis.readInt();
	// The buffer starts at 4096 bytes, grows only when a frame is larger, and never shrinks; the
	// input stream is rebuilt because it wraps the old array.
	if (size > databuff.length) {
	    databuff = new byte[size];
	    bais = new ByteArrayInputStream(databuff);
	}
	
	// Read the object from the input stream
	int cnt = 0;
	// A read may return fewer bytes than asked, so this loops until size bytes arrive; -1 first
	// means the stream ended mid-frame.
	while (cnt < size) {
	    int i = dis.read(databuff,cnt,size - cnt);
	    if (i < 0) {
		throw new EOFException();
	    }
	    cnt += i;
	}
	ObjectInputStream ois = new ObjectInputStream(bais);
	ois.setObjectInputFilter(FILTER);
	Object obj = ois.readObject();
	ois.close();
	ois = null;
	// Rewinding to position 0 lets the next frame be read from the start of the buffer.
	bais.reset();
	
	if (obj instanceof CommandData) {
	    return (CommandData)obj;
	}
	else {
	    System.err.println ("Plainsocket unknown object type: " + obj);
	}
	// Any other object is logged and dropped, so callers must handle null.
	return null;
    }

    public void sendCommand(DataOutputStream dos, CommandData cd) throws IOException
    {
	ObjectOutputStream oos = new ObjectOutputStream(baos);
	oos.writeObject(cd);
	oos.close();
	oos = null;
	
	int size = baos.size();

	if (useMux) {
	    // The outer length also counts the inner int, so a 100-byte object writes 104 and then
	    // 100.
	    dos.writeInt(size + 4); // size of this packet
	}
	dos.writeInt(size);	// size of the object
	baos.writeTo(dos);
	// Emptying the stream keeps this command out of the next send.
	baos.reset();

	dos.flush();
	return;
    }
}

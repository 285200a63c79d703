/*
 * Collects each in-band byte stream into a temporary file, runs the finished content through the
 * registered message converters, and re-sends it as base64 IBB data packets. openStream puts a
 * Batch in _batches under the stream ID, processData appends each block and keeps the first
 * block's packet, and closeStream removes the Batch, wraps it in a MessageImpl for the converters,
 * then passes the result to processConvertedMessage. Blocks for a stream with no open Batch are
 * dropped, so openStream must come first. The temporary directory, codec and IBB handler are
 * static and shared by every instance.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStream;
import com.sun.im.provider.ByteStreamBlock;
import com.sun.im.provider.ByteStreamFilter;
import com.sun.im.provider.MessageConverter;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;
import com.sun.im.service.MessageProcessingRule;
import com.sun.im.service.ServiceUnavailableException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.util.ByteCodec;

public class BatchByteStreamFilter extends ByteStreamFilter
{
    static File _tmpDir;
    static ByteCodec.Base64Codec base64;
    private static IBBHandler ibbHandler;

    static {
        // Runs once, when the class loads: temporary files go in a tmp folder under the instance
        // var directory, which is created here if absent, and the IBB handler for all outgoing
        // packets is looked up a single time.
        String dirname = NMS.getInstanceVarDir() + File.separator + "tmp";
        _tmpDir = new File(dirname);
        _tmpDir.mkdirs();
        base64 = new ByteCodec.Base64Codec();
        ibbHandler = NMS.get().getClientPacketDispatcher().getIBBHandler();
    }
    
    /**
     * Maps a stream ID to its open Batch; an entry lives from openStream until closeStream, or
     * until an append fails in processData.
     */
    private Hashtable _batches = new Hashtable();
    
    /**
     * Holds one stream's bytes in a temporary file, plus the stream and the first packet seen,
     * which later serves as the template for every outgoing data packet.
     */
    class Batch 
    {
        FileOutputStream fos;
        FileInputStream fis;
        File f;
        Packet packet;
        XMPPByteStream stream;

        Batch(ByteStream stream) throws IOException {
            f = File.createTempFile("bbsf", null, _tmpDir);
            f.deleteOnExit();
            fos = new FileOutputStream(f);
            this.stream = (XMPPByteStream) stream;
        }

        long size() { return f.length(); }

        void append(ByteStreamBlock block) throws IOException {
            byte[] b = block.getBytes();            
            // After getInputStream has closed the writer, fos is null and any further blocks are
            // silently discarded.
            if (fos != null) fos.write(b, 0, b.length);
        }

        InputStream getInputStream() throws IOException {
            // Closing the writer flushes every appended byte before the file is reopened for
            // reading.
            if (fos != null) { fos.close(); fos = null; }
            fis = new FileInputStream(f);
            return fis;
        }
        
        void delete() {
            try {
                if (fos != null) fos.close();
                if (fis != null) fis.close();
                f.delete();
            }
            catch (Exception e) {
            }
        }

        void setPacket(Packet p) {
            // Only the first packet is kept, so sender, recipient and data element all come from
            // the stream's first block.
            if (packet == null) packet = p;
        }

        Packet getPacket() { return packet; }
        XMPPByteStream getStream() { return stream; }
    }
    
    /**
     * Presents a finished Batch to the converters as a single-part binary message whose content
     * starts as the batch file and can be replaced through setContent; whatever _modified holds
     * when the converters finish is what gets forwarded.
     */
    class MessageImpl implements Message {
        Batch _batch;
        InputStream _modified;
        
        MessageImpl(Batch batch) throws IOException {
            this._batch=batch;
            _modified = _batch.getInputStream();
        }
        
        public int getSize() { return (int)_batch.size(); }
        public String getContentID() { return null; }
        public String getContentEncoding() { return null; }
        public String getContentName() { return _batch.getStream().getName(); }
        public InputStream getInputStream() throws CollaborationException { 
            return _modified;
        }
        public String getContent() throws CollaborationException {
            throw new CollaborationException("binary content - use getInputStream");
        }
        public String getContent(String contentType) throws CollaborationException {
            throw new CollaborationException("binary content - use getInputStream");
        }
        /**
         * Drains the current content into a fresh temporary file, then reads that file back into
         * an array sized to its length, so the content stream is consumed. Returns null on an I/O
         * error; the temporary file is removed in every case.
         */
        public byte[] getBytes(String encoding) throws CollaborationException {
            File f = null;
            FileOutputStream fos = null;
            FileInputStream stream = null;
            try {
                f = File.createTempFile("bbsf", null, _tmpDir);
                f.deleteOnExit();
                fos = new FileOutputStream(f);
                byte b[] = new byte[1024];
                int len = 0;
                while ((len=_modified.read(b)) != -1) {
                    if (fos != null) 
                        fos.write(b, 0, len);
                }
                fos.close();
                b = new byte[(int)f.length()];
                stream = new FileInputStream(f);
                stream.read(b);
                stream.close();
                return b;
            }
            catch (IOException e) { return null; }
            finally {
                try { if (fos != null) fos.close(); } catch (IOException e) { }
                try { if (stream != null) stream.close(); } catch (IOException e) { }
                if (f != null) f.delete();
            }
        }
        public String getContentType() { return "application/octet-stream"; }
        public void setContent(byte[] content, String enc) throws CollaborationException {
            _modified = new ByteArrayInputStream(content);
        }
        public void setContent(java.io.InputStream is, String enc) throws CollaborationException {
            _modified = is;
        }
        public void setContent(String content) throws CollaborationException {
            throw new CollaborationException("binary content - use setContent(byte[]) or  setContent(InputStream)");
        }
        public void setContent(String content, String contentType) throws CollaborationException {
            throw new CollaborationException("binary content - use setContent(byte[]) or  setContent(InputStream)");
        }
        public void clearContent() throws CollaborationException { 
            try {
                // Skips only as many bytes as available() reports, which for a file stream is the
                // rest of the file.
                _modified.skip(_modified.available());
            }
            catch (IOException ioe) { throw new CollaborationException(ioe.toString()); }
        }
        public void setContentType(String contentType) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void setContentName(String name) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        
        // Match Message
        public void addPart(MessagePart part) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void addRecipient(String destination) throws CollaborationException  { throw new CollaborationException("Not Supported"); }
        public java.util.Date getExpirationDate() { return null; }
        public String getHeader(String header) { return null; }
        public String getMessageId() { return null; }
        /**
         * Originator and recipients come from the first recorded packet, so at least one block
         * must have arrived.
         */
        public String getOriginator() { return _batch.getPacket().getFrom().toString(); }
        public MessagePart[] getParts() { return new MessagePart[] { this }; }
        public String[] getRecipients() throws CollaborationException { return new String[] { _batch.getPacket().getTo().toString() }; }
        public MessagePart newPart() throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void removePart(MessagePart part) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void removeRecipient(String destination) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void sendReply(Message message) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void sendStatus(int status) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void setExpirationDate(java.util.Date expireAt) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public void setHeader(String header, String value) throws CollaborationException { }
        public void setOriginator(String originator) throws CollaborationException { throw new CollaborationException("Not Supported"); }
        public MessageProcessingRule addProcessingRule(MessageProcessingRule.Condition condition, MessageProcessingRule.Action action) throws ServiceUnavailableException { throw new ServiceUnavailableException("Not Supported"); }
        public MessageProcessingRule addProcessingRule(int index, MessageProcessingRule.Condition condition, MessageProcessingRule.Action action) throws ServiceUnavailableException, IndexOutOfBoundsException { throw new ServiceUnavailableException("Not Supported"); }
        public boolean removeProcessingRule(MessageProcessingRule rule) { return false; }
        public MessageProcessingRule removeProcessingRule(int index) throws IndexOutOfBoundsException { return null; }
    }

    /**
     * Appends the block to the stream's Batch if one is open. Any failure deletes the Batch and
     * removes it from the map, so the rest of the stream is ignored and closeStream forwards
     * nothing for it.
     */
    public void processData(ByteStream stream, ByteStreamBlock block) {
        Batch batch = (Batch) _batches.get(stream.getID());

        try {
            if (batch != null) {
                batch.append(block);
                batch.setPacket(((XMPPByteStreamBlock)block).getPacket());
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
            if (batch != null) {
                batch.delete();
                _batches.remove(stream.getID());
            }
        }
    }

    public void openStream(String from, String to, ByteStream stream) {
        try {
            // If the temporary file cannot be created, the error is only logged and no Batch
            // exists, so the stream's blocks are later dropped.
            Batch batch = new Batch(stream);
            _batches.put(stream.getID(), batch);
        }
        catch (Exception e) {
            Log.printStackTrace(e);
        }
    }

    public void closeStream(ByteStream stream) {
        Batch batch = (Batch) _batches.remove(stream.getID());
        try {
            if (batch != null) {
                MessageImpl mp = new MessageImpl(batch);
                Iterator i = ContentFilters.conversionIterator();
                // Every converter gets the same MessageImpl in iterator order, so each sees the
                // content left by the one before; a failing converter is logged and the rest still
                // run.
                while (i.hasNext()) try {
                    ((MessageConverter)i.next()).convert(mp);
                }
                catch (Exception e) {
                    Log.printStackTrace(e);
                }
                processConvertedMessage(batch, mp.getInputStream());
                batch.delete();
            }
        }
        catch (Exception e) {
            Log.printStackTrace(e);
            if (batch != null) {
                batch.delete();
            }
        }
    }

    /**
     * Sends the content as base64 in chunks of block-size characters, read from the stream's open
     * element and defaulting to 4096 when absent or unparseable. Each chunk goes out in a copy of
     * the first packet with a new ID and a seq counting from 0, and the close packet is sent after
     * the loop in every case.
     */
    private void processConvertedMessage(Batch batch, InputStream is) {
        int IBB_MESSAGE_SIZE = 4096;
        XMPPByteStream s = batch.getStream();
        try { IBB_MESSAGE_SIZE = Integer.parseInt(s.getOpenElement().getAttributeValue("block-size")); }
        catch (Exception e) { IBB_MESSAGE_SIZE = 4096; }

        StringBuffer buf = new StringBuffer();
        // multiple of 3 so that each chunk encodes to base64 without padding
        byte b[] = new byte[1023];
        int i=0, len=0;
        // With block-size 4096, each 1023-byte read adds 1364 characters: three reads give 4092
        // and the loop continues, the fourth gives 5456, one 4096-character chunk is sent and 1360
        // stay buffered. At end of input maxsize becomes the buffer length, so the remainder goes
        // out as one last chunk, or nothing if empty.
        while (len != -1) {
            try {
                len = is.read(b);
            }
            catch (IOException e) {
                Log.printStackTrace(e);
                // A read error is treated as end of input, so whatever is already buffered is
                // still sent.
                len = -1;
            }
            int maxsize = IBB_MESSAGE_SIZE;
            if (len == -1) {
                if ((maxsize = buf.length()) == 0) break;
            } else
                buf.append(BatchByteStreamFilter.base64.encode(b, 0, len));

             
            if (buf.length() < maxsize) continue;

            Packet p = (Packet) (batch.getPacket()).copy();
            StreamElement data = p.getFirstElement(IBBHandler.DATA_NAME);
            if (data == null) {
              // Without a data element in the template there is nothing to fill, so sending stops
              // and only the close packet follows.
              break;
            }
            else {
              data.setAttributeValue("seq", Integer.toString(i++));
              data.clearText();
              data.addText(buf.substring(0, maxsize));
              buf.replace(0, maxsize, ""); 
              p.setID(NMS.getUniqueID());
              ibbHandler.sendMessage(s.getSession(), p);
            }
        }

        ibbHandler.sendIQ(s.getSession(), s.getClosePacket());
    }
}

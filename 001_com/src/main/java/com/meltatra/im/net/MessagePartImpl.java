/*
 * Exposes an IM Message as one part of a message, either as text or as a named attachment. A text
 * part keeps its text in _sContent and pushes changes into the message body through setBody or
 * setText. An attachment part keeps _bytes under _filename and copies them into the message
 * through resetAttachment, which calls removeAttachment and addAttachment. setContentType converts
 * MIME-style type names into the message's own "net/..." types. The part's own fields and the
 * message's contents are updated side by side, so a change made to the message by other code is
 * not seen by the part.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.MessagePart;
import com.sun.im.service.ReadOnlyMessagePart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MessagePartImpl implements MessagePart {
    
public Message _message;

private byte[]	_bytes			= null;
private String	_filename		= "1";
private String	_contentType		= "application/octet-stream";

/**
 * Selects which of the two storage modes every method uses. It defaults to true, so the
 * no-argument constructor and the (Message, String) constructor both build text parts.
 */
private boolean _isTextPart		= true; // false ==> attachment
String	_sContent		= null;
String	_encoding		= null;

BaseMessageImpl _parent = null;

/**
 * The text comes from Message.toString, which formats the body according to its "net/..." type. A
 * "net/typing" message, for example, gives the text "Typing".
 */
public MessagePartImpl(Message m) {
    _message=m;

    _contentType = BaseMessageImpl.getContentType(_message);
    _sContent = Message.toString(_message);
}
    
public MessagePartImpl() {
    /** valid only for Text parts so far */
    _isTextPart = true;
}

public MessagePartImpl(boolean isText) {
    _isTextPart = isText;
}
    
// attachment part
public MessagePartImpl(
	      BaseMessageImpl parent,
              Message m,
	      String	filename,
	      byte[]	bytes) {

    // Only stores the data. Nothing is written into the message until setContent or clearContent
    // calls resetAttachment.
    _filename = filename;
    _message=m;
    _bytes = bytes;
    _isTextPart = false;

    _parent = parent;
}

public MessagePartImpl(
	      Message m,
              String	content) {
    _sContent = content;	
    _message = m;
}


/**
 * For a text part this is the String length in chars, not the number of encoded bytes.
 */
public int getSize() {
    if (_isTextPart)
        return _sContent.length();
    else
        return _bytes.length;
}

public String getContent() throws CollaborationException  {
    if (_isTextPart)
	return _sContent;
    else 
	return null;
}

public String getContent(String enc)  throws CollaborationException {
    return null;
}

public byte[] getBytes(String enc)  throws CollaborationException {
    return null;
}

/**
 * Text is encoded with the platform default charset, and a new stream is built on each call.
 * Returns null when the current mode has no content.
 */
public synchronized InputStream getInputStream() throws CollaborationException {
    if (!_isTextPart) {
	if (_bytes != null)
            return new ByteArrayInputStream(_bytes, 0, _bytes.length);
    } else {
        if (_sContent != null) {
            byte[] b = _sContent.getBytes();
            return new ByteArrayInputStream(b, 0, b.length);
	}
    }
    return null;
}

public String getContentType() {
    return _contentType;
}

public String getContentName() {
    return _filename;
}

public String getContentID() {
    return _filename;
}

public String getContentEncoding() {
    return _encoding;
}


/**
 * Once an encoding has been given it is kept and reused by later calls that pass null.
 */
public void setContent(byte[] bytes, String encoding)  throws CollaborationException {

  if (_isTextPart) {
    if (encoding!=null) _encoding = encoding;

    try {
      _sContent = new String(bytes,_encoding);
      _message.setBody( _sContent );

    } catch (Exception e) {
      // Any failure, including an unknown charset name, is rethrown as CollaborationException.
      throw new CollaborationException(e.toString());
    }
  } else {
    _bytes = bytes;
    // addAttachment stores the data under the current _filename. For the Hashtable-backed types
    // this replaces any entry that already has that name.
    resetAttachment(false);
  }
}

public void setContent(InputStream istream, String encoding)
		throws CollaborationException {
    try {
	if ( _isTextPart) {

	    if (encoding!=null)
		_encoding = encoding;

            InputStreamReader reader =
	            new InputStreamReader(istream,_encoding);

	    StringBuffer sb = new StringBuffer();

	    char tmp[] = new char[1024];

	    int nbRead;
	    // Reads in chunks of 1024 chars until read returns -1 at end of stream.
	    while ((nbRead = reader.read(tmp,0,tmp.length)) != -1) {
		sb.append(tmp,0,nbRead);
	    }	

	    _sContent=sb.toString();

            _message.setBody( _sContent );

	    reader.close();
	} else {
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();

	    byte[] tmp = new byte[1024];

	    int nbRead;
	    while ((nbRead = istream.read(tmp)) != -1) {
		ostream.write(tmp,0,nbRead);
	    }

	    _bytes = ostream.toByteArray();

            resetAttachment(false);

	    ostream.close();
	}
    } catch (Exception e) {
        throw new CollaborationException(e.toString());
    }
}

/**
 * A text part only empties the message body; _sContent keeps its old value.
 */
public void clearContent() throws CollaborationException {
    if (_isTextPart)  {
	_message.setBody("");
    } else {
	_bytes = null;
        resetAttachment(true);
    }
}


/**
 * With reset true, the entry under _filename is removed first. The data is then added again only
 * if _bytes is not null, so after clearContent the attachment stays removed.
 */
private void resetAttachment(boolean reset) {
    if (!_isTextPart) {
      if (reset)
	_message.removeAttachment(_filename);
      if (_bytes != null ) 
        _message.addAttachment(_filename, _bytes );  
    }
}

 
/**
 * setText places the text according to the message's type; for "net/chatex" it goes into slot 0 of
 * the Object[] body. _bytes uses the default charset.
 */
public void setContent(String s)  throws CollaborationException {
    if (_isTextPart)
	_message.setText(s);
    _sContent = s;
    _bytes = s.getBytes();
    if (!_isTextPart)
	resetAttachment(false);
}



public void setContent(String s, String encoding)  
				throws CollaborationException {
}

/**
 * The message is renamed before _filename changes, because renameAttachment needs the old name.
 */
public void setContentName(String s) throws CollaborationException {
    if (!_isTextPart)
	_message.renameAttachment(_filename,s);
    _filename = s;
}

/**
 * "text/xml" is accepted without changing the message's type. An unsupported type throws before
 * _contentType is set, so the part stays unchanged.
 */
public void setContentType(String s) throws CollaborationException {
    if (s.equals("text/plain"))
	_message.setContentType("net/text");
    else if (s.equals("text/html"))
	_message.setContentType("net/html");
    else if (s.equals("text/x-iim-url"))
	_message.setContentType("net/url");
    else if (s.equals("application/x-iim-poll"))
	_message.setContentType("net/poll");
    else if (s.equals("application/x-iim-poll-reply"))
	_message.setContentType("net/pollreply");
    else if (s.equals("application/x-iim-extended"))
	_message.setContentType("net/extended");
    else if (s.equals("text/xml"))
		;
    else
	throw new CollaborationException("unsupported content type : "+s);
    _contentType = s;
}

public String getHeader(String s) {
    return null;
}

public byte[] getBytes() {
    return _bytes;
}

public void setHeader(String s, String value) throws CollaborationException {
}

public void addPart(MessagePart part) throws CollaborationException {
}

public void removePart(MessagePart part) throws CollaborationException {
}

/**
 * Only the attachment constructor sets a parent, so every other part returns null.
 */
public ReadOnlyMessagePart getParent() {
    return _parent;
}


}

/*
 * Adapts a library content stream to the com.sun.im.service ContentStream interface. Each call is
 * forwarded to the wrapped stream, and library CollaborationException is rethrown as the
 * com.sun.im.service type.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ContentStream;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.Delegation;
import com.sun.im.service.ReceiverStreamingProfile;
import com.sun.im.service.util.ReflectUtil;

public class XMPPContentStream implements ContentStream, Delegation {

    private org.netbeans.lib.collab.xmpp.XMPPContentStream _stream;

    public XMPPContentStream(org.netbeans.lib.collab.xmpp.XMPPContentStream stream) {
        _stream = stream;
    }

    public void reject(String why) throws CollaborationException {
        try {
            _stream.reject(why);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    /**
     * The profile must implement Delegation and delegate to a library ReceiverStreamingProfile, or
     * the cast throws. A null listener reaches the library as null; otherwise a new wrapper
     * forwards stream events to it.
     */
    public void accept(String streamingMethod,
                       ReceiverStreamingProfile profile,
                       ContentStreamListener listener) throws CollaborationException {
        try {
            WrapperContentStreamListener wrapper = null;
            if (listener != null) {
                wrapper = new WrapperContentStreamListener(listener);
            }
            _stream.accept(streamingMethod, (org.netbeans.lib.collab.ReceiverStreamingProfile)((Delegation)profile).getDelegatedObject(), wrapper);
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public void abort() throws CollaborationException {
        try {
            _stream.abort();
        }
        catch(org.netbeans.lib.collab.CollaborationException e) {
            throw (CollaborationException)ReflectUtil.getDelegatorObject(e);
        }
    }

    public String[] getSupportedMethods() {
        return _stream.getSupportedMethods();
    }

    /**
     * The count comes straight from the wrapped stream with no conversion.
     */
    public long getTransferredBytes() {
        return _stream.getTransferredBytes();
    }

    /**
     * Exposes the wrapped stream so other adapters can unwrap this object.
     */
    public Object getDelegatedObject() {
        return _stream;
    }
}

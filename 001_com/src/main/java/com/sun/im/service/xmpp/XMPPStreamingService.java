/*
 * Adapts an org.netbeans.lib.collab streaming service to the com.sun.im.service StreamingService
 * API. Caller listeners are wrapped before being handed down, and a table maps each caller
 * listener to its wrapper so removal can pass the same wrapper back. Library exceptions are
 * rethrown in converted form.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.ContentStream;
import com.sun.im.service.ContentStreamListener;
import com.sun.im.service.SenderStreamingProfile;
import com.sun.im.service.StreamingService;
import com.sun.im.service.StreamingServiceListener;
import com.sun.im.service.util.ReflectUtil;

import java.util.Hashtable;

public class XMPPStreamingService implements StreamingService {

    private org.netbeans.lib.collab.xmpp.XMPPStreamingService _service;
    /**
     * Keys are caller listeners and values are the wrappers given to the wrapped service; the
     * table is filled by initialize and addStreamingServiceListener.
     */
    private Hashtable _listeners = new Hashtable();

    public XMPPStreamingService(org.netbeans.lib.collab.xmpp.
      XMPPStreamingService service) {
        _service = service;
    }

    /**
     * Opens a content stream with the given receiver.
     */
    public ContentStream open(String rcpt, String[] protocols,
      SenderStreamingProfile profile, ContentStreamListener cl)
      throws com.sun.im.service.CollaborationException {
        try {
            org.netbeans.lib.collab.ContentStreamListener l = null;
            if (cl != null)
                l = new WrapperContentStreamListener(cl);
            // The profile is unwrapped through getDelegatedObject, so a null profile throws
            // NullPointerException; a null stream listener is passed down as null.
            return (ContentStream)ReflectUtil.getDelegatorObject(
                _service.open(rcpt, protocols, (org.netbeans.lib.collab.
                SenderStreamingProfile)profile.getDelegatedObject(), l));
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.
              getDelegatorObject(e);
        }
    }

    /**
     * Initializes the streaming service.
     * @param listener listener for callbacks
     */
    public void initialize(StreamingServiceListener listener)
     throws com.sun.im.service.CollaborationException {
        try {
            // A non-null listener is recorded so it can be removed later; initializing with null
            // registers nothing and leaves the table unchanged.
            if (listener != null) {
                org.netbeans.lib.collab.StreamingServiceListener l =
                  new WrapperStreamingServiceListener(listener);
                _service.initialize(l);
                _listeners.put(listener, l);
            } else {
                _service.initialize(null);
            }
        } catch (org.netbeans.lib.collab.CollaborationException e) {
            throw (com.sun.im.service.CollaborationException)ReflectUtil.
              getDelegatorObject(e);
        }
    }

    /**
     * Add a StreamingServiceListener listener.
     */
    public void addStreamingServiceListener(StreamingServiceListener listener) {
        // Null and already registered listeners are ignored, so each listener has at most one
        // wrapper.
        if (listener != null && !_listeners.containsKey(listener)) {
            org.netbeans.lib.collab.StreamingServiceListener l =
              new WrapperStreamingServiceListener(listener);
            _service.addStreamingServiceListener(l);
            _listeners.put(listener, l);
        }
    }

    /**
     * Remove a StreamingServiceListener.
     */
    public void removeStreamingServiceListener(StreamingServiceListener
      listener) {
        // An unregistered listener yields null, which is still passed down; a null argument throws
        // NullPointerException from Hashtable.remove.
        org.netbeans.lib.collab.StreamingServiceListener l =
            (org.netbeans.lib.collab.StreamingServiceListener)_listeners.remove(
            listener);
        _service.removeStreamingServiceListener(l);
    }
}

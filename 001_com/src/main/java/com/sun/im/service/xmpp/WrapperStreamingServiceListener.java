/*
 * Relays incoming content streams from the collab library to a service-layer
 * StreamingServiceListener. getDelegatedObject returns the wrapped listener.
 */
package com.sun.im.service.xmpp;

import com.sun.im.service.Delegation;
import com.sun.im.service.util.ReflectUtil;

import org.netbeans.lib.collab.ContentStream;
import org.netbeans.lib.collab.ReceiverStreamingProfile;
import org.netbeans.lib.collab.StreamingServiceListener;

public class WrapperStreamingServiceListener implements StreamingServiceListener, Delegation{

    private com.sun.im.service.StreamingServiceListener _listener;


    public WrapperStreamingServiceListener(com.sun.im.service.StreamingServiceListener l) {
        _listener = l;
    }

    /**
     * The sender string passes unchanged. The receiver profile and the content stream are each
     * converted through ReflectUtil.getDelegatorObject and cast to their service types before
     * forwarding.
     */
    public void onContentStream(String sender, ReceiverStreamingProfile profile, ContentStream contentStream) {
        _listener.onContentStream(sender,
                        (com.sun.im.service.ReceiverStreamingProfile) ReflectUtil.getDelegatorObject(profile),
                        (com.sun.im.service.ContentStream) ReflectUtil.getDelegatorObject(contentStream));
    }

    public Object getDelegatedObject() {
        return _listener;
    }

}

// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.iqrequest.AbstractIqRequestHandler;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.bytestreams.ibb.InBandBytestreamManager;
import org.jivesoftware.smackx.bytestreams.ibb.packet.Close;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jxmpp.jid.Jid;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.ContentStream;
import org.netbeans.lib.collab.ContentStreamListener;
import org.netbeans.lib.collab.SenderStreamingProfile;
import org.netbeans.lib.collab.StreamingServiceListener;

/**
 * File transfer: stream initiation (http://jabber.org/protocol/si) with in-band bytestreams, the
 * method the server relays (its data in messages). Offers received go to the listeners.
 */
public class XMPPStreamingService {

    static {
        FileTransferNegotiator.IBB_ONLY = true;
    }

    private final XMPPSession _session;
    private final List _listeners = new CopyOnWriteArrayList();

    XMPPStreamingService(XMPPSession session) {
        _session = session;
        // the server relays in-band data sent in messages; a close is handled in order with them
        InBandBytestreamManager.getByteStreamManager(session._conn).setStanza(InBandBytestreamManager.StanzaType.MESSAGE);
        final IQRequestHandler close = session._conn.unregisterIQRequestHandler(Close.ELEMENT, Close.NAMESPACE, IQ.Type.set);
        session._conn.registerIQRequestHandler(new AbstractIqRequestHandler(Close.ELEMENT, Close.NAMESPACE, IQ.Type.set,
                IQRequestHandler.Mode.sync) {
            public IQ handleIQRequest(IQ iq) {
                return close.handleIQRequest(iq);
            }
        });
        FileTransferManager.getInstanceFor(session._conn).addFileTransferListener(request -> {
            XMPPReceiverStreamingProfile p = new XMPPReceiverStreamingProfile(request.getFileName(),
                    request.getFileSize(), request.getDescription(), request.getMimeType());
            XMPPContentStream s = new XMPPContentStream(request);
            for (Iterator i = _listeners.iterator(); i.hasNext();) {
                ((StreamingServiceListener) i.next()).onContentStream(
                        request.getRequestor().asBareJid().toString(), p, s);
            }
        });
    }

    /**
     * Makes listener the only listener (none for null).
     */
    public void initialize(StreamingServiceListener listener) throws CollaborationException {
        _listeners.clear();
        if (listener != null) {
            _listeners.add(listener);
        }
    }

    public void addStreamingServiceListener(StreamingServiceListener listener) {
        _listeners.add(listener);
    }

    public void removeStreamingServiceListener(StreamingServiceListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Offers the profile's file to the recipient (a full address, or a bare one that is online);
     * the transfer runs in the background, reported to the listener.
     */
    public ContentStream open(String recipient, String[] methods, SenderStreamingProfile profile,
            ContentStreamListener listener) throws CollaborationException {
        Jid to = Stanzas.jid(Stanzas.qualify(recipient, _session._domain));
        if (!to.hasResource()) {
            org.jivesoftware.smack.packet.Presence p = _session.getPresenceService().last(to.asBareJid().toString());
            to = p.isAvailable() ? p.getFrom() : null;
        }
        if (to == null || !to.hasResource()) {
            throw new CollaborationException(recipient + " is not online");
        }
        XMPPContentStream s = new XMPPContentStream(FileTransferManager.getInstanceFor(_session._conn)
                .createOutgoingFileTransfer(to.asEntityFullJidIfPossible()));
        s.send((XMPPSenderStreamingProfile) profile, listener);
        return s;
    }
}

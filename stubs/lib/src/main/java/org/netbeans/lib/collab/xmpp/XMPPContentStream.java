// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.xmpp;

import java.io.InputStream;
import java.io.OutputStream;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.netbeans.lib.collab.CollaborationException;
import org.netbeans.lib.collab.ContentStream;
import org.netbeans.lib.collab.ContentStreamListener;
import org.netbeans.lib.collab.ReceiverStreamingProfile;

/**
 * A file transfer, sent or offered. Its listener hears started() when data begins to flow and
 * closed(reason, text) at the end, reason being COMPLETED, FAILED or ABORTED.
 */
public class XMPPContentStream implements ContentStream {

    public static final int COMPLETED = 0;
    public static final int FAILED = 1;
    public static final int ABORTED = 2;

    static final String IBB = "http://jabber.org/protocol/ibb";

    private final FileTransferRequest _request;
    private FileTransfer _transfer;
    private volatile long _bytes;
    private volatile boolean _aborted;

    XMPPContentStream(FileTransferRequest request) {
        _request = request;
    }

    XMPPContentStream(OutgoingFileTransfer transfer) {
        _request = null;
        _transfer = transfer;
    }

    void send(final XMPPSenderStreamingProfile p, final ContentStreamListener l) {
        run(l, () -> {
            OutputStream out = ((OutgoingFileTransfer) _transfer).sendFile(p._name, p._size, p._description);
            copy(p._in, out, l);
        });
    }

    /**
     * Accepts the offer, the data going to the profile's output stream.
     */
    public void accept(String method, ReceiverStreamingProfile profile, final ContentStreamListener l)
            throws CollaborationException {
        final XMPPReceiverStreamingProfile p = (XMPPReceiverStreamingProfile) profile;
        if (p._out == null) {
            throw new CollaborationException("No output stream set on the profile");
        }
        _transfer = _request.accept();
        run(l, () -> copy(((org.jivesoftware.smackx.filetransfer.IncomingFileTransfer) _transfer).receiveFile(),
                p._out, l));
    }

    private interface Job {
        void run() throws Exception;
    }

    private void run(final ContentStreamListener l, final Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
                if (l != null) {
                    l.closed(_aborted ? ABORTED : COMPLETED, null);
                }
            } catch (Exception e) {
                if (l != null) {
                    l.closed(_aborted ? ABORTED : FAILED, e.toString());
                }
            }
        }, "content stream");
        t.setDaemon(true);
        t.start();
    }

    private void copy(InputStream in, OutputStream out, ContentStreamListener l) throws Exception {
        if (l != null) {
            l.started();
        }
        byte[] b = new byte[4096];
        try {
            for (int n = in.read(b); n >= 0 && !_aborted; n = in.read(b)) {
                out.write(b, 0, n);
                _bytes += n;
            }
        } finally {
            out.close();
            try {
                in.close();
            } catch (java.io.IOException e) {
                // all was read; a peer that closed the stream first may refuse our close
            }
        }
    }

    /**
     * Declines the offer.
     */
    public void reject(String reason) throws CollaborationException {
        try {
            _request.reject();
        } catch (Exception e) {
            throw Stanzas.failure(e);
        }
    }

    public void abort() throws CollaborationException {
        _aborted = true;
        if (_transfer != null) {
            _transfer.cancel();
        }
    }

    /**
     * Returns the transfer methods offered: in-band bytestreams.
     */
    public String[] getSupportedMethods() {
        return new String[] { IBB };
    }

    public long getTransferredBytes() {
        return _bytes;
    }
}

// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.sift;

import org.jabberstudio.jso.x.si.SIProfile;

/**
 * The file transfer profile.
 */
public interface FileTransferProfile extends SIProfile {
    String getName();
}

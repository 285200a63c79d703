// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab;

import java.util.Date;

/**
 * A message: headers, parts and delivery settings.
 */
public interface Message extends MessagePart {

    MessagePart newPart() throws CollaborationException;

    void addPart(MessagePart part) throws CollaborationException;

    void setHeader(String name, String value) throws CollaborationException;

    void setExpirationDate(Date date) throws CollaborationException;
}

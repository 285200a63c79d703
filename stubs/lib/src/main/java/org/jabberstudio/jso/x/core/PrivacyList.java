// Stand-in for the XML stream object library the server was written against (no registry serves it).
package org.jabberstudio.jso.x.core;

import java.util.List;

import org.jabberstudio.jso.StreamElement;

/**
 * A named privacy list.
 */
public interface PrivacyList extends StreamElement {
    String getName();

    List listItems();

    /** Appends and returns a new item with this action. */
    PrivacyItem addItem(PrivacyItem.Action action);
}

/*
 * Declares the streamerror element in the cluster namespace as a plain ElementNode, registered
 * alongside the cluster extension node by ClusterNodeFactory.
 */
package com.meltatra.im.server.jso.impl;

import net.outer_planes.jso.ElementNode;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;

public class ClusterStreamError extends ElementNode {
    public static final NSI NAME = new NSI("streamerror", ClusterNodeFactory.NAMESPACE);
    public ClusterStreamError(StreamDataFactory sdf) { super(sdf, NAME); }
    public ClusterStreamError(StreamDataFactory sdf, NSI nsi) { super(sdf, nsi); }
    
    public ClusterStreamError(StreamElement parent, ClusterStreamError base) { super(parent, base); }
    /**
     * Builds the copy as a ClusterStreamError so the element keeps its subclass type when copied
     * under a new parent.
     */
    public StreamObject copy(StreamElement parent) { return new ClusterStreamError(parent, this); }
}

/*
 * Declares the cluster extension element, named x in the cluster namespace, as an ExtensionNode
 * subclass that ClusterNodeFactory registers.
 */
package com.meltatra.im.server.jso.impl;

import net.outer_planes.jso.ExtensionNode;

import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamObject;

public class ClusterExtensionNode extends ExtensionNode {
    
    public static final NSI NAME = new NSI("x", ClusterNodeFactory.NAMESPACE);
    public ClusterExtensionNode(StreamDataFactory sdf) { super(sdf, NAME); }
    public ClusterExtensionNode(StreamDataFactory sdf, NSI nsi) { super(sdf, nsi); }
    
    public ClusterExtensionNode(StreamElement parent, ClusterExtensionNode base) { super(parent, base); }
    /**
     * Builds the copy as a ClusterExtensionNode under the given parent, so copies keep this
     * subclass type.
     */
    public StreamObject copy(StreamElement parent) { return new ClusterExtensionNode(parent,this); }
}

/*
 * Element factory for the cluster namespace; it registers a prototype node for the x extension
 * element and one for the streamerror element, each created with a null data factory.
 */
package com.meltatra.im.server.jso.impl;

import net.outer_planes.jso.AbstractElementFactory;

import org.jabberstudio.jso.NSI;

public class ClusterNodeFactory extends AbstractElementFactory{

	public static final String NAMESPACE = "sun:xmpp:server:cluster";
        public static final String PREFIX = "cluster";
	
	public ClusterNodeFactory() {
		super(NSI.STRICT_COMPARATOR);
	}

	protected void registerSupportedElements() throws IllegalArgumentException {
            putSupportedElement(ClusterExtensionNode.NAME, new ClusterExtensionNode(null));
            putSupportedElement(ClusterStreamError.NAME, new ClusterStreamError(null));
	}  

}

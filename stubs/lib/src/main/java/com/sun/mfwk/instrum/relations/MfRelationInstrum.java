/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.relations;

import com.sun.cmm.CMM_Object;

/**
 * A relation of a given type from one managed element to another.
 */
public class MfRelationInstrum {

    private final CMM_Object source;
    private final Object type;
    private final CMM_Object destination;

    public MfRelationInstrum(CMM_Object source, Object type, CMM_Object destination) {
        this.source = source;
        this.type = type;
        this.destination = destination;
    }

    public CMM_Object getDestination() {
        return destination;
    }
}

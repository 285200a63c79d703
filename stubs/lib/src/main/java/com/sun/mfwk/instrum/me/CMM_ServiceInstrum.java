/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me;

import com.sun.cmm.CMM_Object;

/**
 * The managed element of a service of an application.
 */
public class CMM_ServiceInstrum extends CMM_Object {
}

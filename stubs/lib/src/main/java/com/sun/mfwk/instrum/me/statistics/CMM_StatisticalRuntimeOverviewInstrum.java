/*
 * Stand-in for the management framework that the IM server reports to (an outside product; this
 * is not its code).
 */
package com.sun.mfwk.instrum.me.statistics;

import com.sun.cmm.CMM_Object;

/**
 * The overview statistics of an application system.
 */
public class CMM_StatisticalRuntimeOverviewInstrum extends CMM_Object {
}

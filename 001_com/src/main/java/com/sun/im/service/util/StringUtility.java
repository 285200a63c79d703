package com.sun.im.service.util;

/**
 * Address and string helpers; those of the library's StringUtility.
 */
public class StringUtility extends org.netbeans.lib.collab.util.StringUtility {
}

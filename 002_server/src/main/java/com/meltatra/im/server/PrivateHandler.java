/*
 * Handles jabber:iq:private requests for local users, storing and returning per-user private XML
 * settings. A set request saves each child of the query through the settings storage provider,
 * under a key made of a fixed prefix and the child's local name. One such key is also mirrored
 * into the user's in-memory properties, and then the user's sessions are asked to reload. A get
 * request takes exactly one child and answers either with policy attributes built into
 * property/value elements or with the stored element. If nothing is stored, it falls back to an
 * empty element of the requested name. Non-local users get an empty result, and other IQ types get
 * a bad-request error.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

/**
 *  IQ handler for  jabber:iq:private
 */
public class PrivateHandler extends AbstractHandler {
    public static final String NAMESPACE = "jabber:iq:private";
    /**
     * Qualified name of the query element, used to build the wrapper element in get replies.
     */
    public static final NSI NAME = new NSI("query", NAMESPACE);
    /**
     * Resolved once per handler instance, when it is constructed; set requests write every child
     * through it.
     */
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    /**
     * Prepended to a child's local name to form its storage key; for example, a child named
     * "roster" is stored as "private_roster".
     */
    private static final String PREFIX = "private_";
    /**
     * Local name of a get child that is answered from policy attributes instead of from stored
     * settings.
     */
    private static final String POLICY_EXT = "sunmsgrpolicy";

    private String[] superfluosUserDynamicAttrs = {
        "sunimproperties", 
        "sunimuserproperties", "sunimuserconferenceroster", "sunimconferenceroster", 
        "sunimusernewsroster", "sunimnewsroster", "sunimuserroster", 
        "sunimroster", "sunpresenceentitydefaultaccess", 
        "sunpresenceentityaccesspermitted", "sunpresenceentityaccessdenied", 
        "sunpresencedefaultaccess", "sunpresenceaccesspermitted", 
        "sunpresenceaccessdenied", "sunpresenceuserprivacy", 
        "sunpresenceprivacy", "sunimuserprivatesettings"
    };

    /**
     * Storage key compared case-insensitively with the prefixed child name; matching children are
     * also held on the user object.
     */
    public static final String NAMESPACE_SUNMSGR = "private_sunmsgr";
    public static final String NAMESPACE_LDAPGROUP = "private_sunldapgrp";
    public static final String NAMESPACE_ROSTER = "private_roster";
    public static final String NAMESPACE_STORAGE = "private_storage";
    public static final String NAMESPACE_OLD_USER_PROPS = "private_old_user_props";
    public static final String NAMESPACE_OLD_USER_ACLS = "private_old_user_acls";
    static {
        NMS.getMonitorInterface();
    }


    /** Creates a new instance of PrivateHandler */
    public PrivateHandler() {
    }

    public void process(StreamEndPoint session, Packet packet) {
        // Only local users have settings here; others receive a plain result, so the request is
        // acknowledged without any storage work.
        if (!(session.getUser() instanceof LocalUser)) {
            session.sendResult(packet); //ignore outboard users.
            return;
        }
        String errorText = null;
        String errorCondition = null;
        PacketError.Type errorType = null;
        LocalUser user = (LocalUser)session.getUser();
        if (Log.dbgon()) Log.debug("[Private] new packet");

        // When validation fails, the method returns without sending anything itself.
        if (!session.validate(packet))
            return;
        
        // Only the first query element is used; any further query elements are ignored.
        List queryNodes = packet.listElements("query"); //should only 1 element
        StreamElement query = (StreamElement) queryNodes.get(0);

        if (packet.getType().equals(InfoQuery.SET)) {
            if (Log.dbgon()) Log.debug("[Private] set properties");

            // Checked before any child is saved, so an unauthorised set leaves storage unchanged.
            if (!IMPolicyManager.canChangeSettings(user)) {
                session.sendError(packet, PacketError.AUTH, "not-authorized", "you are not authorized to change settings");
                return;
            }
            boolean needBroadcast = false;
            Iterator iterator = query.listElements().iterator();
            while (iterator.hasNext()) {
                try {
                    // Set before the save, so the reload broadcast below runs whenever at least
                    // one child was reached, even if its save threw.
                    needBroadcast = true;
                    StreamElement element = (StreamElement)iterator.next();
                    // The whole serialised element is stored, so a later get can return it as XML.
                    us.savePrivateSettings(user, PREFIX + element.getLocalName(), element.toString());
                    String namespace = PREFIX + element.getLocalName();
                    if (NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace)) {
                        user.setPrivateProperties(element);
                    }
                } catch (Exception e) {
                    errorType = PacketError.CANCEL;
                    errorText = e.getMessage();
                    Log.printStackTrace(e);
                    break;
                }        
            }
            // ask the user's sessions to reload their settings
            if (needBroadcast) {
                UserRefreshHandler.broadcastReload(user, true);
            }
            // Errors from the loop are sent with the fixed condition internal-server-error and the
            // exception message as text.
            if (errorType == null)
                session.sendResult(packet);
            else
                session.sendError(packet, errorType, "internal-server-error", errorText);
        } else if (packet.getType().equals(InfoQuery.GET)) {
            if (Log.dbgon()) Log.debug("[Private] get properties");

            packet.getFrom();

            StreamDataFactory fac = session.getDataFactory();
            StreamElement responseQuery = fac.createElementNode(NAME, null);
            List privateExt = query.listElements();
            // Empty and multiple-child gets are both answered with modify/not-acceptable; only a
            // single child is ever looked up.
            if (privateExt.size() == 0) {
                errorText = "jabber:iq:private extension get request should have a child element";
                errorType = PacketError.MODIFY;
                errorCondition = "not-acceptable";
            } else if (privateExt.size() > 1) {
                errorText = "jabber:iq:private extension get request should have atmost one child element";
                errorType = PacketError.MODIFY;
                errorCondition = "not-acceptable";
            } else {
                StreamElement element = (StreamElement) privateExt.get(0);
                StreamElement resultElement = null;
                // Exact, case-sensitive comparison, unlike the case-insensitive key check used for
                // the sunmsgr settings.
                if (element.getLocalName().equals(POLICY_EXT)) {
                    Map policyAttrs = new HashMap();
                    // Maps each property name to either a single value or a Set of values;
                    // addValue handles both shapes.
                    policyAttrs = IMPolicyManager.getPolicyAttrs(user);
                    resultElement = fac.createExtensionNode(new NSI(POLICY_EXT, "sun:xmpp:properties"));
                    Iterator  iterator = policyAttrs.keySet().iterator();
                    while (iterator.hasNext()) {
                        String propName = (String) iterator.next();
                        // Each attribute becomes a property element named by its key, with one
                        // value child per value.
                        StreamElement propElem = fac.createElementNode(new NSI("property", null), null);
                        propElem.setAttributeValue("name", propName);
                        Object values = policyAttrs.get(propName);
                        addValue(propElem, values, fac);
                        resultElement.add(propElem);
                    }
                    responseQuery.add(resultElement);
                } else {
                    try {
                        String namespace = PREFIX + element.getLocalName();
                        if (NAMESPACE_SUNMSGR.equalsIgnoreCase(namespace)) {
                            resultElement = user.getPrivateProperties(session);
                        } else {
                            resultElement = UserSettings.getPrivateSettings(user, session, (PREFIX + element.getLocalName()));
                        }
                        // When nothing is stored, the reply carries an empty element with the
                        // requested name and namespace, so it still echoes what was asked.
                        if (resultElement == null) 
                            resultElement = fac.createElementNode(new NSI(element.getLocalName(), element.getNamespaceURI()), null);
                        responseQuery.add(resultElement);
                    } catch (Exception e) {
                        errorText = (e.getMessage());
                        errorType = PacketError.CANCEL;
                        errorCondition = "internal-server-error";
                        Log.printStackTrace(e);
                    }
                }
            }
            if (errorType == null) {
                session.sendResult(packet, responseQuery);
            } else {
                session.sendError(packet, errorType, errorCondition, errorText);
            }
        } else {
            session.sendError(packet, PacketError.MODIFY, "bad-request", "IQ request types are set or get, period.");
        }
    }

    /**
     *  Add single or multiple values as needed
     */
    private void addValue(StreamElement propElem, Object values, StreamDataFactory fac) {
        // A Set yields one value element per member, and an empty Set yields a single empty value,
        // so a property always has at least one value child. For example, {"a","b"} gives two
        // value elements and {} gives one holding "".
        if (values instanceof Set) {
            Set valueSet = (Set) values;

            String valueStr = null;
            if (valueSet.size() == 0) {
                valueStr = "";
                addValue(propElem, valueStr, fac);
            }

            Iterator j = valueSet.iterator();
            while (j.hasNext()) {
                valueStr = (String)j.next();
                addValue(propElem, valueStr, fac);
            }
        } else {
            // A null single value is written as an empty value element rather than being omitted.
            if (values == null) values = "";
            addValue(propElem, (String) values, fac);
        }

    }

    /**
     * Appends one value child carrying the given text to the property element.
     */
    private void addValue(StreamElement propElem, String value, StreamDataFactory fac) {
        StreamElement valueElem = fac.createElementNode(new NSI("value", null), null);
        valueElem.addText(value);
        propElem.add(valueElem);
    }
}

/*
 * Answers vcard-temp IQ requests. A set stores the client's vCard XML as the sender's private
 * settings under the vcard-temp namespace, and a get returns the stored vCard of the addressed
 * user, or of the sender when no address is given. When nothing is stored, a minimal vCard is
 * built from directory data through searchPopulate. Each branch either leaves a response element
 * or sets a single PacketError, and the end of process sends whichever applies.
 */
package com.meltatra.im.server;

import com.sun.im.provider.UserSettingsStorageProvider;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;

public class VCardHandler extends AbstractHandler {
    
    /**
     * Writes go through this provider directly, while reads go through
     * UserSettings.getPrivateSettings so the dynamic copy is merged in.
     */
    UserSettingsStorageProvider us = RealmManager.getUserSettingsStorageProvider();
    
    public static final String NAMESPACE = "vcard-temp";
    public static final NSI NAME = new NSI("vCard",NAMESPACE);
    private static final NSI NAME_FN = new NSI("FN",null);            // Formatted Name
    private static final NSI NAME_N = new NSI("N",null);              // Name
    private static final NSI NAME_N_FAMILY = new NSI("FAMILY",null);  // Last Name
    private static final NSI NAME_N_GIVEN = new NSI("GIVEN",null);    // First Name
    private static final NSI NAME_N_MIDDLE = new NSI("MIDDLE",null);  // Middle Name
    private static final NSI NAME_NICKNAME = new NSI("NICKNAME",null);// Nick Name
    private static final NSI NAME_URL = new NSI("URL",null);          // URL
    private static final NSI NAME_BDAY = new NSI("BDAY",null);        // Birthday
    private static final NSI NAME_ORG = new NSI("ORG",null);          // Organization
    private static final NSI NAME_ORG_ORGNAME = new NSI("ORGNAME",null);
    private static final NSI NAME_ORG_ORGUNIT = new NSI("ORGUNIT",null);
    private static final NSI NAME_TITLE = new NSI("",null);           // Organization.Title
    private static final NSI NAME_ROLE = new NSI("N",null);           // Organization.Role
    private static final NSI NAME_TEL = new NSI("TEL",null);          // Telephone
    private static final NSI NAME_TEL_VOICE = new NSI("VOICE",null);
    private static final NSI NAME_TEL_FAX = new NSI("FAX",null);
    private static final NSI NAME_TEL_MSG = new NSI("MSG",null);
    private static final NSI NAME_TEL_NUMBER = new NSI("NUMBER",null);
    private static final NSI NAME_ADR = new NSI("ADR",null);          // Address
    private static final NSI NAME_ADR_EXTADD = new NSI("EXTADD",null);// Ext. Address
    private static final NSI NAME_ADR_STREET = new NSI("STREET",null);// Street
    private static final NSI NAME_ADR_LOCALITY = new NSI("LOCALITY",null);
    private static final NSI NAME_ADR_REGION = new NSI("REGION",null);// City/State
    private static final NSI NAME_ADR_PCODE = new NSI("PCODE",null);  // Zip Code
    private static final NSI NAME_ADR_CTRY = new NSI("CTRY",null);    // Country
    private static final NSI NAME_EMAIL = new NSI("EMAIL",null);      // Email Address
    private static final NSI NAME_EMAIL_USERID = new NSI("USERID",null);
    private static final NSI NAME_JABBERID = new NSI("JABBERID",null);// Jabber ID
    private static final NSI NAME_DESC = new NSI("DESC",null);        // About
    /**
     * While false, a set skips storage and builds no error, so the sender still gets an empty
     * result.
     */
    private static boolean _allowVCardStorage = true;

    /**
     * Packets failing validation are dropped without a reply. A set is refused when it names any
     * recipient, even the sender's own address, or when policy forbids the user changing settings.
     */
    public void process(StreamEndPoint session, Packet packet) {
        PacketError pe = null;
        StreamElement responseQuery = null;
        if (!session.validate(packet))
            return;
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement query = packet.getExtension(NAMESPACE);
        if (packet.getType().equals(InfoQuery.SET)) {
            if (_allowVCardStorage) {
                try {
                    if (packet.getTo() != null) {
                        pe = sdf.createPacketError(
                            PacketError.AUTH,
                            "not-allowed");
                        pe.setText("you are not authorized to change another user's vCard");
                    } else if(!IMPolicyManager.canChangeSettings(session.getUser())) {
                        pe = sdf.createPacketError(PacketError.AUTH, "forbidden");
                        pe.setText("you are not authorized to change settings");
                        
                    } else {
                        // The whole serialized vcard-temp element is the stored value; its
                        // contents are not examined.
                        us.savePrivateSettings(session.getUser(), NAMESPACE, query.toString());
                    }
                } catch (Exception e) {
                    pe =
                        sdf.createPacketError(PacketError.CANCEL, "internal-server-error");
                    pe.setText(e.getMessage());
                    Log.printStackTrace(e);
                }
            }
        } else if (packet.getType().equals(InfoQuery.GET)) {
            try {
                JID to = packet.getTo();
                BaseUser lu = null;
                // A get addressed to someone looks that user up in the realm; with no address the
                // sender's own vCard is read.
                if (to != null) {
                    lu = RealmManager.getUser(to);
                } else {
                    lu = session.getUser();
                }
                if (lu != null) {
                    // Stored and dynamic vCards are combined by the generic private-settings
                    // merge; only a null result triggers the generated fallback.
                    responseQuery = UserSettings.getPrivateSettings(lu,session, NAMESPACE);
                    if (responseQuery == null) {
                    responseQuery = sdf.createElementNode(NAME, null);
                    responseQuery.setAttributeValue("version", "3.0");
                    searchPopulate(sdf, responseQuery, lu.getJID());
                }
                } else {
                    pe =
                        sdf.createPacketError(PacketError.MODIFY, "item-not-found");
                    pe.setText("User " + to + " not found.");
                }
            } catch (Exception e) {
                pe = sdf.createPacketError(PacketError.CANCEL, "internal-server-error");
                pe.setText(e.getMessage());
                Log.printStackTrace(e);
            }
        } else {
            pe = sdf.createPacketError(PacketError.MODIFY, "bad-request");
            pe.setText("IQ request types are set or get, period.");
        }
        // A set leaves responseQuery null, so a successful store is answered with an empty result.
        if (pe == null)
            session.sendResult(packet, responseQuery);
        else
            session.sendError(packet, pe);
    }

    /**
     * Adds FN from the display name, JABBERID from the JID and EMAIL/USERID from the mail
     * property. If the realm lookup finds no local user, nothing is added and the caller's vCard
     * holds only its version attribute.
     */
    private void searchPopulate(
        StreamDataFactory sdf,
        StreamElement element,
        JID to)
        throws Exception {

        LocalUser lu = RealmManager.getUser(to);
        if(lu != null) {

        StreamElement fn = sdf.createElementNode(NAME_FN, null);
        fn.addText(lu.getDisplayName());
        element.add(fn);

        StreamElement jabberid = sdf.createElementNode(NAME_JABBERID, null);
        jabberid.addText(to.toString());
        element.add(jabberid);

        StreamElement email = sdf.createElementNode(NAME_EMAIL, null);
        StreamElement email_userid = sdf.createElementNode(NAME_EMAIL_USERID, null);
        email_userid.addText(lu.getProperty("mail"));
        email.add(email_userid);
        element.add(email);

    }
    }
}

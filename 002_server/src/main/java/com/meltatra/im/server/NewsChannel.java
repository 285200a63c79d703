/*
 * Models one publish-subscribe news node: it keeps an affiliations document (a pubsub element
 * whose entities child holds one entity element per JID, with affiliation and subscription
 * attributes), a meta-data form and a configuration, and writes each back as XML through the
 * storage provider keyed by getUID(). State loads lazily: getAffiliation, getAffiliations and
 * getConfiguration call initialize while their field is null, and initialize must finish before
 * getDefaultAccess can read the publish and subscription models it fills. Published items become
 * pubsub event messages that are sent through notify and then stored, while retractions delete
 * stored items before a retract event goes out. Access is an integer ladder (1 outcast, 2 none, 4
 * publisher, 8 owner) taken from an entity's affiliation, or from the two models when the entity
 * carries the default-access marker and so sits outside the administrator's list.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.netbeans.lib.collab.xmpp.JIDUtil;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.EntityContainer;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEvent;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubItems;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubQuery;
import org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubQueryNode;
import org.xml.sax.SAXException;

public class NewsChannel extends EndPoint {
    private int _defaultAccess;

    /**
     * Static, so every constructor call replaces it and the storage given to the most recent
     * instance serves all channels; every persistence call passes getUID() so that channels keep
     * separate records.
     */
    private static NewsStorageProvider provider;
    private NewsHandler        _handler;
    /**
     * Maps a JID string to its entity element inside _affiliations; built by index() and kept in
     * step by updateAffiliation, mergeAffiliations and removeAffiliation. For a group entity, each
     * member's JID maps to the shared group element, so changing an attribute through a member
     * lookup changes the group entry.
     */
    private Map                _affiliationsIndex;
    /**
     * Null until initialize runs, and that null is what triggers lazy initialization; its
     * "entities" child is the list that gets serialized and saved.
     */
    private StreamElement      _affiliations;
    /**
     * A pubsub owner element whose "configure" child holds an x-data form; initialize and
     * setConfiguration both rely on that shape to read the two model fields.
     */
    private StreamElement      _config;
    private StreamElement      _metaData;
    /**
     * Copied from the configuration form whenever it is loaded or replaced; getDefaultAccess
     * compares these two strings to choose the fallback access level.
     */
    private String             _publishModel;
    private String             _subscriptionModel;

    public static final String ATTR_AFFILIATION  = "affiliation";
    public static final String ATTR_SUBSCRIPTION = "subscription";

    /**
     * Namespace of a properties extension that addMessage looks up on incoming publish packets.
     */
    public static final NSI NSI_XPROPERTIES = new NSI("x", "sun:xmpp:properties");
    
    /**
     * When an entity element carries this extension with a defaultaccess child, isIncludedInACL
     * treats the entity as added by default (for example by a plain subscribe) rather than placed
     * on the access list.
     */
    public static final NSI NEWS_EXTENSION = new NSI("sunnews", "sun:xmpp:news");

    /**
     * Field vars of the configuration form; the publish and subscription model values are read
     * back by getFieldValue and setConfiguration.
     */
    public static final String PUBLISH_MODEL_PARAM             = "pubsub#publish_model";
    public static final String SUBSCRIPTION_MODEL_PARAM        = "pubsub#subscription_model";
    public static final String PUSH_ONSUBSCRIBE_PARAM          = "pubsub#send_item_subscribe";
    public static final String NOTIFY_MESSAGE_DELETION_PARAM = "pubsub#notify_retract";

    public static final String DEFAULT_ACCESS_ELEMENT   = "defaultaccess";

    /**
     * kk formats hours from 1 to 24, so midnight prints as 24, and Z prints a numeric offset such
     * as -0800.
     */
    private static SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'kk:mmZ");

    public NewsChannel(String jid, NewsStorageProvider storage) {
        super(jid);
        // Writes the shared static provider, not an instance field.
        NewsChannel.provider = storage;
    }

    /**
     * Expects a pubsub child that holds a publish element and throws IllegalArgumentException when
     * the publish element is absent; the event itself is built by the overload that takes the
     * publish element.
     */
    static Message createPubsubNotification(StreamDataFactory sdf, Packet published, String node, boolean deliverPayloads)
            throws IllegalArgumentException {
        StreamElement pubsubElem = (StreamElement) published.getFirstElement(PubSubQuery.NAME);
        StreamElement publishElem = (StreamElement) pubsubElem.getFirstElement("publish");
        if (publishElem == null) {
            throw new IllegalArgumentException("missing publish element in " + published);
        }
        return createPubsubNotification(sdf, publishElem, node, deliverPayloads);

    }

    /**
     * Builds a message carrying a pubsub event with one items element for the given node, adding
     * one entry per published item that keeps its id. With payload delivery on, an item with no
     * child elements carries its normalized text, and an item with children gets those children
     * placed under a new entry with the same id; with it off, only the ids are sent.
     */
    static Message createPubsubNotification(StreamDataFactory sdf, StreamElement publishElem, String node, boolean deliverPayloads) {
        // The ternary loads the class once and caches it in the static field, so later calls skip
        // the reflective lookup.
        Message m = (Message) sdf.createPacketNode(MessageHandler.NAME, (messageClass == null) ? (messageClass = classForName("org.jabberstudio.jso.Message")) : messageClass);
        PubSubEvent event = (PubSubEvent) sdf.createExtensionNode(PubSubEvent.NAME, (pubSubEventNodeClass == null) ? (pubSubEventNodeClass = classForName("org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubEventNode")) : pubSubEventNodeClass);
        PubSubItems items = event.createPubSubItemsElement(node);
        // Only direct children named "item" are used, so a publish element without items gives an
        // event whose items element is empty.
        for (Iterator i = publishElem.listElements("item").iterator(); i.hasNext();) {
            StreamElement item = (StreamElement) i.next();
            if (deliverPayloads) {
                List l = item.listElements();
                if (l.isEmpty()) {
                    items.addPubSubItem(item.getID(), item.normalizeText());
                } else {
                    StreamElement cItem = items.addPubSubItem(item.getID());
                    for (Iterator j = l.iterator(); j.hasNext(); ) {
                        cItem.add((StreamElement) j.next());
                    }
                }
            }
            else {
                items.addPubSubItem(item.getID());
            }
        }
        event.add(items);
        m.addExtension(event);
        return m;
    }

    /**
     * Synchronized on the channel so that notifications and stores for concurrent publishes do not
     * interleave. Subscribers are notified before anything is saved, so a storage failure never
     * holds back delivery.
     */
    synchronized protected void addMessage(StreamEndPoint session, Packet packet) throws StreamException, IllegalArgumentException {
        if (Log.dbgon())
            Log.debug("[NewsChannel:" + getJID() + "] sent message to all from: " + session.getJID());
        StreamElement pubsubElem = (StreamElement) packet.getFirstElement(PubSubQuery.NAME);
        StreamElement publishElem = (StreamElement) pubsubElem.getFirstElement("publish");
        if (publishElem == null) {
            throw new IllegalArgumentException("[NewsChannel#addMessage: " + getJID() + "] missing publish element");
        }
        // The node attribute of the event is the decoded fully qualified name, the same value
        // initialize writes into the default configuration.
        Packet message = createPubsubNotification(session.getDataFactory(), publishElem, NewsHandler.decode(getFQName()), deliverPayLoads());
        if (Log.dbgon())
            Log.debug("Notify the news channel " + packet.getTo());
        notify(message, session, packet.getTo());
        // isPersistent is true in this class, but a subclass can return false to make the channel
        // notify-only.
        if (isPersistent()) {
            StreamElement propertiesElem = (StreamElement) packet.getFirstElement(NSI_XPROPERTIES);
            // put it into the storage provider
            for (Iterator i = publishElem.listElements("item").iterator(); i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                // Each item is saved on its own under its id; a failure is only logged at debug
                // level, and the loop goes on with the remaining items without raising an error to
                // the caller.
                try {
                    provider.saveMessage(getUID(), item.getID(), item.toString());
                    if (Log.dbgon())
                        Log.debug("[NewsChannel:" + getJID() + "] saving message " + item.toString() + "posted by " + session.getJID() + "to persistent storage");
                } catch (Exception e) {
                    if (Log.dbgon())
                        Log.debug("[NewsChannel:" + getJID() + "] unable to save" + "the message " + item.toString() + "posted by " + session.getJID() + "to persistent storage");
                    if (Log.dbgon())
                        Log.debug("[NewsChannel:" + getJID() + "]" + e.getMessage());
                }
            }
        }
    }

    /**
     * Looks the pubsub extension up by its namespace and deletes each retracted item id from
     * storage. A provider exception propagates out of the loop, so later ids are neither deleted
     * nor announced.
     */
    protected synchronized void deleteMessage(StreamEndPoint session, Packet packet) throws Exception {
        
        PubSubQuery pubSubQuery = (PubSubQuery)packet.getExtension("http://jabber.org/protocol/pubsub");
        PubSubQueryNode.PubSubRetractElement retractElem = (PubSubQueryNode.PubSubRetractElement) pubSubQuery.getPubSubRetractElement();

        if(null != retractElem) {
            List<StreamElement> items = retractElem.listPubSubItems();
            for (Iterator i = items.iterator(); i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                String msgId = item.getID();
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel:" + getJID() + "] deleting message with ID " + msgId);
                }
                provider.deleteMessage(getUID(), msgId);
            }
        } else {
            if (Log.dbgon()) {
                Log.debug("[FilesNewsStorage#deleteMessage: ] + syntax error, retract element missing");
            }
        }
        // The deletion event lists the same ids again, each as a retract entry under the decoded
        // node name, and goes to the same recipients as publish notifications.
        if (notifyMessageDeletion()) {
            Packet message = (Packet) session.getDataFactory().createPacketNode(MessageHandler.NAME, (messageClass == null) ? (messageClass = classForName("org.jabberstudio.jso.Message")) : messageClass);
            PubSubEvent event = (PubSubEvent) session.getDataFactory().createExtensionNode(PubSubEvent.NAME, (pubSubEventNodeClass == null) ? (pubSubEventNodeClass = classForName("org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubEventNode")) : pubSubEventNodeClass);
            PubSubItems items = event.createPubSubItemsElement(NewsHandler.decode(getFQName()));
            List<StreamElement> elements = retractElem.listPubSubItems();
            for (Iterator i = elements.iterator(); i.hasNext();) {
                StreamElement item = (StreamElement) i.next();
                items.addPubSubRetractItem(item.getID());
            }
            event.add(items);
            message.addExtension(event);
            if (Log.dbgon()) {
                Log.debug("Notify deletion event " + message);
            }
            notify(message, session, packet.getTo());
        }
    }

    /**
     * Removes every stored message of this channel in one provider call; affiliations, meta-data
     * and configuration are kept.
     */
    synchronized protected void deleteMessages() throws Exception {
        provider.deleteMessages(getUID());
    }

    protected String[] getMessageIds() throws Exception {
        return provider.getMessageIds(getUID());
    }

    /**
     * Policy hooks that a subclass can override; in this class every flag except
     * subApprovalRequired returns true.
     */
    protected boolean isPersistent() {
        return true;
    }

    protected boolean supportDeleteItems() {
        // Item deletion is offered only when items are stored, since retractions act on the stored
        // copies.
        return isPersistent();
    }

    protected boolean deliverPayLoads() {
        return true;
    }

    protected boolean notifyMessageDeletion() {
        return true;
    }

    protected boolean notifyNodeDeletion() {
        return true;
    }

    protected boolean subApprovalRequired() {
        return false;
    }

    protected boolean notifyDelete() {
        return true;
    }

    protected String getChannelName() {
        // Casts the meta-data to an x-data form, so it needs initialize or setMetaData to have run
        // first.
        return NewsHandler.getChannelName((XDataForm)_metaData);
    }

    protected StreamElement getMetaData() {
        return _metaData;
    }

    /**
     * The field is assigned before saving, so if the save throws, memory holds the new form while
     * storage keeps the old one.
     */
    protected void setMetaData(StreamElement metaData) throws Exception {
        _metaData = metaData;
        provider.saveMetaData(getUID(), _metaData.toString());
    }

    /**
     * Owner status requires an exact, case-sensitive "owner" affiliation; a missing entity or
     * attribute yields false. Because getAffiliation falls back to the bare JID, a full JID
     * inherits the bare JID's entry.
     */
    protected boolean isOwner(JID jid, StreamEndPoint session) throws Exception {
        StreamElement affiliation = getAffiliation(jid.toString(), session);
        boolean owner = false;
        if (affiliation!=null) {
            String affilValue = affiliation.getAttributeValue("affiliation");
            if (affilValue!=null) {
                if (affilValue.equals("owner")) {
                    owner = true;
                }
            }
        }
        return owner;
    }

    /**
     * Unlike isOwner, this compares case-insensitively, so "Publisher" also counts.
     */
    protected boolean isPublisher(JID bareJID, StreamEndPoint session) throws Exception {
        StreamElement entity = getAffiliation(bareJID.toString(), session);
        if(entity != null) {
            String affiliation = entity.getAttributeValue("affiliation");
            if(affiliation.equalsIgnoreCase("publisher")) {
                return true;
            }
        }
        return false;
    }

    /**
     * If an entity is found for the full JID (directly or through getAffiliation's own bare-JID
     * fallback), its subscription alone decides; only when nothing is found is the bare JID looked
     * up again.
     */
    protected boolean isSubscriber(JID jid, StreamEndPoint session) throws Exception {
        JID bareJID = jid.toBareJID();
        StreamElement entity = getAffiliation(jid.toString(), session);
        if(entity != null) {
            String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
            if(subscription.equalsIgnoreCase("subscribed")) {
                return true;
            }
        }  else {
            // no subs can be found for full jid, so let's search using the bareJID
            entity = getAffiliation(bareJID.toString(), session);
            if(entity != null) {
                String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
                if(subscription.equalsIgnoreCase("subscribed")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Null-tolerant form that works on an entity element already in hand: a null entity or a
     * missing subscription attribute gives false.
     */
    protected boolean isSubscriber(StreamElement entity) {
        if(entity != null) {
            String subscription = entity.getAttributeValue(ATTR_SUBSCRIPTION);
            if(subscription != null){
                if(subscription.equalsIgnoreCase("subscribed")) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public void initialize(StreamEndPoint session) throws Exception {
        initialize(session, null);
    }

    /**
     * Loads the three documents in a fixed order: affiliations (then the index built from them),
     * meta-data, and configuration, with the two models read last because they come from the
     * configuration. A missing document is replaced by a default; default meta-data is saved at
     * once, but fresh affiliations are not saved until the first change.
     */
    public void initialize(StreamEndPoint session, StreamElement elem) throws Exception {
        // Initialize the affiliations -- use PubSubQuery here
        String xml = provider.loadAffiliations(getUID());
        if (xml!=null) {
            _affiliations = session.importElement(AbstractHandler.parseXML(xml));
        } else {
            if(Log.dbgon()) {
                Log.debug("[NewsChannel: "+getName()+" ] initalizing affiliations");
            }
            // Default affiliations form an empty entities list under the decoded node name, so
            // index() finds no entries.
            PubSubQuery query = (PubSubQuery) session.getDataFactory().createExtensionNode(PubSubQuery.NAME, (pubSubQueryNodeClass == null) ? (pubSubQueryNodeClass = classForName("org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubQueryNode")) : pubSubQueryNodeClass);
            EntityContainer entitiesElem = query.createEntitiesElement(NewsHandler.decode(getFQName()));
            query.add(entitiesElem);
            _affiliations = query;
        }
        // Must follow the assignment above, since getAffiliation reads the index rather than the
        // document.
        _affiliationsIndex = index(session, _affiliations);
        // Initialize the meta-data
        xml = provider.loadMetaData(getUID());
        if (xml!=null) {
            _metaData = session.importElement(AbstractHandler.parseXML(xml));
        } else {
            _metaData = getDefaultMetaData(session, elem);
            provider.saveMetaData(getUID(), _metaData.toString());
        }
        // Initialize the configuration
        xml = provider.loadConfiguration(getUID());
        if (xml!=null) {
            // Stored configuration is rebuilt through the handler before use, and the result is
            // saved again below.
            _config = NewsHandler.buildConfiguration(session.getDataFactory(),
                    session.importElement(AbstractHandler.parseXML(xml)));
        } else {
            StreamElement defaultConfig = NewsHandler.getDefaultConfiguration(session);
            // The default configuration form is tagged with this node's decoded name and wrapped
            // in an owner-namespace pubsub element, which is the shape setConfiguration and the
            // model lookup expect.
            defaultConfig.setAttributeValue("node", NewsHandler.decode(getFQName()));
            PubSubQuery pubsubquery = (PubSubQuery) session.getDataFactory().createExtensionNode(new NSI("pubsub", "http://jabber.org/protocol/pubsub#owner"));
            pubsubquery.add(defaultConfig);
            _config = pubsubquery;
        }
        // Saves in both branches, so the stored copy always matches the rebuilt or default
        // configuration.
        provider.saveConfiguration(getUID(), _config.toString());
        // Read the subscription and publish models from the configuration
        StreamElement configureElem = _config.getFirstElement("configure");
        XDataForm xform = (XDataForm)configureElem.getFirstElement(XDataForm.NAME);
        // getFieldValue returns null when the form or the field is absent, leaving that model
        // unset.
        _subscriptionModel = getFieldValue(xform, SUBSCRIPTION_MODEL_PARAM);
        _publishModel = getFieldValue(xform, PUBLISH_MODEL_PARAM);
    }

    public StreamElement getAffiliations(StreamEndPoint session) throws Exception {
        if (_affiliations==null) {
            initialize(session);
        }
        return _affiliations;
    }

    /**
     * A JID with no entity gets a new one with affiliation none, subscription subscribed and the
     * default-access marker, which keeps it outside the ACL so getAccess gives it the default
     * level. An existing entity, possibly found through the bare-JID or group fallback, only has
     * its subscription set. In both cases updateAffiliation saves the document, and the session is
     * then registered as a listener.
     */
    public void addSubscriber(StreamEndPoint session, Packet packet, JID subscriberJID) throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement affilElem = getAffiliation(subscriberJID.toString(), session);
        if(affilElem == null) { //no affiliation previously for this entity
            if(Log.dbgon()) {
                Log.debug("[NewsChannel#addSubscriber] adding the affiliation for the subscriber "+subscriberJID);
            }
            StreamElement elm   = sdf.createElementNode(new NSI("entity", "http://jabber.org/protocol/pubsub"));
            elm.setAttributeValue(ATTR_AFFILIATION, "none");
            elm.setAttributeValue(ATTR_SUBSCRIPTION, "subscribed");
            elm.setAttributeValue("jid", subscriberJID.toString());
            addDefaultElementExtension(elm, session);
            //update the affiliations document
            updateAffiliation(subscriberJID.toString(), elm, false, session);
        }else {
            affilElem.setAttributeValue(ATTR_SUBSCRIPTION, "subscribed");
            updateAffiliation(subscriberJID.toString(), affilElem, false, session);
        }
        addListener(session);
    }

    /**
     * Works on the session's own JID, not an address in the packet, and sets the subscription to
     * none. Entities outside the ACL (missing or carrying the default-access marker) are then
     * dropped, while administrator-added entries stay with subscription none; the document is
     * saved either way before the listener is removed.
     */
    public void removeSubscriber(StreamEndPoint session, Packet packet) throws Exception {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement affilElem = getAffiliation(session.getJID().toString(), session);
        if(affilElem != null) {
            affilElem.setAttributeValue(ATTR_SUBSCRIPTION, "none");
        }
        if(!isIncludedInACL(affilElem, session)) {
            //entity exists but by default without an affiliation
            removeAffiliation(affilElem);
        }
        provider.saveAffiliations(getUID(), _affiliations.toString());
        removeListener(session);
    }

    /**
     * Only builds and sends the node-deletion event; stored messages and documents are not touched
     * here.
     */
    public void removeNewsChannel(StreamEndPoint session, Packet packet) throws StreamException {
        if(notifyNodeDeletion()) {
            Packet message = (Packet)session.getDataFactory().createPacketNode(MessageHandler.NAME, (messageClass == null) ? (messageClass = classForName("org.jabberstudio.jso.Message")) : messageClass);
            PubSubEvent event = (PubSubEvent) session.getDataFactory().createExtensionNode(PubSubEvent.NAME, (pubSubEventNodeClass == null) ? (pubSubEventNodeClass = classForName("org.netbeans.lib.collab.xmpp.jso.impl.x.pubsub.PubSubEventNode")) : pubSubEventNodeClass);
            // The event names the node by the local part of the channel JID, and it is addressed
            // to the pubsub component of the same domain, e.g. "pubsub.domain" for a channel at
            // node@domain.
            StreamElement deleteElement = event.createDeleteElement(getJID().getNode());
            event.add(deleteElement);
            message.addExtension(event);
            notify(message, session, new JID(null, "pubsub." + getJID().getDomain(), null));
        }
    }

    /**
     * Tries the exact key first, then the bare form: for "node@domain/res" with no entry of its
     * own, the lookup retries "node@domain" and returns that entity. Group members resolve to
     * their group's element through the index, and null means no entity matches.
     */
    public StreamElement getAffiliation(String jid, StreamEndPoint session) throws Exception {
        if(Log.dbgon()) Log.debug("NewsChannel#getAffiliation getting invoked");
        if(_affiliations == null){
            initialize(session);
        } else if(Log.dbgon()) {
            Log.debug("[NewsChannel#getAffiliation] already initialized");
        }
        StreamElement elt = (StreamElement) _affiliationsIndex.get(jid);
        if(elt == null) {
            elt = (StreamElement) _affiliationsIndex.get(new JID(jid).toBareJID().toString());
        }
        if(Log.dbgon()) Log.debug("[NewsChannel:" + getJID() + "] " + jid + " affiliation=" + elt);
        return elt;
    }

    /**
     * Merge affiliations element into existing one; existing entries are
     * replaced only when overwrite is set.
     */
    public void mergeAffiliations(StreamElement from, boolean overwrite, StreamEndPoint session) throws Exception {
        // Entries are matched by their raw jid attribute, not through the index, so group members
        // are not matched individually.
        StreamElement entities = _affiliations.getFirstElement("entities");
        Map jids = new HashMap();
        for (Iterator i = entities.listElements("entity").iterator(); i.hasNext();) {
            StreamElement e = (StreamElement) i.next();
            jids.put(e.getAttributeValue("jid"), e);
        }
        boolean changed = false;
        // The incoming element must hold a pubsub child with an entities child.
        StreamElement pubsubElem = from.getFirstElement(PubSubQuery.NAME);
        StreamElement fromEntities = pubsubElem.getFirstElement("entities");
        Map newEntities = new HashMap();
        Map exceptJIDs = new HashMap();
        Iterator newIt = fromEntities.listElements("entity").iterator();
        while (newIt.hasNext()) {
            StreamElement e = (StreamElement) newIt.next();
            newEntities.put(e.getAttributeValue("jid"), e);
        }
        // Collects current JIDs that are absent from the incoming list.
        Iterator iter = jids.keySet().iterator();
        while (iter.hasNext()) {
            String jid = (String) iter.next();
            StreamElement e = (StreamElement)newEntities.get(jid);
            if(e == null) {
                //somebody has gotten removed from entities, so iterate again 
                exceptJIDs.put(jid, jids.get(jid));
            }
        }
        // @todo Need to fix this case; Change the subscription value to none
        // rather then removing the element from entities.
        Iterator exceptIt = exceptJIDs.keySet().iterator();
        while (exceptIt.hasNext()) {
            String jid = (String)exceptIt.next();
            StreamElement e = (StreamElement) exceptJIDs.get(jid);
            // An absent entity with affiliation and subscription both exactly "none" is dropped;
            // any other absent entity stays but gets the default-access marker, so getAccess
            // treats it as outside the ACL. For example, an absent entity with affiliation
            // publisher keeps its element but falls back to the default level instead of 4.
            if(e.getAttributeValue("affiliation").equals("none") && e.getAttributeValue("subscription").equals("none")) {
                removeAffiliation(e);
                changed = true;
            }
            addDefaultElementExtension(e, session);
        }
        // merge entities
        Iterator fromIt = fromEntities.listElements("entity").iterator();
        while (fromIt.hasNext()) {
            StreamElement e = (StreamElement)fromIt.next();
            String jid = e.getAttributeValue("jid");
            StreamElement entity = (StreamElement)jids.get(jid);
            if (entity != null) {
                // The incoming entry loses its marker before any copy, so an overwritten entry
                // counts as an ACL member; new entries below are copied as received.
                removeDefaultElementExtension(e);
                if (overwrite) {
                    changed = true;
                    entities.remove(entity);
                    StreamElement newEntity = (StreamElement) e.copy(null);
                    entities.add(newEntity);
                    _affiliationsIndex.put(jid, newEntity);
                }
            } else {
                changed = true;
                StreamElement newEntity = (StreamElement) e.copy(null);
                entities.add(newEntity);
                _affiliationsIndex.put(jid, newEntity);
            }
        }
        // Only additions, replacements and removals set changed, and the document is saved only
        // then.
        if(changed) provider.saveAffiliations(getUID(), _affiliations.toString());
    }

    /**
     * Builds the lookup map from the entities list. A JID with a non-empty local part is keyed as
     * written. A JID with only a domain and resource is taken as a directory group whose decoded
     * resource is its DN, and each member's JID maps to the group element. If the group is not
     * found or the lookup throws, the group JID itself is the key. Later entries overwrite earlier
     * keys, so a JID listed twice maps to the last one processed.
     */
    private Map index(StreamEndPoint session, StreamElement elt) {
        if(Log.dbgon()) Log.debug("Indexing the affiliations");
        HashMap m = new HashMap();
        StreamElement entitiesElem = elt.getFirstElement("entities");
        for (Iterator iter = entitiesElem.listElements("entity").iterator(); iter.hasNext();) {
            StreamElement entity = (StreamElement) iter.next();
            if(Log.dbgon()) Log.debug("[NewsChannel#index]:entity "+entity.toString());
            if(Log.dbgon()) Log.debug("[NewsChannel#index]entity jid "+entity.getAttributeValue("jid"));
            JID jid = new JID(entity.getAttributeValue("jid"));
            if(jid.getNode()!=null && !"".equals(jid.getNode())) {
                m.put(entity.getAttributeValue("jid"), entity);
            } else { //possibly a LDAP group
                //search for its members and put that in the map
                if(jid.getResource()!=null) {
                    String dn = JIDUtil.decodedResource(jid);
                    if(Log.dbgon()) Log.debug("[NewsChannel#index] LDAP group dn to check: "+dn);
                    NMSGroup group = null;
                    try {
                        group = RealmManager.getGroup(session.getUser(), dn, false);
                        if(group == null) {
                            m.put(entity.getAttributeValue("jid"), entity);
                        } else {
                            IMPrincipal[] principals = group.getMembers();
                            for(int i=0;i<principals.length;i++) {
                                IMPrincipal p = principals[i];
                                m.put(p.getJID().toString(), entity);
                            }
                        }
                    }catch(Exception e) {
                        m.put(entity.getAttributeValue("jid"), entity);
                    }
                } else { //neither a user nor a group: index it as it is
                    m.put(entity.getAttributeValue("jid"), entity);
                }
            }
        }
        return m;
    }

    /**
     * Lazily initializes like getAffiliations.
     */
    public StreamElement getConfiguration(StreamEndPoint session) throws Exception {
        if (_config==null) {
            initialize(session);
        }
        return _config;
    }

    /**
     * Unlike initialize, this reads the models with the form's own getFieldValue and never reloads
     * from storage; the in-memory copy is replaced first, then saved.
     */
    public void setConfiguration(StreamElement config) throws Exception {
        StreamElement configureElem = config.getFirstElement("configure");
        XDataForm xform = (XDataForm)configureElem.getFirstElement(XDataForm.NAME);
        _subscriptionModel = xform.getFieldValue(SUBSCRIPTION_MODEL_PARAM);
        _publishModel = xform.getFieldValue(PUBLISH_MODEL_PARAM);
        _config = config;
        provider.saveConfiguration(getUID(), _config.toString());
    }

    protected String getPublishModel() {
        return _publishModel;
    }

    protected String getSubscriptionModel() {
        return _subscriptionModel;
    }

    /**
     * This channel type names no approver.
     */
    public JID getApprover() {
        return null;
    }

    /**
     * Maps an affiliation to its level: outcast 1, none 2, publisher 4, owner 8. A null
     * affiliation takes the default level, and any other string, such as "member", yields 0.
     */
    private int affiliation2Access(String affiliation) {
        int access = 0;
        int defaultAccess = getDefaultAccess();
        if (affiliation == null) {
            if(Log.dbgon()) Log.debug("Affiliation is null");
            access = defaultAccess;
        } else if (affiliation.equals("outcast")) {
            access = 1;
        } else if (affiliation.equals("publisher")) {
            access = 4;
        } else if (affiliation.equals("owner")) {
            access = 8;
        } else if (affiliation.equals("none")) {
            access = 2;
        }
        if(Log.dbgon()) Log.debug("affiliation : "+ affiliation + " access" + access);
        return access;
    }

    private static String access2Affiliation(int access) {
        String affiliation = null;
        if (access < 2) {
            affiliation = "outcast";
        } else if (access < 4) {
            affiliation = "none";
        } else if (access < 8) {
            affiliation = "publisher";
        } else {
            affiliation = "owner";
        }
        return affiliation;
    }

    /**
     * Chooses the fallback level from the two models: an open publish model gives 4; a publishers
     * model gives 2, except 1 for whitelist; a subscribers model gives 4, except 2 for whitelist.
     * Any other pair, including unrecognized values, gives 1.
     */
    private int getDefaultAccess() {
        String publishModel = getPublishModel();
        String subscriptionModel = getSubscriptionModel();

        if (publishModel.equals("publishers") && subscriptionModel.equals("open")){
            return 2;
        }
        else if (publishModel.equals("publishers") && subscriptionModel.equals("whitelist")){
            return 1;
        }
        else if (publishModel.equals("publishers") && subscriptionModel.equals("authorize")){
            return 2;
        }
        else if (publishModel.equals("open") && subscriptionModel.equals("whitelist")){
            return 4;
        }
        else if (publishModel.equals("open") && subscriptionModel.equals("authorize")){
            return 4;
        }
        else if (publishModel.equals("open") && subscriptionModel.equals("open")){
            return 4;
        }
        else if (publishModel.equals("subscribers") && subscriptionModel.equals("whitelist")){
            return 2;
        }
        else if (publishModel.equals("subscribers") && subscriptionModel.equals("authorize")){
            return 4;
        }
        else if (publishModel.equals("subscribers") && subscriptionModel.equals("open")){
            return 4;
        }
        else {
            return 1; // Default setting for parameters.
        }
    }

    /**
     * Entities outside the ACL, either missing or carrying the default-access marker, get the
     * model default. For example, a plain subscriber under publishers/open gets 2, while an
     * administrator-listed entity with affiliation owner gets 8.
     */
    public int getAccess(JID jid, StreamEndPoint session) throws Exception {
        StreamElement affilElem = getAffiliation(jid.toString(), session);
        if (!isIncludedInACL(affilElem, session)) return getDefaultAccess();
        String affiliation = null;
        if (affilElem != null) {
            affiliation = affilElem.getAttributeValue(ATTR_AFFILIATION);
        } else {
            affiliation = "none";
        }
        return affiliation2Access(affiliation);
    }


    /**
     * A found entity without overwrite only takes the new element's subscription; every other
     * attribute stays. Otherwise the new element is indexed under uid and appended to the entities
     * list. The document is saved in every case.
     */
    protected void updateAffiliation(String uid, StreamElement element, boolean overwrite, StreamEndPoint session) throws Exception {
        // either the element need to be overwritten or new element needs to be	added
        StreamElement elm = getAffiliation(uid, session);
        if (elm!=null && !overwrite) {
            String newSubscription = element.getAttributeValue(ATTR_SUBSCRIPTION);
            elm.setAttributeValue(ATTR_SUBSCRIPTION, newSubscription);
        }
        else { // elm is null or overwrite is requested
            if(Log.dbgon()){Log.debug("Adding affiliations element for the first time"+element.toString());}
            _affiliationsIndex.put(uid, element);
            StreamElement entitiesElem = _affiliations.getFirstElement("entities");
            entitiesElem.add(element);
            if(Log.dbgon()){Log.debug("entitiesElement "+entitiesElem.toString());}
            if(Log.dbgon()){Log.debug("affiliations : "+_affiliations.toString());}
        }
        // Write the affiliations back to persistant storage
        provider.saveAffiliations(getUID(), _affiliations.toString());
    }

    /**
     * A null argument is ignored, and the index entry is removed by the element's jid attribute.
     */
    protected void removeAffiliation(StreamElement affiliation) {
        StreamElement entities= _affiliations.getFirstElement("entities");
        if (affiliation!=null) {
            entities.remove(affiliation);
            _affiliationsIndex.remove(affiliation.getAttributeValue("jid"));
        }
    }

    /**
     * Builds the default pubsub meta-data form for a node.
     */
    public static StreamElement getDefaultMetaData(StreamEndPoint session, StreamElement elem) {
        // Builds a fresh meta-data form stamped with the current time and the session user's UID
        // as creator. The language is the display name of the request element's declared locale
        // when one is given, and every other descriptive field starts empty.
        StreamDataFactory sdf = session.getDataFactory();
        XDataForm xform = (XDataForm) sdf.createElementNode(XDataForm.NAME, (xDataFormClass == null) ? (xDataFormClass = classForName("org.jabberstudio.jso.x.xdata.XDataForm")) : xDataFormClass);
        xform.setType(XDataForm.FORM);

        XDataField formType = xform.addField("FORM_TYPE", XDataField.HIDDEN);
        formType.setValue("http://jabber.org/protocol/pubsub#meta-data");

        XDataField createDate = xform.addField("pubsub#creation_date", XDataField.TEXT_SINGLE);
        createDate.setLabel("The datetime when the node was created");
        createDate.setValue(_dateFormat.format(new Date()));

        XDataField creator = xform.addField("pubsub#creator", XDataField.JID_SINGLE);
        creator.setLabel("The JID of the node creator");
        creator.setValue(session.getUser().getUID());

        XDataField description = xform.addField("pubsub#description", XDataField.TEXT_SINGLE);
        description.setLabel("A description of the node");
        description.setValue("");

        XDataField language = xform.addField("pubsub#language", XDataField.TEXT_SINGLE);
        language.setLabel("The default language of the node");
        language.setValue("");
        if (elem!=null) {
            Locale locale = elem.getDeclaredLocale();
            if (locale!=null) {
                language.setValue(locale.getDisplayName());
            }
        }

        XDataField publisher =
            xform.addField("pubsub#publisher", XDataField.JID_MULTI);
        publisher.setLabel("The JIDs of those who may publish to this node");
        publisher.setValue("");

        XDataField title = xform.addField("pubsub#title", XDataField.TEXT_SINGLE);
        title.setLabel("The name of the node");
        title.setValue("");
        return xform;
    }

    /**
     * Parses the stored XML and imports it into the session's document; parse failures propagate.
     */
    protected StreamElement getMessage(String msgId, StreamEndPoint session) throws SAXException, Exception {
        String xml = provider.getMessage(getUID(), msgId);
        return session.importElement(AbstractHandler.parseXML(xml));
    }

    /**
     * Loads each stored id in the order the provider returns it; any single failure aborts the
     * whole call and returns nothing.
     */
    public StreamElement [] getMessages(StreamEndPoint session) throws SAXException, Exception {
        List messages = new ArrayList();
        String []msgid = provider.getMessageIds(getUID());
        for (int i=0; i<msgid.length; i++) {
            String xml = provider.getMessage(getUID(), msgid[i]);
            StreamElement elem = session.importElement(AbstractHandler.parseXML(xml));
            messages.add(elem);
        }
        StreamElement[] messagesArray = new StreamElement[messages.size()];
        messages.toArray(messagesArray);
        return messagesArray;
    }

    /**
     * Decides whether an entity was placed on the access list. Null means no; an entity carrying
     * the news extension counts only if that extension has no defaultaccess child; an entity with
     * no extension counts as listed.
     */
    private boolean isIncludedInACL(StreamElement affiliation, StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();
        if(affiliation == null) {
            return false;
        }
        StreamElement newsExt = affiliation.getFirstElement(NewsChannel.NEWS_EXTENSION);
        if(newsExt != null){
            StreamElement defaultAccess = newsExt.getFirstElement(NewsChannel.DEFAULT_ACCESS_ELEMENT);
            return   defaultAccess == null;
        } else return true; //if its there in the affiliations, and there is no
        // sun extension then the person has been added by the admin
    }

    /**
     * Appends the news extension with an empty defaultaccess child to the entity, so
     * isIncludedInACL returns false for it afterwards; each call appends one more extension.
     */
    private void addDefaultElementExtension(StreamElement affiliation, StreamEndPoint session) {
        StreamDataFactory sdf = session.getDataFactory();
        StreamElement newsExt = (StreamElement)sdf.createPacketNode(NEWS_EXTENSION);
        StreamElement defaultElement = (StreamElement)sdf.createElementNode(new NSI(DEFAULT_ACCESS_ELEMENT, null));
        if(newsExt != null) {
            newsExt.add(defaultElement);
        }
        affiliation.add(newsExt);
    }

    public void removeDefaultElementExtension(StreamElement affiliation) {
        // Clears every news-extension child, which puts the entity back on the access list for
        // isIncludedInACL.
        affiliation.clearElements(NEWS_EXTENSION);
    }

    /**
     * Scans the form's fields for the first var that matches case-insensitively and returns that
     * field's trimmed value text. A null form or no matching field gives null.
     */
    private String getFieldValue(StreamElement xform, String fieldName) {
        if(xform == null) return null;
        String value = null;
        for(Iterator i = xform.listElements("field").iterator(); i.hasNext();) {
            StreamElement field = (StreamElement)i.next();
            if (field.getAttributeValue("var").equalsIgnoreCase(fieldName)) {
                StreamElement valueElem = (StreamElement)field.getFirstElement("value");
                value = valueElem.normalizeTrimText();
                break;
            }
        }
        return value;
    }


    /**
     * Loads a class by name, turning a missing class into a NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cause) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(cause);
        }
    }
    /**
     * Class caches shared by every instance; each stays null until the first factory call that
     * needs it fills it through classForName.
     */
    static Class messageClass;
    static Class pubSubEventNodeClass;
    static Class pubSubQueryNodeClass;
    static Class xDataFormClass;
}

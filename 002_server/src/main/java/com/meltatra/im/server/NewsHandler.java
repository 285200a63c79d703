/*
 * Serves the server's publish/subscribe news service. handle routes each pubsub IQ to one handler
 * per operation, and each handler turns the request's node name into a channel address with
 * encode, resolves the channel through getNewsChannel, and checks the news policy and per-channel
 * access before it acts. Loaded channels are cached in topics and backed by the news storage
 * provider. Each user's list of channel affiliations is kept through the roster handler and
 * rewritten after create, subscribe, unsubscribe and affiliation changes, and the archive is told
 * of some of these events when news archiving is on. Service discovery and meta-data requests are
 * answered from the same channels, and static helpers build, normalize and edit the configuration
 * and meta-data x-data forms stored for channels.
 */
package com.meltatra.im.server;

import com.sun.im.provider.NewsStorageProvider;
import com.sun.im.provider.RealmException;
import com.sun.im.service.xmpp.XMPPNewsMessage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.jabberstudio.jso.InfoQuery;
import org.jabberstudio.jso.JID;
import org.jabberstudio.jso.JSOImplementation;
import org.jabberstudio.jso.Message;
import org.jabberstudio.jso.NSI;
import org.jabberstudio.jso.Packet;
import org.jabberstudio.jso.PacketError;
import org.jabberstudio.jso.StreamDataFactory;
import org.jabberstudio.jso.StreamElement;
import org.jabberstudio.jso.StreamException;
import org.jabberstudio.jso.io.XMLImporter;
import org.jabberstudio.jso.x.disco.DiscoInfoQuery;
import org.jabberstudio.jso.x.disco.DiscoItemsQuery;
import org.jabberstudio.jso.x.xdata.XDataField;
import org.jabberstudio.jso.x.xdata.XDataForm;
import org.netbeans.lib.collab.util.StringUtility;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEntityElement;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubEvent;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubItems;
import org.netbeans.lib.collab.xmpp.jso.iface.x.pubsub.PubSubQuery;
import org.xml.sax.SAXException;

/**
 * The Discoverable methods near the end let service discovery report the service identity, the
 * channels a user may see and the items of one channel. The _archive object used by several
 * handlers is not declared here, so it comes from the superclass chain.
 */
public class NewsHandler extends AbstractHandler implements Discoverable {
    /**
     * Roster handler that keeps each user's news roster of channel affiliations. Create,
     * subscribe, unsubscribe and affiliation updates write through it, and the affiliations GET
     * reads from it and prunes it.
     */
    private RosterHandler _rosterHandler;
    /**
     * Text sent with internal-server-error when the session's user is not a LocalUser. Most
     * handlers check for this before they touch any channel.
     */
    private final static String NOT_LOCAL_USER_ERROR = "Not local user";
    protected final static String NAMESPACE_CONFERENCE = "jabber:iq:conference";
    
    
    /**
     * Base pubsub namespace. handle looks for its pubsub child first, and most handlers read their
     * request element from it through NSI_PUBSUB or PubSubQuery.NAME.
     */
    protected final static String NAMESPACE =
    "http://jabber.org/protocol/pubsub";
    
    /**
     * Owner namespace. Delete requests may carry their pubsub element under it, and configuration
     * requests are read only from it.
     */
    protected final static String NAMESPACE_OWNER =
    "http://jabber.org/protocol/pubsub#owner";
	
    protected final static String NAMESPACE_EVENT =
    "http://jabber.org/protocol/pubsub#event";
    
    /**
     * Meta-data namespace, used for the query element of meta-data requests and as the FORM_TYPE
     * value of the default meta-data form.
     */
    protected final static String NAMESPACE_METADATA =
    "http://jabber.org/protocol/pubsub#meta-data";

	
    /**
     * NSI_PUBSUB and NSI_PUBSUB_OWNER share the local name pubsub and differ only in namespace, so
     * a lookup with one never finds an element sent under the other.
     */
    public final static NSI NSI_PUBSUB  =
    new NSI("pubsub",  NAMESPACE);
	
    public final static NSI NSI_PUBSUB_OWNER  =
    new NSI("pubsub",  NAMESPACE_OWNER);
    
    /**
     * Qualified name of the query element that wraps meta-data forms in GET and SET replies.
     */
    public static final NSI NSI_METADATA = new NSI("query",
    NewsHandler.NAMESPACE_METADATA);

	
    /**
     * Subdomain prefix for channel addresses. getNewsChannel appends it together with
     * NMS.getName() as the default domain, and encode adds the same text when a domain lacks it.
     */
    public static final String NEWS_SERVICEPREFIX = "pubsub.";
    
    
    /**
     * Storage provider for channel nodes and their messages. _storage is still null while this
     * initializer runs, so getStorageProvider fetches the provider from RealmManager.
     */
    private NewsStorageProvider _storage = getStorageProvider();
    
    /**
     * Cache of loaded channels keyed by channel JID string. create and getNewsChannel fill it;
     * delete and a failed create remove entries. A Hashtable rejects null keys and values, so a
     * channel with a null JID string cannot be cached.
     */
    Hashtable topics = new Hashtable();
   
    /**
     * Fetches the provider from RealmManager only while none is held, and afterwards returns the
     * same instance.
     */
    protected NewsStorageProvider getStorageProvider() {
        if (_storage == null) {
            _storage = com.meltatra.im.server.RealmManager.getNewsStorageProvider();    	    
        }
        return _storage;
    }
    
    public NewsHandler(RosterHandler rhandler) {
        _rosterHandler = rhandler;
    }

    /**
     * True when the packet has an extension in the base, owner or meta-data namespace. The event
     * namespace is not checked, so a packet carrying only a pubsub event yields false.
     */
    public boolean isPubSubPacket(Packet packet){
	if(packet.getExtension(NAMESPACE) != null) return true;
	else if(packet.getExtension(NAMESPACE_OWNER) != null) return true;
	else if(packet.getExtension(NAMESPACE_METADATA) != null) return true;
        else return false;
    }
    
    /**
     * The request element is searched for under the base namespace, then the owner namespace, then
     * as a meta-data query. A packet with none of them is dropped without any reply.
     */
    public void handle(StreamEndPoint session, Packet packet) {
        if (Log.dbgon()) {
            Log.debug("[NewsChannel#handle] processing ");
        }
        
        StreamElement pubsubElem = (StreamElement) packet.getFirstElement(NSI_PUBSUB);
                
        if(pubsubElem == null) {
            pubsubElem = (StreamElement) packet.getFirstElement(new
            NSI("pubsub", NAMESPACE_OWNER));
            if(pubsubElem == null) {
                pubsubElem = (StreamElement) packet.getFirstElement(new
                NSI("query",NAMESPACE_METADATA));
                if(pubsubElem==null) {
		    if (Log.dbgon()) Log.debug("PubSub is still null");
                    return ;
                }            
            }
        }

        
                
        // check service access
        if(!IMPolicyManager.canAccessNews(session.getUser()) ) {
            // A user without news access is refused with not-allowed before any operation is
            // looked at.
            session.sendError(packet,PacketError.CANCEL,  "not-allowed",
            "not-authorized",packet.getTo(),packet.getFrom(),packet.getFirstElement("pubsub"));
            return;
        }
        // Operations are tested in this fixed order and only the first child found is dispatched,
        // so a request holding both create and subscribe is handled as create. Children named
        // affililiations and affiliations both reach handleGetUserAffiliations. A pubsub element
        // whose children match none of these names gets no reply.
        if(pubsubElem.getFirstElement("create") != null) {
            handleCreateNewsChannel(session,packet);
        } else if(pubsubElem.getFirstElement("delete") != null) {
            handleDeleteNewsChannel(session,packet);
        } else if(pubsubElem.getFirstElement("subscribe") != null) {            
            handleSubscribe(session,packet);                
        } else if(pubsubElem.getFirstElement("unsubscribe") != null) {
            handleUnSubscribe(session,packet);
        } else if(pubsubElem.getFirstElement("publish") != null) {
	    handleMessageAdded(session,packet);
        } else if(pubsubElem.getFirstElement("retract") != null) {
	    handleMessageDeleted(session,packet);            
        } else if(pubsubElem.getFirstElement("affililiations") != null) {
            handleGetUserAffiliations(session,packet);
        } else if(pubsubElem.getFirstElement("entities") != null) {
            handleNewsAffiliations(session,packet);
        } else if(pubsubElem.getFirstElement("items") != null) {
            handleGetMessages(session,packet);
        } else if(pubsubElem.getFirstElement("affiliations") != null) {
            handleGetUserAffiliations(session,packet);
        } else if(pubsubElem.getFirstElement("configure") != null) {
            handleNewsConfiguration(session,packet);
        }
    }
    
   
    
    /**
     * Creates the channel named by the create element's node attribute in the session's domain.
     * The new channel is cached before it is initialized. A failure after that point removes it
     * from topics and is rethrown to the outer catch, which answers internal-server-error; only a
     * full success sends the empty result.
     */
    public void handleCreateNewsChannel(StreamEndPoint session,Packet packet) {
	// Only a LocalUser may create a channel. Most handlers open with this same guard and answer
	// with internal-server-error and NOT_LOCAL_USER_ERROR.
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleCreateNewsChannel] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
	    return;
	}
        String jid = null;
        if (Log.dbgon()) {
            Log.debug("[NewsChannel#handleCreateNewsChannel] processing " + packet.toString());
        }
        StreamElement pubSubElem = (StreamElement)packet.getFirstElement(NSI_PUBSUB);
        String nodeName = pubSubElem.getFirstElement("create").getAttributeValue("node");
        String domain = session.getJID().getDomain();
        jid = encode(nodeName,domain);
        try {
            NewsChannel nc = getNewsChannel(session,jid);
            // The existence check runs before the manage-news check, so a name that is already in
            // use yields conflict even for a user who could not create channels.
            if(nc != null) {
                // Already exists
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] already exists");
                }
                session.sendError(packet,PacketError.CANCEL,  "conflict",
                "conflict",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            // check if the user can create a new newschannel                           
            if(!IMPolicyManager.canManageNews(session.getUser()) ) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel:" + jid + "] rejecting "+ session.getJID() + " does not have manage access");
                }
                session.sendError(packet,PacketError.AUTH,  "not-authorized",
                "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }   
            // The channel's JID string serves both as the storage node id passed to create and as
            // its key in topics.
            nc = new NewsChannel(jid,_storage);
	    try {
		_storage.create(nc.getJID().toString()); // create the storage node
		topics.put(nc.getJID().toString(), nc);
		if (Log.dbgon()) {
                	Log.debug("initializing the channel");
		}
		// The create request's pubsub element goes to initialize, and only after that is the
		// creator recorded.
		nc.initialize(session,pubSubElem);
                PubSubQuery pubsubquery = (PubSubQuery)session.getDataFactory().createExtensionNode(NSI_PUBSUB,PubSubQuery.class);
                // The creator's bare JID is stored as owner with no subscription, first in the
                // channel's own affiliation list and then in the creator's news roster.
                PubSubEntityElement entityElem = null;
		entityElem = pubsubquery.createEntityElement(null,session.getJID().toBareJID(),
                "owner", "none");              
		if (Log.dbgon()) {
                	Log.debug("updating the affiliation");
		}
                nc.updateAffiliation(session.getJID().toBareJID().toString(),entityElem,false,session);
                if (Log.dbgon()) {
                        Log.debug("updating the users news roster");
                }
                PubSubEntityElement newEntityElem = pubsubquery.createEntityElement(decode(jid),session.getJID().toBareJID(),"owner", "none");
                _rosterHandler.updateNewsRoster(session.getUser(),newEntityElem,decode(jid),session, true);    
                
	    }
	    catch (Exception e) {
                if (Log.dbgon()) Log.debug("[NewsChannel: "+nc.getUID()+"] unable to initialize the channel: " + e.getMessage());
                Log.printStackTrace(e);
                // Removing the cache entry keeps later lookups from returning a channel whose
                // initialization failed. The rethrow lets the outer catch send the error reply.
                topics.remove(nc.getJID().toString());
                throw e;
            }
             
            // send an result packet
            session.sendResult(packet,null,packet.getTo(),packet.getFrom());
        } catch(Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
        }
    }
    
    /**
     * Removes every message of a persistent channel and keeps the channel itself. The node name
     * comes from a purge element under the base namespace. A missing channel answers
     * item-not-found, and a non-persistent one answers feature-not-implemented before any
     * permission check is made.
     */
    public void handlePurgeNewsChannel(StreamEndPoint session,Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handlePurgeNewsChannel] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
	    return;
	}
        String jid = null;
        StreamElement pubSubElem = (StreamElement)packet.getFirstElement(NSI_PUBSUB);
        String nodeName = pubSubElem.getFirstElement("purge").getAttributeValue("node");
        String domain = session.getJID().getDomain();
        jid = encode(nodeName,domain);
        try {
            NewsChannel nc = getNewsChannel(session,jid);
            if(nc == null) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+jid+"] does not exists");
                }
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node does not exist",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            if(!nc.isPersistent()) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] is not a persistent channel");
                }
                session.sendError(packet,PacketError.CANCEL,  "feature-not-implemented",
                "Not Implemented",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;              
	    }
            // Purging needs channel access of at least 8 and the manage-news policy. Delete,
            // retract, and the affiliation, configuration and meta-data updates use the same
            // threshold of 8, while publishing needs 4 and subscribing or listing needs 2.
            if(!((nc.getAccess(session.getJID().toBareJID(),session) >= 8) && IMPolicyManager.canManageNews(session.getUser()))) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] "+session.getJID()+" does not permission to delete");
                }
                session.sendError(packet,PacketError.AUTH,  "not-authorized",
                "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            try {
                nc.deleteMessages();
                // send an result packet
                session.sendResult(packet,null,packet.getTo(),packet.getFrom());
                    
            } catch (Exception e) {}            
        } catch(Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
        }
    }
    
    
    /**
     * Deletes a channel after the existence and permission checks. The channel first removes
     * itself, then it is dropped from topics and its storage node is destroyed, so getNewsChannel
     * can neither find it in the cache nor reload it. The result is sent before the archive is
     * notified. A StreamException is only logged; any other failure answers internal-server-error.
     */
    public void handleDeleteNewsChannel(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleDeleteNewsChannel] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        String jid = null;
        StreamElement pubSubElem = (StreamElement)packet.getFirstElement(NSI_PUBSUB);
        // Delete requests may arrive under the owner namespace, so that element is used when there
        // is no base pubsub element.
        if(pubSubElem == null) pubSubElem = (StreamElement)packet.getFirstElement(NSI_PUBSUB_OWNER);
        String nodeName = pubSubElem.getFirstElement("delete").getAttributeValue("node");
        String domain = session.getJID().getDomain();
        jid = encode(nodeName,domain);
        try {
            NewsChannel nc = getNewsChannel(session,jid);
            if(nc == null) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+jid+"] does not exists");
                }
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node does not exist",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            // Both the manage-news policy and channel access of at least 8 are required. Failing
            // either one gives not-authorized of type auth.
            if(!(IMPolicyManager.canManageNews(session.getUser()) && (nc.getAccess(session.getJID().toBareJID(),session) >= 8))) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] "+session.getJID()+" does not permission to delete");
                }
                session.sendError(packet,PacketError.AUTH,  "not-authorized",
                "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                return;
            }    
            if (Log.dbgon()) Log.debug("removeNewsChannel getting invoked");
            nc.removeNewsChannel(session,packet);
            topics.remove(nc.getJID().toString());   
	    _storage.destroy(nc.getJID().toString());
            // send an result packet
            session.sendResult(packet,null,packet.getTo(),packet.getFrom());
            // The archive is told of the close only when news archiving is enabled, with the
            // channel UID and the deleting user's UID.
            if (_archive.isNewsArchiveEnabled()) _archive.onClose(nc.getUID(), session.getUser().getUID());
        } catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"] exception in sending the error" + se.getMessage());
            }
        }         
        catch(Exception e) {
            Log.printStackTrace(e);
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"] error while removing news channel - "+e.toString());
            }
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
        
    }
        
    /**
     * Subscribes the session's user to a channel. Without required approval the subscriber is
     * added at once, the roster is updated, a subscribed entity is returned, and a message with
     * the channel's stored items follows. When approval is required, only a pending entity is
     * returned and the subscriber is not added here.
     */
    public void handleSubscribe(StreamEndPoint session,Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleSubscribe] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}

        
        StreamElement pubSubElem = packet.getFirstElement(PubSubQuery.NAME);
        String nodeName = pubSubElem.getFirstElement("subscribe").getAttributeValue("node");
        String domain = session.getJID().getDomain();
        String jid = encode(nodeName,domain);
        String subJid = pubSubElem.getFirstElement("subscribe").getAttributeValue("jid");
        // The full subscriber JID is passed on to addSubscriber and the reply, while its bare form
        // is the one compared with the session below.
        JID subscriberJID       = new JID(subJid);
        JID  bareSubJID = subscriberJID.toBareJID();
        try {
                NewsChannel nc = getNewsChannel(session, jid);
		if (Log.dbgon()) {
		  Log.debug("[NewsChannel: "+nodeName+" test encode] "+jid);
		}
                if(nc == null) {
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nodeName+"] does not exists");
                    }
                    session.sendError(packet,PacketError.CANCEL, "item-not-found",
                    "Node does not exist",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    return;
                }
                // A request naming any bare JID other than the session's own is refused with
                // not-authorized, so users can only subscribe themselves.
                if(!bareSubJID.equals(session.getJID().toBareJID())) {
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] subscriber[ "+bareSubJID+" ] and session JID ["+session.getJID().toBareJID()+"] does not match");
                    }
                    session.sendError(packet,PacketError.AUTH, "not-authorized",
                    "Not  Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    return;
                }
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] not a subscriber");
                }
                // Access of at least 2 is required, the same level fillItems asks for before it
                // lists a channel to a user.
                if(!(nc.getAccess(session.getJID().toBareJID(),session) >= 2)) {
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] does not exists");
                    }
                    session.sendError(packet,PacketError.AUTH, "not-authorized",
                    "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    return;
                }
                if(!nc.subApprovalRequired()) {
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] subscription approval not required");
                    }
                    nc.addSubscriber(session,packet,subscriberJID);
                    PubSubQuery pubsubquery = (PubSubQuery)session.getDataFactory().createExtensionNode(PubSubQuery.NAME,PubSubQuery.class);
                    // The reply entity is built by hand with subscription subscribed and
                    // affiliation none, and uses the node name exactly as the request gave it. The
                    // same element is written to the roster and returned in the result.
                    StreamElement entityElem = session.getDataFactory().createElementNode(new NSI("entity", NAMESPACE));
                    entityElem.setAttributeValue("subscription","subscribed" );
                    entityElem.setAttributeValue("affiliation","none");
                    entityElem.setAttributeValue("jid", subscriberJID.toString());
                    entityElem.setAttributeValue("node", nodeName);
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] entityElem created"+entityElem.toString());
			Log.debug("[NewsChannel: "+nc.getUID()+"]"+entityElem.getAttributeValue("subscription"));
		    }
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] update news roster of user");
                    }
                    _rosterHandler.updateNewsRoster(session.getUser(),entityElem,nodeName,session,false);
		    pubsubquery.add(entityElem);
                    session.sendResult(packet,pubsubquery,packet.getTo(),packet.getFrom());
		    // After the result is sent, stored items are pushed to the subscriber. The new items
		    // element starts with no item children, so fillMessages appends every stored message.
		    // The message goes from the service to the requester only when at least one item was
		    // added.
		    Packet message = (Packet)session.getDataFactory().createPacketNode(new NSI("message", null),Message.class);
		    PubSubEvent event = (PubSubEvent)session.getDataFactory().createExtensionNode(PubSubEvent.NAME,PubSubEvent.class);
		    PubSubItems items = event.createPubSubItemsElement(decode(nc.getFQName()));
		    event.add(items);
		    fillMessages(event,nc,session);
		    if(items.listPubSubItems().size() > 0) {
		    	message.add(event);
			message.setTo(packet.getFrom());
			message.setFrom(packet.getTo());
			session.send(message);
		    }
                }
                else {
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] requires approval from "+nc.getApprover());
                    }
                    //TO DO:  notify owner here
		    StreamElement pubsub = session.getDataFactory().createElementNode(new NSI("pubsub", NAMESPACE));
		    StreamElement entity = session.getDataFactory().createElementNode(new NSI("entity", NAMESPACE));
		    entity.setAttributeValue("node",nodeName);
		    entity.setAttributeValue("jid",subJid);
		    entity.setAttributeValue("affiliation","none");
		    entity.setAttributeValue("subscription","pending");
                    pubsub.add(entity);
		    session.sendResult(packet,pubsub,packet.getTo(),packet.getFrom());			
                    // Only this approval branch reports the subscription to the archive.
                    if( _archive.isNewsArchiveEnabled())_archive.onSubscribe(nc.getUID(),session.getUser().getUID());
                }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
            Log.printStackTrace(se);
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"] "+e.getMessage());
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    /**
     * Removes the session user's own subscription. A request naming another bare JID is refused
     * with not-authorized, and a JID that isn't subscribed gets not-allowed. The roster entry is
     * then rewritten with subscription none, an empty result is sent, and the archive is notified
     * when archiving is enabled.
     */
    public void handleUnSubscribe(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleUnSubscribe] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        StreamElement pubSubElem = packet.getFirstElement(PubSubQuery.NAME);
        String nodeName = pubSubElem.getFirstElement("unsubscribe").getAttributeValue("node");
        String subJid = pubSubElem.getFirstElement("unsubscribe").getAttributeValue("jid");
        JID subscriberJID  = new JID(subJid);
        JID  bareSubJID = subscriberJID.toBareJID();
        String domain = session.getJID().getDomain();
        String jid = encode(nodeName,domain);
        try {
            NewsChannel nc = getNewsChannel(session,jid);
            if(nc == null) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+jid+"] does not exists");
                }
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node does not exist",packet.getTo(),packet.getFrom(), packet.getFirstElement("pubsub"));
                return;
            }
            if(!bareSubJID.equals(session.getJID().toBareJID())) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] subscriber[ "+bareSubJID+" ] and session JID ["+session.getJID().toBareJID()+"] does not match");
                }
                session.sendError(packet,PacketError.AUTH, "not-authorized",
                "Not  Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                return;
            }
            if(!nc.isSubscriber(subscriberJID,session)) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"]"+session.getJID()+" is not a subscriber");
                }
                session.sendError(packet,PacketError.CANCEL,  "not-allowed",
                "You are not a subscriber to this node",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                return;
            }
            nc.removeSubscriber(session,packet);
	    PubSubQuery pubsubquery = (PubSubQuery)session.getDataFactory().createExtensionNode(NSI_PUBSUB,PubSubQuery.class);
	    // The affiliation is read after removeSubscriber, and none is used when the channel has no
	    // entry for the JID. As a result an owner who unsubscribes stays owner in the roster, with
	    // subscription none.
	    StreamElement oldEntityElem = nc.getAffiliation(subJid,session);
            String affiliation = null;
            if(oldEntityElem != null) {
                affiliation = oldEntityElem.getAttributeValue("affiliation");
            } else {
                affiliation = "none";
            }
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#unsubsribe]: affiliation is " + affiliation) ;
            }
            StreamElement entityElem = pubsubquery.createEntityElement(nodeName, subscriberJID, affiliation, "none");
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+nc.getUID()+"] entityElem created" + entityElem.toString());
            }
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+nc.getUID()+"] update news roster of user");
            }
            _rosterHandler.updateNewsRoster(session.getUser(),entityElem,nodeName,session,false);
            session.sendResult(packet,null,packet.getTo(),packet.getFrom());
            if( _archive.isNewsArchiveEnabled()) {
                _archive.onUnsubscribe(nc.getUID(),session.getUser().getUID());
            }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"] "+e.getMessage());
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    // GET to the Location returns a list of messages
    public void handleGetMessages(StreamEndPoint session,Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleGetMessages] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        
        // Items of a persistent channel are returned by filling the request's own pubsub element
        // and sending it back as the result payload. An items element with no item children
        // receives every stored message, and listed item ids receive only those messages.
        StreamElement pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        StreamElement items = pubSubElem.getFirstElement("items");
        if(items==null) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetMessages:] invalid xml stanza "+packet.toString());
            }
        }
        String nodeName = items.getAttributeValue("node");
        String domain = session.getJID().getDomain();
        
        try {
            NewsChannel nc = getNewsChannel(session,encode(nodeName,domain));
            if(nc == null) {
                // node does not exist
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nodeName+"] does not exists");
                }
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node does not exist",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                return;
            }            
            if(nc.isPersistent()) {
                JID to = packet.getTo();
                JID from = packet.getFrom();                
                fillMessages(pubSubElem,nc,session);
                session.sendResult(packet,pubSubElem,to,from);
            } else {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] is persistent");
                }
                // A channel that is not persistent keeps no items to return, so the request is
                // answered with feature-not-implemented.
                session.sendError(packet,PacketError.CANCEL,  "feature-not-implemented",
                "Persistent items not implemented",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
            }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+nodeName+"] unable to get messages");
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    /**
     * Publishes an item to a channel, or passes a personal event to the session. For a channel,
     * the archive copy is made only after the result has been sent, so an archive failure is
     * logged and the publisher still receives success.
     */
    public void handleMessageAdded(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleMessageAdded] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        // A publish IQ with no to address is a personal event. The session publishes it and no
        // channel lookup takes place; any failure answers internal-server-error.
        if(packet.getTo() == null) { // personal event
	    try {
	   	session.publishPersonalEvent(packet);
	       	session.sendResult(packet);
	    }
	    catch(Exception e) {
		session.sendError(packet,PacketError.CANCEL,  "internal-server-error",e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));	
	    }
	    return;
	}
        StreamElement pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        String nodeName = pubSubElem.getFirstElement("publish").getAttributeValue("node");
        String domain = session.getJID().getDomain();

        try {         
            NewsChannel nc = getNewsChannel(session,encode(nodeName,domain));
            if(nc == null) {
                // Node Not Found - not registered
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node Not Found",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nodeName+"]  does not exists");
                }
                return;
            }
            // Publishing needs channel access of at least 4. addMessage is given the whole IQ, and
            // a lower access level answers not-authorized.
            if(nc.getAccess(session.getJID().toBareJID(),session)>= 4) {           
                nc.addMessage(session,packet);
                // send an result packet
                session.sendResult(packet,null,packet.getTo(),packet.getFrom());
                if (_archive.isNewsArchiveEnabled()) {
                    try {
                        // For the archive the packet is wrapped as an InfoQuery, with the
                        // publisher's bare JID set as originator.
                        XMPPNewsMessage message = new XMPPNewsMessage(
                                session.getDataFactory(), (InfoQuery)packet);
                        message.setOriginator(session.getBareJID().toString());
                        _archive.onNewsMessage(nc.getUID(),message);
                        if (Log.dbgon()) {
                            Log.debug("[NewsChannel: "+nc.getUID()+"] archived message");
                        }
                    }   catch (Exception ce) {
                        Log.warning("[NewsChannel: "+nc.getUID()+"] failed to archive message: "+packet+" --- "+ce.toString());        
			Log.printStackTrace(ce);
                    }
                }
            } else {
                session.sendError(packet,PacketError.AUTH,  "not-authorized",
                "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] "+session.getUID()+" doess not have permission to post messages");
                }
            }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
            Log.printStackTrace(se);
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+nodeName+"] unable to add message");
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    /**
     * Retracts an item. The checks run in this order: channel exists, supportDeleteItems,
     * persistence, then access of at least 8. The first check that fails picks the error, which is
     * feature-not-implemented when item deletion isn't supported and not-allowed for a
     * non-persistent channel.
     */
    public void handleMessageDeleted(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleMessageDeleted] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        if (Log.dbgon()) {
            Log.debug("[NewsHandler#handleMessageDeleted: invoked]");
        }
        StreamElement pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        String nodeName = pubSubElem.getFirstElement("retract").getAttributeValue("node");
        String domain = session.getJID().getDomain();

        try {    
            NewsChannel nc = getNewsChannel(session,encode(nodeName,domain));
            if(nc == null) {
                // Node Not Found - not registered
                session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                "Node Not Found",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nodeName+"]  does not exists");
                }
                return;
            }
            if(!nc.supportDeleteItems()) {
                session.sendError(packet,PacketError.CANCEL,  "feature-not-implemented",
                "Not Implemented",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] does not support deleting items");
                }
                return;                
            }
            if(nc.isPersistent()) {
                if(nc.getAccess(session.getJID().toBareJID(),session)>= 8) {
                    nc.deleteMessage(session,packet);
                    session.sendResult(packet,null,packet.getTo(),packet.getFrom());
                } else {
                    session.sendError(packet,PacketError.AUTH,  "not-authorized",
                    "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    if (Log.dbgon()) {
                        Log.debug("[NewsChannel: "+nc.getUID()+"] "+session.getUID()+" does not have permission to delete messages");
                    }
                }
            } else {
                session.sendError(packet,PacketError.CANCEL,  "not-allowed",
                "Not Allowed",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel: "+nc.getUID()+"] is not persistent");
                }
            }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
            Log.printStackTrace(se);
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+nodeName+"] unable to delete message");
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    
    /**
     * Invoked on a GET of a user's entities. 
     */
    public void handleGetUserAffiliations(StreamEndPoint session,Packet packet) {
	// Remote users get no reply at all here, while most other handlers send an error.
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleGetUserAffiliations] remote user - ignoring");
	    }
	    return;
	}
        if (Log.dbgon()) {
            Log.debug("[NewsHandler#handleGetUserAffiliations]: processsing");
        }
        try {
            // get the news roster
            BaseUser user = session.getUser();
            // The stored roster is pruned of channels no longer in storage before it is returned.
            // A user with no roster gets the request's own pubsub extension echoed as the result.
            // Every failure, including a failed send, is only logged and leaves the request
            // unanswered.
            StreamElement elem = _rosterHandler.getNewsRoster(user,session);
            if(elem!=null && Log.dbgon()) {
                Log.debug("[NewsHandler#handleGetUserAffiliations]: processsing "+elem);
            }
            removeDeletedNewsChannels(elem,user,session);
	    if(elem != null) {
            	session.sendResult(packet,elem,packet.getTo(),packet.getFrom());
	    } else {
		PubSubQuery pubsubquery = (PubSubQuery)packet.getExtension(NAMESPACE);
            	session.sendResult(packet,pubsubquery,packet.getTo(),packet.getFrom());
	    }
        }
        catch(SAXException saxe) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetUserAffilations] "+saxe.getMessage());
            }
        }
        catch(ParserConfigurationException pce) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetUserAffilations] "+pce.getMessage());
            }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetUserAffilations] "+se.getMessage());
            }
        }
        catch(IOException ioe) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetUserAffilations] "+ioe.getMessage());
            }
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel#handleGetUserAffilations] "+e.getMessage());
            }
        }
    }
    
    /**
     * Returns or updates the affiliations of a news channel.
     */
    public void handleNewsAffiliations(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleNewsAffiliations] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        
        // The channel is named by the node attribute of the entities element under the base
        // namespace.
        StreamElement pubSubElem = packet.getFirstElement(NSI_PUBSUB);
        String nodeName = pubSubElem.getFirstElement("entities").getAttributeValue("node");
        String domain = session.getJID().getDomain();
        String jid = encode(nodeName,domain);
        try {
                NewsChannel nc = getNewsChannel(session, jid);
		if (Log.dbgon()) {
		  Log.debug("[NewsHandler#handleNewsAffiliations] invoked");
                }
                // A missing channel is reported with the shorter sendError overload, which takes
                // only the error type, condition and text.
                if(nc == null) {
                   // failure
                   session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                                     "Node "+jid+" not found");
                } else {
                    // The reply IQ is assembled by hand: it copies the request id and swaps to and
                    // from. GET adds the channel's affiliation list to it, while a successful SET
                    // sends it empty.
                    Packet p = (Packet)session.getDataFactory().createPacketNode(new NSI("iq", null),InfoQuery.class);
                    p.setType(InfoQuery.RESULT);
                    p.setTo(packet.getFrom());
                    p.setFrom(packet.getTo());
                    p.setID(packet.getID());
                    if(packet.getType() == InfoQuery.GET) {
                        p.add(nc.getAffiliations(session));
                        session.send(p);
                    } else {
                        // SET needs the manage-news policy and access of at least 8.
                        // mergeAffiliations comes first, then each listed entity is copied into
                        // the roster of the local user it names.
                        if(IMPolicyManager.canManageNews(session.getUser()) && ( nc.getAccess(session.getJID().toBareJID(),session)>= 8) ) {     
                            nc.mergeAffiliations(packet,true,session);
                            updateUsersNewsRoster(session,packet);
                            session.send(p);
                        } else {
                            session.sendError(packet,PacketError.AUTH,  "not-authorized",
                            "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                        }
                    }
                }
        }
        catch(StreamException se) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel] unable to send error or result to "+session.getJID());
            }
            Log.printStackTrace(se);
        }
        catch(Exception e) {
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"] "+e.getMessage());
            }
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    /**
     * Returns or updates the configuration of a news channel.
     */
    public void handleNewsConfiguration(StreamEndPoint session, Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#handleNewsConfiguration] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        // Configuration requests are read only from the owner namespace. A request without a
        // configure child is logged and gets no reply.
        StreamElement pubSubElem = packet.getExtension(NAMESPACE_OWNER);
        StreamElement configureElem = pubSubElem.getFirstElement("configure"); 
        
        if (Log.dbgon()) {
            Log.debug("[NewsHandler#handleNewsConfiguration]: processsing");
        }
        if(configureElem == null) {
            if (Log.dbgon()) {
                Log.debug("Configure element is missing, syntax error");
            }
            return;
        }
	String nodeName = configureElem.getAttributeValue("node");
        
        // if nodename == null, this is the case of default channel creation
        try {
           
           // A configure element without a node asks for the default form used for new channels,
           // which getDefaultConfiguration builds fresh. A null form would answer
           // feature-not-implemented.
           if(nodeName == null) {
                 StreamElement config = getDefaultConfiguration(session);
                 if(config != null) {
			session.sendResult(packet,config,packet.getTo(),packet.getFrom());
                 } else {
                   if (Log.dbgon()) {
                       Log.debug("[NewsHandler]: newschannels cannot be configured");
                   }
                   session.sendError(packet,PacketError.CANCEL,  "feature-not-implemented",
                   "Node cannot be configured",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                 }
           } else {           
               String domain = session.getJID().getDomain();
               String jid = encode(nodeName,domain);
	       NewsChannel nc = getNewsChannel(session, jid);
               if(nc == null) {
                  // Node Not Found
                  session.sendError(packet,PacketError.CANCEL,  "item-not-found",
                        "Node Not Found",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                  if (Log.dbgon()) {
                      Log.debug("[NewsChannel: "+jid+"]  does not exists");
                  }
                  return;
               }
               // For GET, the stored configuration must contain a configure child holding an
               // x-data form. That form is marked as type form before sending so the client can
               // fill it in; a configuration without a configure child answers
               // feature-not-implemented.
               if(packet.getType() == InfoQuery.GET) {
                    StreamElement config = nc.getConfiguration(session);
                    StreamElement configureElement = config.getFirstElement("configure");
                    if(configureElement != null) {
                         XDataForm xform = (XDataForm)configureElement.getFirstElement(XDataForm.NAME);
                         xform.setType(XDataForm.FORM);
                         session.sendResult(packet,config,packet.getTo(),packet.getFrom());
                    } else {
                       if (Log.dbgon()) {
                          Log.debug("[NewsHandler]: newschannels cannot be configured");
                       }
                       session.sendError(packet,PacketError.CANCEL,  "feature-not-implemented",
                         "Node cannot be configured",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    }
               } else if(packet.getType() == InfoQuery.SET){ /// set call
                    // For SET, the whole owner pubsub element goes to setConfiguration. It needs
                    // the manage-news policy and access of at least 8, and a refusal here uses
                    // error type cancel. IQ types other than GET and SET are only logged and get
                    // no reply.
                    if(!(IMPolicyManager.canManageNews(session.getUser())) || !( nc.getAccess(session.getJID().toBareJID(),session)>= 8)) {
                        session.sendError(packet,PacketError.CANCEL,  "not-authorized",
                              "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                    } else {
                       nc.setConfiguration(pubSubElem);
                       session.sendResult(packet,null,packet.getTo(),packet.getFrom());
                    }
               } else {
                     if (Log.dbgon()) {
                         Log.debug("Exception, stanza error");
                     }                 
               //TO DO need to return error here
               }
           }
        } catch(StreamException se) {
             Log.printStackTrace(se);
        } catch(Exception e) {
            Log.printStackTrace(e);
            session.sendError(packet,PacketError.CANCEL,  "internal-server-error",
            e.toString(),packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
        }
    }
    
    /**
     * Ignores every packet it is given. The pubsub work is done in handle and the other public
     * entry points.
     */
    public void process(StreamEndPoint ep, Packet packet) {
    }
    
    /**
     * Serves the meta-data form of the channel named by the first query element. The packet must
     * pass session.validate first, and a failed channel lookup is logged and then treated as not
     * found. GET returns the channel's form marked as type form. SET, allowed with the manage-news
     * policy and access of at least 8, stores a single submitted form marked as a result and
     * echoes it back. A SET with zero or several forms, and any exception, gets no reply.
     */
    public void processMetaDataRequest(StreamEndPoint session, Packet packet) {
        StreamDataFactory sdf = session.getDataFactory();
        if (!session.validate(packet)) {
            return;
        }
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#processMetaDataRequest] remote user - ignoring");
	    }
	    session.sendError(packet, PacketError.CANCEL, "internal-server-error", NOT_LOCAL_USER_ERROR, packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
	    return;
	}
        
        List queryNodes = packet.listElements("query");       
        
        StreamElement query =  (StreamElement)queryNodes.get(0);
        StreamElement responseQuery = null;
        String nodeName = query.getAttributeValue("node");
        String domain = session.getJID().getDomain();
        String jid = encode(nodeName,domain);
        // find the News channel
        NewsChannel nc = null;
        try {
            nc = getNewsChannel(session,jid);
        }
        catch(Exception e) {
            Log.printStackTrace(e);
        }
        if(nc == null) {
            // Node Not Found
            session.sendError(packet,PacketError.CANCEL,  "item-not-found",
            "Node Not Found",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
            if (Log.dbgon()) {
                Log.debug("[NewsChannel: "+jid+"]  does not exists");
            }
            return;
        }        
        if(packet.getType().equals(InfoQuery.GET)) {
            responseQuery = sdf.createElementNode(NSI_METADATA);
            try {
                XDataForm xform = (XDataForm)nc.getMetaData();
                xform.setType(XDataForm.FORM);
                responseQuery.add(xform);
                session.sendResult(packet,responseQuery,packet.getTo(),packet.getFrom());
            } catch(Exception e) {
                Log.printStackTrace(e);
            }            
        } else if(packet.getType().equals(InfoQuery.SET)) {                        
            try {
                if(!(IMPolicyManager.canManageNews(session.getUser())) || !( nc.getAccess(session.getJID().toBareJID(),session)>= 8)) {
                    session.sendError(packet,PacketError.CANCEL,  "not-authorized",
                    "Not Authorized",packet.getTo(),packet.getFrom(), packet.getFirstElement(PubSubQuery.NAME));
                } else {
                    List l = query.listElements(XDataForm.NAME);
                    if(l.size() == 1) {
                        XDataForm form = (XDataForm)l.get(0);
                        form.setType(XDataForm.RESULT);
                        nc.setMetaData(form);
                        responseQuery = sdf.createElementNode(NSI_METADATA);
                        responseQuery.add(form);
                        session.sendResult(packet,responseQuery,packet.getTo(),packet.getFrom());
                    }                    
                }
            } catch(Exception e) {
                Log.printStackTrace(e);
            }
        }
    }
    
    /**
     * Copies each entity of an affiliations SET into the roster of the local user its jid
     * attribute names, under the node name exactly as the request gave it. Entities for unknown
     * users are skipped, and a failure on one entity is logged without stopping the rest.
     */
    private void updateUsersNewsRoster(StreamEndPoint session,Packet packet) {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#updateUsersNewsRoster] remote user - ignoring");
	    }
	    return;
	}
        StreamElement pubSubElem = packet.getExtension(NAMESPACE);
        StreamElement entitiesElem = pubSubElem.getFirstElement("entities");
        String nodeName = entitiesElem.getAttributeValue("node");
        String domain = session.getJID().getDomain();
        String jid = encode(nodeName,domain); 
        
        StreamElement elem;
        Iterator i = entitiesElem.listElements("entity").iterator();
        while(i.hasNext()) {
            try {
                elem = (StreamElement)i.next();
                LocalUser user = RealmManager.getUser(elem.getAttributeValue("jid"));
                if(user != null) {
                    _rosterHandler.updateNewsRoster(user,elem,nodeName,session,true);                         
                }
            } catch(SAXException se) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel#updateUsersNewsRoster] "+se.getMessage());
                }
                Log.printStackTrace(se);
            } catch(RealmException re) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel#updateUsersNewsRoster] "+re.getMessage());
                }
                Log.printStackTrace(re);
            }catch(Exception e) {
                if (Log.dbgon()) {
                    Log.debug("[NewsChannel#updateUsersNewsRoster] "+e.getMessage());
                }
                Log.printStackTrace(e);
            }
        }
    }
    
    public static String encode(String nodeName,String domain) {        
       String correctDomain = null;
       JID node = null;
       if(StringUtility.getResource(nodeName) != null) { // this is a nodeName
           node = new JID(nodeName);
	   domain = node.getDomain();
	   nodeName = node.getResource();
       }
       correctDomain = domain;
       int i = domain.indexOf("pubsub.");
	
       if(i < 0) {
	          correctDomain = "pubsub."+domain;
       }      
       JID encodedNewsChannel = new JID(nodeName,correctDomain,null);
       if (Log.dbgon()) Log.debug("ENCODED: " + encodedNewsChannel);
       
       return encodedNewsChannel.toString();
    }
    
    public static String decode(String jid) {
         JID newsJID = new JID(jid);
         JID decodedNewsChannel = null;
         if(newsJID.getNode() != null) {
              decodedNewsChannel = new JID(null,newsJID.getDomain(),newsJID.getNode());
         } else {
              decodedNewsChannel = new JID(jid);
         }
         return decodedNewsChannel.toString();
    }    
    
    /**
     * Always adds the service identity. When a node is named and resolves to a channel in the
     * domain of jid, or of the session when jid is null, the pubsub feature and the channel's
     * meta-data form are added as well. Lookup errors are logged, and null is returned, so an
     * unknown node gets just the identity and no error.
     */
    public PacketError fillInfo(Packet packet, DiscoInfoQuery query, JID jid, String node, StreamEndPoint session) {        
        query.addIdentity(getCategory(),getType(),getName());
	try {
	    if(node != null) {
		String domain = ((null != jid) ? jid.getDomain() : session.getJID().getDomain());
		NewsChannel nc = getNewsChannel(session,encode(node,domain));
		if(nc != null) {
		    query.addFeature(NAMESPACE);
                    query.add(nc.getMetaData());
		}
	    }
	}
	catch(Exception e) {
	    Log.printStackTrace(e);
	}

        return null;           
    }
    /**
     * With a non-empty node, lists each stored message id of that channel as an item of jid.
     * Without a node, searches storage for all channels with the pattern * and lists each one the
     * session user has access of at least 2 to, by channel JID and decoded name. Any exception
     * becomes an internal-server-error PacketError carrying the exception message; null means
     * success.
     */
    public PacketError fillItems(Packet packet, DiscoItemsQuery query, JID jid, String node, StreamEndPoint session) {
        try {
	    if((null != node) && !node.equals("")) {
	    	NewsChannel nc = getNewsChannel(session,encode(node,jid.getDomain()));
            	String[] messageIds = nc.getMessageIds();
		if (Log.dbgon()) {
                  Log.debug("[NewsHandler#fillItems ] no of messages" + messageIds.length);
		}
            	for(int i=0; i < messageIds.length; i++) {
		    query.addItem(jid,null,messageIds[i]);
            	}
	    } else {
            	// A null result from search adds no items and is only logged.
            	String id[] = _storage.search(session.getUser(),"*",false);
                if(id != null) {
                  if (Log.dbgon()) {
                      Log.debug("[NewsHandler#fillItems ] no of newschannels " + id.length);
                  }
		} else if (Log.dbgon()) {
		    Log.debug("[NewsHandler#fillItems ] no of newschannels is null ");
		}
            	if(id != null) {
		    for(int i=0; i < id.length; i++) {
            		NewsChannel nc = getNewsChannel(session,id[i]);
              		if(nc.getAccess(session.getJID().toBareJID(),session) >= 2) {
		    		query.addItem(new JID(id[i]),decode(id[i]));
			}
		    }
            	}
	    }
            return null;
        }
        catch(Exception e) {
            Log.printStackTrace(e);
            Log.error("[NewsHandler#fillItems ] "+e.toString());
            PacketError pe = session.getDataFactory().createPacketError(PacketError.CANCEL,"internal-server-error");
            pe.setText(e.getMessage());
            return pe;
        }     
    }
        
    /**
     * Changes to disco items are refused with feature-not-implemented of type modify.
     */
    public PacketError updateItems(Packet packet, DiscoItemsQuery query, JID jid, StreamEndPoint session) {
	return session.getDataFactory().createPacketError(PacketError.MODIFY,"feature-not-implemented");
    }
    
    public PacketError fillAgentInfo(StreamElement agentElement, StreamEndPoint session) {
        return null;        
    }
        
    /**
     * Name, category and type together form the identity that fillInfo adds to each disco info
     * reply.
     */
    public String getName() {
        return "Publish/Subscribe Service";
    }
    
    public String getCategory() {
        return "pubsub";
    }
    
    public String getType() {
        return "generic";
    }
    
    /**
     * Advertises the base, event and owner namespaces. The meta-data namespace is not in this
     * list.
     */
    public String[] getNamespaces() {
    	String[] ns = new String[] {
            "http://jabber.org/protocol/pubsub",
            "http://jabber.org/protocol/pubsub#event",
	    "http://jabber.org/protocol/pubsub#owner"
        };
        return ns;
    }
        
    
    
    public PacketError fillBrowseInfo(JID jid, StreamElement query, StreamEndPoint session) {
        return null;
    }

    /**
     * Returns the news channel for the address, loading it from storage
     * and caching it if it is not cached yet.
     */
    NewsChannel getNewsChannel(StreamEndPoint session, String address) throws Exception {
        String id = address;       
    	// The service domain made from NEWS_SERVICEPREFIX and NMS.getName() is passed to
    	// StringUtility.appendDomainToAddress. The resulting id is the key used both for topics
    	// and for the storage existence check.
    	id = StringUtility.appendDomainToAddress(id,NEWS_SERVICEPREFIX+NMS.getName());

        NewsChannel nc = (NewsChannel)topics.get(id);
        // A channel is loaded only when storage has the id. Otherwise null is returned and nothing
        // is cached, and the handlers report null as item-not-found.
        if(nc == null && _storage.exists(id)) {
            nc = new NewsChannel(id,_storage);
            nc.initialize(session);
            topics.put(id,nc);
        }
        return nc;
    }    
    
    /**
     * Fills the items child of the given element, which must already exist. An items element with
     * no item children receives every message from getMessages. Otherwise each listed item is
     * removed and replaced by the stored message with its id, appended at the end, so three
     * requested ids leave three messages in request order. For a remote user the element is left
     * unchanged.
     */
    private void fillMessages(StreamElement packet,NewsChannel nc,StreamEndPoint session) throws SAXException, Exception {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#fillMessages] remote user - ignoring");
	    }
	    return;
	}
        StreamElement items      =  packet.getFirstElement("items");
        List itemList  =  items.listElements("item");        
        StreamElement message;
        
        if(itemList.size() == 0) {// send all the messages
            StreamElement[] messages = nc.getMessages(session);
            for(int i = 0;i < messages.length;i++) {                
                items.add(messages[i]);
            }
        } else { 
            StreamElement item;
            Iterator i = itemList.iterator();
            while(i.hasNext()) {
                item = (StreamElement)i.next();
                message = nc.getMessage(item.getID(),session);
                items.remove(item);
                items.add(message);
            } // eof - while
        } // eof - outer if
    }
    
    /**
     * Collects the roster's affiliation entries whose node, encoded with the session's domain, no
     * longer exists in storage, and passes those names with the roster element to
     * removeNewsRoster. A null roster is left alone, and when no entry is stale an empty array is
     * still passed.
     */
    public void removeDeletedNewsChannels(StreamElement newsRoster,BaseUser user, StreamEndPoint session) throws SAXException, Exception {
	if (!(session.getUser() instanceof LocalUser)) {
	    if (Log.dbgon()) {
		Log.debug("[NewsChannel#removeDeletedNewsChannels] remote user - ignoring");
	    }
	    return;
	}
	
        List deletedNewsChannels = new ArrayList();
        if (newsRoster != null) {
            StreamElement entities = (StreamElement) newsRoster.getFirstElement("affiliations");		
            StreamElement newsRosterElem	;
            Iterator i = entities.listElements("entity").iterator();
            while(i.hasNext()) {
                newsRosterElem = (StreamElement)i.next();
                String nodeName = newsRosterElem.getAttributeValue("node");
                // check with the storage if this is valid NewsChannel
                if (!_storage.exists(NewsHandler.encode(nodeName,session.getJID().getDomain()))) {
                    deletedNewsChannels.add(nodeName);
                }
            }        
            String[] nodeNames = new String[deletedNewsChannels.size()];
            nodeNames = (String[])deletedNewsChannels.toArray(nodeNames);
            _rosterHandler.removeNewsRoster(user,nodeNames,newsRoster);
        }
    }
        
    /**
     * Takes the data factory from the session and builds the same default form as the factory
     * overload.
     */
    protected static StreamElement getDefaultConfiguration(StreamEndPoint session) {
        StreamDataFactory sdf = (StreamDataFactory)session.getDataFactory();
	return getDefaultConfiguration(sdf);
    }
	
    /**
     * Builds a new configure element on each call, without a namespace of its own, holding an
     * x-data form of type form with four fields. The publish model defaults to Publishers and the
     * subscription model to WhiteList, each with three options. Two boolean fields, sending items
     * on subscribe and notifying on retract, both default to true.
     */
    protected static StreamElement getDefaultConfiguration(StreamDataFactory sdf) {
        StreamElement config =  sdf.createElementNode(new NSI("configure",null));
        XDataForm xform = (XDataForm)sdf.createElementNode(XDataForm.NAME);
        xform.setType(XDataForm.FORM);
        
        XDataField publishModelField = xform.addField("pubsub#publish_model", XDataField.LIST_SINGLE);		
	publishModelField.setLabel("Specify the publisher model");
	publishModelField.addValue("Publishers");
	publishModelField.addOption("Publishers");
	publishModelField.addOption("Subscribers");
	publishModelField.addOption("Open");
		
	XDataField subscriptionModelField = xform.addField("pubsub#subscription_model", XDataField.LIST_SINGLE);		
	subscriptionModelField.setLabel("Specify the subscription model");
	subscriptionModelField.addValue("WhiteList");
	subscriptionModelField.addOption("Whitelist");
	subscriptionModelField.addOption("Authorize");
	subscriptionModelField.addOption("Open");

	XDataField pushMessagesOnSubscribe = xform.addField("pubsub#send_item_subscribe", XDataField.BOOLEAN);		
	pushMessagesOnSubscribe.setLabel("send messages to new subscribers");
	pushMessagesOnSubscribe.setBooleanValue(true);
        
        XDataField notifyMessageDeletion = xform.addField("pubsub#notify_retract", XDataField.BOOLEAN);
        notifyMessageDeletion.setLabel("Notify subscribers when items are removed from a node");
        notifyMessageDeletion.setBooleanValue(true);
        
        config.add(xform);
        return config;
    }
	
    /**
     * Converts a stored configuration into an owner pubsub query. The x-data field names under its
     * configure child are normalized in place, and the configure element is then added to a new
     * owner-namespace query. FORM_TYPE is kept as is, send_item_subscriber becomes
     * pubsub#send_item_subscribe, and any other name without the pubsub# prefix gets it, so
     * publish_model becomes pubsub#publish_model.
     */
    protected static StreamElement buildConfiguration(StreamDataFactory sdf,StreamElement config) {
        StreamElement configureElem = config.getFirstElement("configure");
        
        XDataForm xform = (XDataForm)configureElem.getFirstElement(XDataForm.NAME);
	
        String var;
	
	StreamElement elem;
	Iterator i = xform.listElements().iterator();
	while(i.hasNext()) {
	    elem = (StreamElement)i.next();
	    if("field".equals(elem.getLocalName())) {
		var = elem.getAttributeValue("var");
                if("FORM_TYPE".equals(var)) continue;
                if("send_item_subscriber".equals(var)) {
                    var="pubsub#send_item_subscribe";
                    elem.setAttributeValue("var",var);
                } else if(!var.startsWith("pubsub#")) {
                    var = "pubsub#"+var;
                    elem.setAttributeValue("var",var);
                }
	    }	    
	}
        
        PubSubQuery pubsubquery = (PubSubQuery)sdf.createExtensionNode(NSI_PUBSUB_OWNER);
        pubsubquery.add(configureElem);
        
        return (StreamElement)pubsubquery;
    }   
    
    
    // Default MetaData XDataForm	
    static XDataForm _defaultMetaDataForm;
    
    protected static XDataForm getDefaultMetaDataForm(StreamEndPoint session) {
	StreamDataFactory sdf = (StreamDataFactory)session.getDataFactory();
	return getDefaultMetaDataForm(sdf);
    }
    
	
    /**
     * Builds the template with a hidden FORM_TYPE set to the meta-data namespace, followed by
     * fields for creation date, creator, description, language, publisher and title, all with
     * empty values. The publisher field accepts several JIDs.
     */
    protected static XDataForm getDefaultMetaDataForm(StreamDataFactory sdf) {
	// The template is built on first use only and kept in a static field, so every caller receives
	// the same object and any change to it reaches later callers. For this reason
	// insertDisplayName edits a copy.
	if (_defaultMetaDataForm == null) {		
	    _defaultMetaDataForm = (XDataForm) sdf.createElementNode(XDataForm.NAME ,XDataForm.class);					
	    _defaultMetaDataForm.setType(XDataForm.FORM);			
			
	    XDataField formType = _defaultMetaDataForm.addField("FORM_TYPE", XDataField.HIDDEN);								
	    formType.setValue(NAMESPACE_METADATA);
			
	    XDataField createDate = _defaultMetaDataForm.addField("pubsub#creation_date", XDataField.TEXT_SINGLE);								
	    createDate.setLabel("The datetime when the node was created");
	    createDate.setValue("");

	    XDataField creator = _defaultMetaDataForm.addField("pubsub#creator", XDataField.JID_SINGLE);								
	    creator.setLabel("The JID of the node creator");
	    creator.setValue("");			
			
	    XDataField description = _defaultMetaDataForm.addField("pubsub#description", XDataField.TEXT_SINGLE);								
	    description.setLabel("A description of the node");
	    description.setValue("");			
			
	    XDataField language = _defaultMetaDataForm.addField("pubsub#language", XDataField.TEXT_SINGLE);								
	    language.setLabel("The default language of the node");
	    language.setValue("");			
			
	    XDataField publisher = _defaultMetaDataForm.addField("pubsub#publisher", XDataField.JID_MULTI);								
	    publisher.setLabel("The JIDs of those who may publish to this node");
	    publisher.setValue("");			
			
	    XDataField title = _defaultMetaDataForm.addField("pubsub#title", XDataField.TEXT_SINGLE);								
	    title.setLabel("The name of the node");
	    title.setValue("");
			
	}					
	return _defaultMetaDataForm;		
    }
    
    /**
     * These accessors read single fields of a channel's meta-data form by their pubsub# names.
     * getChannelCreator wraps the value in a JID, and getChannelPublisher returns every value of
     * the multi-JID field.
     */
    static String getChannelCreateDate(XDataForm form) {
	return form.getFieldValue("pubsub#creation_date");
    }

    static JID getChannelCreator(XDataForm form) {
	return new JID(form.getFieldValue("pubsub#creator"));
    }

    static String getChannelDescription(XDataForm form) {
	return form.getFieldValue("pubsub#description");
    }

    static String getChannelLanguage(XDataForm form) {
	return form.getFieldValue("pubsub#language");
    }

    static List getChannelPublisher(XDataForm form) {
	return form.listFieldValues("pubsub#publisher");
    }

    static String getChannelName(XDataForm form) {
	return form.getFieldValue("pubsub#title");
    }
    
    // Sets the display name (title) in the meta-data form
    public static String insertDisplayName(String xml, String display) throws Exception {
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = (StreamDataFactory)jso.createDataFactory();
        XDataForm metaData;
        // Given XML is parsed with a new stream context and must be an x-data form. With null XML
        // a copy of the default meta-data form is edited, so the shared template stays unchanged.
        if(xml != null) { 
            XMLImporter importer = (XMLImporter)JSOImplementation.getInstance().createXMLImporter(jso.createStreamContext());            
            metaData = (XDataForm)importer.read(xml);
        } else {
            metaData = (XDataForm)getDefaultMetaDataForm(sdf).copy();
        }
        
	XDataField f = metaData.getField("pubsub#title");
	    
	// A form without a title field gets one added as single-line text before the value is set, and
	// the form is returned serialized.
	if (f == null)
	    f = metaData.addField("pubsub#title",XDataField.TEXT_SINGLE);
	f.setValue(display);			
	return metaData.toString();
    }

    /**
     * Rewrites stored configuration XML into the current form. Stored XML is normalized by
     * buildConfiguration into an owner pubsub query, while null yields the default configure
     * element. Either result is returned serialized.
     */
    public static String migrateConfigName(String xml) throws Exception {
        JSOImplementation jso = JSOImplementation.getInstance();
        StreamDataFactory sdf = (StreamDataFactory)jso.createDataFactory();
        
        StreamElement config;
        
        // this is for backward compatibility
        if(xml != null) {
            XMLImporter importer = (XMLImporter)JSOImplementation.getInstance().createXMLImporter(jso.createStreamContext());            
            config = buildConfiguration(sdf,importer.read(xml));
        } else {
                config = NewsHandler.getDefaultConfiguration(sdf);
        }
        return config.toString();   
	}

    /**
     * Delegates to AccessControlHelper.isSearchAllowed for the pubsub service, passing the
     * requester's domain, or null when jid is null.
     */
    public boolean discoverableBy(StreamEndPoint ep, JID jid, String domain) {
        return AccessControlHelper.isSearchAllowed(ep, "pubsub", domain, ((null == jid) ? null : jid.getDomain()));
    }
    
    
}

package com.meltatra.im.server;

import com.meltatra.im.net.Message;
import com.meltatra.im.net.Topic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.netbeans.lib.collab.util.StringUtility;

/** A Storage is a collection of Messages.
 */
public class Storage {
    /**
     * Root directory name under the DB directory. Each topic gets its own subdirectory here,
     * holding one ".msg" file per message.
     */
    private final static String DIR = "topics";
    protected Vector listeners = new Vector();
    private static Hashtable storages = new Hashtable();
    private Topic _topic;
    private File _dir;

    /**
     * Only one context value is held and the key is ignored, so each setContext call replaces the
     * previous value whatever its key.
     */
    private Object context = null;
    public void setContext(String key, Object value) {
    	context = value;
    }
    public Object getContext(String key) {
    	return context;
    }
    
    /** Create a storage */
    public static Storage create(Topic t) {
        // Storages are cached by fully qualified topic name, so a repeated create for the same
        // topic returns the cached instance without touching the disk.
        Storage s = (Storage) storages.get(t.getFQName());
        if (s == null) {
            File td = new File(NMS.getDBDir(), DIR);
            if (! td.isDirectory()) {
                // The result is not checked. create returns null only if the topic directory below
                // can neither be found nor made.
                if (! td.mkdirs()) {
                    //TBD - should we throw an exception???
                }
            }

            File f=null;
            // Local topics use their short name and remote topics their fully qualified name, so
            // same-named topics from different servers get separate directories. addMessage,
            // deleteMessage, MsgEnum and remove repeat this rule and must stay in step with it.
            if (t.getLocation().equalsIgnoreCase(NMS.getName())) {
                f= new File(td, t.getName());
            } else {
                f= new File(td, t.getFQName());
            }
            if (f.isDirectory() || f.mkdirs()) {
                s = new Storage(t);
                storages.put(t.getFQName(), s);
                return s;
            }
        }
        // Null when the topic directory could not be created.
        return s;
    }

    /** Get a storage */
    public static Storage get(String fQName) {
        Storage s = (Storage) storages.get(fQName);
        return s;
    }

    /** Get a storage */
    public static Storage get(Topic t) {
        return get(t.getFQName());
    }

    public static boolean remove(String fqName) {
    	if(fqName == null) {
    		return false;
    	}
        // Files are removed only for a storage registered in this process. An unknown name returns
        // false and leaves its directory in place.
        if(storages.remove(fqName) != null) {
            File f = new File(NMS.getDBDir(), DIR);
            String topicDomain =
                    StringUtility.getDomainFromAddress(fqName, NMS.getName());
            String name = null;
            // Same local-versus-remote naming as create, here derived from the address with this
            // server's name as the default domain.
            if (topicDomain.equalsIgnoreCase(NMS.getName())) {
                name = StringUtility.getLocalPartFromAddress(fqName);
            } else {
                name = fqName;
            }
            f=new File(f, name);
            // Only ".msg" files are deleted. If any other file remains, the directory delete below
            // returns false, which is ignored, and true is still returned.
            String[] filenames = f.list(
                new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".msg");
                    }
                }
            );
            File dir = new File(NMS.getDBDir(), DIR);
            if (filenames != null) {
                for (int i=0; i<filenames.length; i++) {
                    File fd = new File(dir, name);
                    File del = new File(fd, filenames[i]);
                    del.delete();
                }
            }

            File fddel = new File(dir, name);
            fddel.delete();
	    return true;
        }
        return false;
    }

    /** Remove a storage */
    public static boolean remove(Topic t) {
        return remove(t.getFQName());
    }

    /** Remove all storages */
    public static void removeAll() {
        // Clears the cache only; no files are deleted.
        storages.clear();
    }


    private Storage(Topic t) {
        _topic = t;
        // Shared topics root; the per-topic subdirectory is appended on every access.
        _dir = new File(NMS.getDBDir(), DIR);
    }

    /** Get the name of this storage */
    public String getName() {
        return _topic.getName();
    }

    /** Get the topic of this storage */
    public Topic getTopic() {
        return _topic;
    }

    /** Add a message to the storage  */
    public boolean addMessage(Message m) {

        String name = null;
        if (_topic.getLocation().equalsIgnoreCase(NMS.getName())) {
            name = _topic.getName();
        } else {
            name = _topic.getFQName();
        }
        File f= new File(_dir, name);
        // The file is named by message id, so a message with an existing id overwrites the earlier
        // file.
        f = new File(f, m.getMsgid() + ".msg");
        try {
            FileOutputStream os = new FileOutputStream(f);
            ObjectOutputStream oos = new ObjectOutputStream(os);
            oos.writeObject(m);
            oos.close();
            os.close();

            // Runs inside the try block, so a listener exception makes this return false even
            // though the file was written.
            fireMessageAdded(m);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** delete a message  */
    public boolean deleteMessage(Message m) {

        String name = null;
        if (_topic.getLocation().equalsIgnoreCase(NMS.getName())) {
            name = _topic.getName();
        } else {
            name = _topic.getFQName();
        }
        File f = new File(_dir, name);
        f = new File(f, m.getMsgid() + ".msg");
        // No event is fired when the file is missing or cannot be deleted.
        if (! f.delete()) {
            return false;
        }
        fireMessageDeleted(m);
        return true;
    }

    /** delete a message  */
    public boolean deleteMessage(String msgid) {
        // Deserializes each message in turn until the id matches, so the cost grows with the topic
        // size. Null entries from unreadable files are skipped.
        Enumeration e = messages();
        while(e.hasMoreElements()) {
            Message m = (Message) e.nextElement();
            if (m != null && m.getMsgid().equals(msgid)) {
                return deleteMessage(m);
            }
        }
        return false;
    }

    /** Enumeration of the message */
    class MsgEnum implements Enumeration {
        String[] filenames ;
        String name;
        int i=0;
        public MsgEnum() {
            if (_topic.getLocation().equalsIgnoreCase(NMS.getName())) {
                name = _topic.getName();
            } else {
                name = _topic.getFQName();
            }
            File f= new File(_dir, name);
            filenames = f.list(
                                new FilenameFilter() {
                                        public boolean accept(File dir, String name) {
                                                return name.endsWith(".msg");
                                        }
                                }
            );
        }
        public boolean hasMoreElements() {
            // The list is null when the topic directory does not exist.
            if (filenames == null) {
               return false;
            }
            return i < filenames.length;
        }

        public Object nextElement() {
            Message m = null;
            try {
                File f = new File(_dir, name);
                f= new File(f, filenames[i]);
                FileInputStream is = new FileInputStream(f);
                ObjectInputStream ois = new ObjectInputStream(is);
                m =  (Message) ois.readObject();
                ois.close();
                is.close();
          } catch (Exception e) {
                // unreadable message file: return null
          } finally {
                // Advances even on failure, so an unreadable file yields null instead of stalling
                // the enumeration.
                i++;
          }
          return m;
        }
    }

    /** Get an enumeration of all the messages in this topic */
    public Enumeration messages() {
        return new MsgEnum();
    }

    /**
     * Adds the specified <code>StorageListener</code> so that
     * it will receive <code>StorageEvent</code> objects when
     * they are created. If the specified listener has already
     * been added, then no change is made.
     *
     * @param l the listener object to add
     */
    public void addListener(StorageListener l) {
        synchronized(this) {
            if (listeners.contains(l)) {
                return;
            }
            listeners.addElement(l);
        }
    }

    /**
     * Removes the specified <code>StorageListener</code> so that
     * it no longer receives <code>StorageEvent</code> objects when
     * they are fired. If the specified listener is not found,
     * then no change is made.
     *
     * @param l the listener object to remove
     */
    public void removeListener(StorageListener l) {
        synchronized(this) {
            listeners.removeElement(l);
        }
    }

    /** Notify listeners */
    protected void fireMessageAdded(Message m) {
        // Sync here to protect the vector only.
        // That way removes can be done from the
        // callback.
        Vector tl;
        synchronized(this) {
            tl = (Vector) listeners.clone();
        }
        int size = tl.size();
        if (size == 0)
            return;

        // One event object is shared by all listeners.
        StorageEvent event = new StorageEvent(this, m);
        for (int i = 0; i < size; i++) {
            StorageListener listener = (StorageListener) tl.elementAt(i);
            listener.messageAdded(event);
        }
    }

    /** Notify listeners */
    protected void fireMessageDeleted(Message  m) {
        // Sync here to protect the vector only.
        // That way removes can be done from the
        // callback.
        Vector tl;
        synchronized(this) {
            tl = (Vector) listeners.clone();
        }
        int size = tl.size();
        if (size == 0)
            return;

        StorageEvent event = new StorageEvent(this, m);
        for (int i = 0; i < size; i++) {
            StorageListener listener = (StorageListener) tl.elementAt(i);
            listener.messageDeleted(event);
        }
    }
}

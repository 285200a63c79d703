package com.sun.im.service.util;

import java.lang.reflect.Constructor;

/**
 * Maps objects of the collaboration library to the API objects that stand for them.
 */
public class ReflectUtil {

    /**
     * Both prefixes end with '.', so cutting LIBRARY off a library name gives the API name. For
     * example, org.netbeans.lib.collab.xmpp.X becomes com.sun.im.service.xmpp.X.
     */
    private static final String LIBRARY = "org.netbeans.lib.collab.";
    private static final String API = "com.sun.im.service.";

    /**
     * Returns the API object for a library object: org.netbeans.lib.collab.[xmpp.]X maps to
     * com.sun.im.service.[xmpp.]X, built by its public constructor that takes the library object;
     * a library class without such an adapter maps as its nearest superclass that has one. A
     * library exception maps to the API exception of the same name (at least CollaborationException)
     * with the same message, the library exception's own cause and its stack trace. A conference
     * event tuple is copied. Null maps to null.
     * @throws IllegalArgumentException when no adapter exists for the object
     */
    public static Object getDelegatorObject(Object o) {
        if (o == null) {
            return null;
        }
        try {
            // Starts at the runtime class and climbs. Classes outside the library package are
            // skipped, which lets a subclass map as its nearest library superclass.
            for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
                if (!c.getName().startsWith(LIBRARY)) {
                    continue;
                }
                Class api;
                try {
                    api = Class.forName(API + c.getName().substring(LIBRARY.length()));
                } catch (ClassNotFoundException e) {
                    // No API class has this name, so the superclass is tried next.
                    continue;
                }
                if (o instanceof Throwable) {
                    // A same-named API class that is not a CollaborationException is passed over
                    // for the superclass.
                    if (!com.sun.im.service.CollaborationException.class.isAssignableFrom(api)) {
                        continue;
                    }
                    Throwable t = (Throwable) o;
                    // The API exception needs a public String constructor. Without one,
                    // NoSuchMethodException ends in IllegalArgumentException.
                    Throwable e = (Throwable) api.getConstructor(new Class[] { String.class })
                            .newInstance(new Object[] { t.getMessage() });
                    // The cause is the library exception's own cause, not the library exception
                    // itself.
                    e.initCause(t.getCause());
                    e.setStackTrace(t.getStackTrace());
                    return e;
                }
                if (api == com.sun.im.service.ConferenceEventTuple.class) {
                    // The tuple is copied through the public fields destination and status;
                    // getField finds only public fields.
                    com.sun.im.service.ConferenceEventTuple t = new com.sun.im.service.ConferenceEventTuple(
                            (String) c.getField("destination").get(o));
                    t.status = (String) c.getField("status").get(o);
                    return t;
                }
                Constructor[] ctors = api.getConstructors();
                for (int i = 0; i < ctors.length; i++) {
                    Class[] p = ctors[i].getParameterTypes();
                    // The constructor must take one library type that the object is an instance
                    // of. The first match in getConstructors() order is used.
                    if (p.length == 1 && p[0].getName().startsWith(LIBRARY) && p[0].isInstance(o)) {
                        return ctors[i].newInstance(new Object[] { o });
                    }
                }
            }
        } catch (Exception e) {
            // Any reflection failure, including an exception thrown by the constructor, is
            // reported as IllegalArgumentException carrying the cause.
            throw new IllegalArgumentException("Cannot map " + o.getClass().getName() + ": " + e, e);
        }
        // Reached when no class in the chain has an adapter.
        throw new IllegalArgumentException("No API object for " + o.getClass().getName());
    }
}

/*
 * Loads, once at class initialization, the content filters and message converters named in the
 * server configuration, and exposes them as shared static lists. Each comma-separated class name
 * is instantiated reflectively with its no-argument constructor; a name that fails is logged and
 * skipped, so the lists hold only classes that loaded. When at least one converter loads, a
 * BatchByteStreamFilter is appended after the configured filters, so enabled() also reports true
 * when only conversion is configured.
 */
package com.meltatra.im.server;

import com.sun.im.provider.ByteStreamFilter;
import com.sun.im.provider.MessageConverter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

import org.netbeans.lib.collab.util.StringUtility;

public class ContentFilters {
    
    /**
     * The flag is reset to false and set true only when a filter loads. The public enabled() check
     * relies on the list rather than this flag.
     */
    private static boolean _filteringEnabled = false;
    private static final String USE_FILTERS = "iim_server.filter.enable";
    private static final String FILTERS = "iim_server.filters";
    
    static LinkedList _filters = new LinkedList();
    
    private static boolean _conversionEnabled = false;
    public static final String USE_CONVERSION = "iim_server.conversion";
    public static final String CONVERSION_PROVIDER = "iim_server.conversion.provider";
    static LinkedList _converters = new LinkedList();

    static {
        ServerConfig sc = ServerConfig.getServerConfig();
        
        /* initialize Filters */
        try {
            // Both features default to on when the setting is absent, but with no class list
            // configured nothing loads and each list stays empty.
            _filteringEnabled = StringUtility.getBoolean(sc.getSetting(USE_FILTERS, "true"));
            if (_filteringEnabled) {
                _filteringEnabled = false;
                if (Log.dbgon())
                    Log.debug("[Filter] initializing archive providers");
                String s = sc.getSetting(FILTERS);
                
                if (s != null) {
                    // A list such as "a.B, c.D" yields the trimmed names "a.B" and "c.D", loaded
                    // in that order.
                    StringTokenizer st = new StringTokenizer(s, ",");
                    String name;
                    while (st.hasMoreTokens()) {
                        name = st.nextToken().trim();
                        try {
                            ByteStreamFilter filter = (ByteStreamFilter)Class.
                                forName(name).newInstance();
                            _filters.add(filter);
                            _filteringEnabled = true;
                            Log.info("[Filter] Loaded content filter: " + name);
                        } catch (Exception e) {
                            Log.printStackTrace(e);
                            Log.error("[Filter] Failed to load content filter: " + name);
                        }
                    }
                }
            }
            
            /* initialize message converters */
            _conversionEnabled = StringUtility.getBoolean(sc.getSetting(USE_CONVERSION, "true"));
            if (_conversionEnabled) {
                _conversionEnabled = false;
                if (Log.dbgon())
                    Log.debug("[Filter] initializing archive providers");
                String s = sc.getSetting(CONVERSION_PROVIDER);
                
                if (s != null) {
                    StringTokenizer st = new StringTokenizer(s, ",");
                    String name;
                    while (st.hasMoreTokens()) {
                        name = st.nextToken().trim();
                        try {
                            MessageConverter filter = (MessageConverter)Class.
                                forName(name).newInstance();
                            _converters.add(filter);
                            _conversionEnabled = true;
                            Log.info("[Filter] Loaded converter: " + name);
                        } catch (Exception e) {
                            Log.printStackTrace(e);
                            Log.error("[Filter] Failed to load converter: " + name);
                        }
                    }
                }
            }
            
            if (_conversionEnabled) {
                // Appended last, so it runs after every configured filter when the list is
                // iterated.
                _filters.add(new BatchByteStreamFilter());
            }
            
        } catch (Exception e) {
            // An exception outside the per-class handlers stops the remaining initialization; the
            // lists keep whatever had loaded before it.
            Log.printStackTrace(e);
            Log.error("[Filter] Failed initialize filters: " + e.toString());
        }
    }
    
    public static boolean enabled() {
        return !_filters.isEmpty();
    }
    
    public static boolean conversionEnabled() {
        return !_converters.isEmpty();
    }

    public static Iterator iterator() {
        // Iterates the filters in configuration order, followed by the batch filter when
        // conversion is on.
        return _filters.iterator();
    }
    
    public static Iterator conversionIterator() {
        return _converters.iterator();
    }
}

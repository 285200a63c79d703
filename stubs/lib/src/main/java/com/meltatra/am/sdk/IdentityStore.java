/*
 * Stand-in for the identity server's data store (the identity server is an outside product; this
 * is not its code, and this class is not part of its API). It keeps the records of the identity
 * and single sign-on stand-in in memory: directory entries ("dn"), policies ("policy") and service
 * definitions ("service"). When the property com.meltatra.am.store (see SystemProperties) names a
 * file, the records are read from it and every change is written back, so that separate programs
 * (the IM server, the ACL migration tool) share them.
 *
 * File format: records separated by blank lines; the first line of a record is "kind: name", the
 * others "key: value"; lines starting with '#' are comments; in values "\n" is a line break and
 * "\\" a backslash. For example:
 *
 *   dn: o=example.com
 *   objectclass: organization
 *   sunPreferredDomain: example.com
 *
 *   dn: uid=alice,ou=People,o=example.com
 *   uid: alice
 *   userPassword: secret
 *
 *   dn: cn=IM Administrator,o=example.com
 *   objectclass: nsRoleDefinition
 *   uniqueMember: uid=alice,ou=People,o=example.com
 *
 *   service: SunIM
 *   version: 1.0
 *   objectclass: sunIMUser
 *   attribute: USER sunIMProperties
 *   attribute: POLICY sunIMAllowNewsManage
 *
 *   policy: Default instant messaging and presence access
 *   subject: everyone
 *   type: AuthenticatedUsers
 *   rule: IMDefaultRule
 *   service: SunIM
 *   resource: *
 *   action: sunIMAllowNewsManage=deny
 */
package com.meltatra.am.sdk;

import com.meltatra.am.util.SystemProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IdentityStore {

    /** Records by kind and normalized name; each list starts with its header line. */
    private static final Map<String, List<String[]>> records = new LinkedHashMap<>();
    private static long loaded = Long.MIN_VALUE;

    private IdentityStore() {
    }

    /**
     * Returns the "key: value" lines of a record (without its header), or null when there is no
     * such record.
     */
    public static synchronized List<String[]> get(String kind, String name) {
        refresh();
        List<String[]> r = records.get(key(kind, name));
        return r == null ? null : new ArrayList<>(r.subList(1, r.size()));
    }

    /**
     * Returns the name of a record as it was stored, or null when there is no such record.
     */
    public static synchronized String getName(String kind, String name) {
        refresh();
        List<String[]> r = records.get(key(kind, name));
        return r == null ? null : r.get(0)[1];
    }

    /**
     * Returns the values of a key in a record (keys ignore case): empty when the record has no such
     * key, null when there is no such record.
     */
    public static Set<String> values(String kind, String name, String key) {
        List<String[]> lines = get(kind, name);
        if (lines == null) {
            return null;
        }
        Set<String> s = new LinkedHashSet<>();
        for (String[] l : lines) {
            if (l[0].equalsIgnoreCase(key)) {
                s.add(l[1]);
            }
        }
        return s;
    }

    /**
     * Stores a record (a null list removes it) and writes the store back to its file.
     */
    public static synchronized void put(String kind, String name, List<String[]> lines) {
        refresh();
        String k = key(kind, name);
        if (lines == null) {
            records.remove(k);
        } else {
            List<String[]> r = new ArrayList<>();
            List<String[]> old = records.get(k);
            r.add(new String[] {kind, old != null ? old.get(0)[1] : name});
            r.addAll(lines);
            records.put(k, r);
        }
        save();
    }

    /**
     * Returns the names of the records of a kind, in the order they were stored.
     */
    public static synchronized List<String> names(String kind) {
        refresh();
        List<String> l = new ArrayList<>();
        for (List<String[]> r : records.values()) {
            if (r.get(0)[0].equals(kind)) {
                l.add(r.get(0)[1]);
            }
        }
        return l;
    }

    /**
     * Names compare without case and, for DNs, without blanks around ',' and '='.
     */
    public static String normalize(String name) {
        return name.trim().toLowerCase().replaceAll("\\s*([,=])\\s*", "$1");
    }

    private static String key(String kind, String name) {
        return kind + ":" + normalize(name);
    }

    private static File file() {
        String f = SystemProperties.get("com.meltatra.am.store");
        return f == null ? null : new File(f);
    }

    /** Reads the file again when it changed since it was last read or written. */
    private static void refresh() {
        File f = file();
        if (f == null || !f.exists() || f.lastModified() == loaded) {
            return;
        }
        records.clear();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            List<String[]> r = null;
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    r = null;
                    continue;
                }
                if (line.startsWith("#")) {
                    continue;
                }
                int i = line.indexOf(':');
                if (i < 0) {
                    continue;
                }
                String[] kv = {line.substring(0, i).trim(), unescape(line.substring(i + 1).trim())};
                if (r == null) {
                    r = new ArrayList<>();
                    records.put(key(kv[0], kv[1]), r);
                }
                r.add(kv);
            }
            loaded = f.lastModified();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read identity store " + f + ": " + e);
        }
    }

    private static void save() {
        File f = file();
        if (f == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
            for (List<String[]> r : records.values()) {
                for (String[] kv : r) {
                    out.println(kv[0] + ": " + kv[1].replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r"));
                }
                out.println();
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot write identity store " + f + ": " + e);
        }
        loaded = f.lastModified();
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                b.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}

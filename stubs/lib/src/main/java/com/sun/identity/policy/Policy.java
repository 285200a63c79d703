/*
 * Stand-in for the identity server's policy API (the identity server is an outside product; this
 * is not its code). Policies are the "policy" records of com.meltatra.am.sdk.IdentityStore.
 */
package com.sun.identity.policy;

import com.meltatra.am.sdk.IdentityStore;
import com.sun.identity.policy.interfaces.Subject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A named policy: its rules apply to the users its subjects name. Changes are kept by
 * PolicyManager.replacePolicy.
 */
public class Policy {

    final String name;
    final Map<String, TypedSubject> subjects = new LinkedHashMap<>();
    final Map<String, Rule> rules = new LinkedHashMap<>();

    Policy(String name) {
        this.name = name;
    }

    public Rule getRule(String ruleName) throws PolicyException {
        Rule r = rules.get(ruleName);
        if (r == null) {
            throw new PolicyException("no rule " + ruleName + " in policy " + name);
        }
        return r;
    }

    /**
     * Puts the rule in place of the rule of the same name.
     */
    public void replaceRule(Rule rule) {
        rules.put(rule.name, rule);
    }

    public Set getSubjectNames() {
        return new LinkedHashSet<>(subjects.keySet());
    }

    public Subject getSubject(String subjectName) throws PolicyException {
        Subject s = subjects.get(subjectName);
        if (s == null) {
            throw new PolicyException("no subject " + subjectName + " in policy " + name);
        }
        return s;
    }

    public void addSubject(String subjectName, Subject subject) throws PolicyException {
        if (subjects.containsKey(subjectName)) {
            throw new PolicyException("subject " + subjectName + " already in policy " + name);
        }
        // This stub stores only its own TypedSubject, so any other Subject implementation gives a
        // ClassCastException; the real Policy accepts any Subject.
        subjects.put(subjectName, (TypedSubject) subject);
    }

    /** True when a subject names the user (by DN). */
    boolean appliesTo(String userDN) {
        // Membership here is settled by the stored values alone: an "AuthenticatedUsers" subject
        // matches everyone, and any other type matches when a value is the user's DN or names an
        // entry whose uniqueMember lists it, one level deep. In the real API each subject decides
        // this itself through its own isMember check.
        String me = IdentityStore.normalize(userDN);
        for (TypedSubject s : subjects.values()) {
            if (s.type.equals("AuthenticatedUsers")) {
                return true;
            }
            for (Object v : s.getValues()) {
                Set<String> members = IdentityStore.values("dn", (String) v, "uniqueMember");
                if (IdentityStore.normalize((String) v).equals(me)
                    || members != null && members.stream().anyMatch(m -> IdentityStore.normalize(m).equals(me))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Reads the stored policy, or null. */
    static Policy read(String name) {
        List<String[]> lines = IdentityStore.get("policy", name);
        if (lines == null) {
            return null;
        }
        Policy p = new Policy(IdentityStore.getName("policy", name));
        TypedSubject s = null;
        String sname = null;
        Rule r = null;
        for (String[] l : lines) {
            switch (l[0]) {
            case "subject":
                sname = l[1];
                break;
            case "type":
                s = new TypedSubject(l[1]);
                p.subjects.put(sname, s);
                break;
            case "value":
                Set v = s.getValues();
                v.add(l[1]);
                s.setValues(v);
                break;
            case "rule":
                r = new Rule(l[1], null, null, null);
                p.rules.put(l[1], r);
                break;
            case "service":
                r.service = l[1];
                break;
            case "resource":
                r.resource = l[1];
                break;
            case "action":
                int i = l[1].indexOf('=');
                ((Map<String, Set<String>>) r.getActionValues())
                    .computeIfAbsent(l[1].substring(0, i), k -> new LinkedHashSet<>()).add(l[1].substring(i + 1));
                break;
            default:
            }
        }
        return p;
    }

    /** The policy as store lines. */
    List<String[]> lines() {
        List<String[]> l = new ArrayList<>();
        for (Map.Entry<String, TypedSubject> e : subjects.entrySet()) {
            l.add(new String[] {"subject", e.getKey()});
            l.add(new String[] {"type", e.getValue().type});
            for (Object v : e.getValue().getValues()) {
                l.add(new String[] {"value", (String) v});
            }
        }
        for (Rule r : rules.values()) {
            l.add(new String[] {"rule", r.name});
            l.add(new String[] {"service", r.getServiceTypeName()});
            l.add(new String[] {"resource", r.getResourceName()});
            for (Object o : r.getActionValues().entrySet()) {
                Map.Entry e = (Map.Entry) o;
                for (Object v : (Set) e.getValue()) {
                    l.add(new String[] {"action", e.getKey() + "=" + v});
                }
            }
        }
        return l;
    }
}

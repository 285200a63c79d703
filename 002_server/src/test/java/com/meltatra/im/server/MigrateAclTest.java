/*
 * Runs MigrateAcl in a child JVM against an in-memory LDAP directory, loaded from
 * config/users.ldif plus one extra group, and against a small identity store file. The store holds
 * the default policy, an empty news policy and three empty role definitions. Three ACL files cover
 * users, an unknown user, two groups and the d: flag. Afterwards the store text is split into
 * blank-line-separated records and each one is checked. Users listed in an ACL must end up as
 * uniqueMember lines of the matching role, groups as LDAPGroups subjects of the news policy, and
 * the d: values must rewrite the default rules.
 */
package com.meltatra.im.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * MigrateAcl, run as the README says, moves the ACL files of config/acls into the identity
 * service's policies and roles, finding users and groups in the directory.
 */
class MigrateAclTest {

    @Test
    void aclFilesBecomeRolesAndPolicies() throws Exception {
        InMemoryDirectoryServerConfig dc = new InMemoryDirectoryServerConfig("dc=localhost");
        // Port 0 lets the listener pick a free port, which is read back later with getListenPort.
        dc.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
        dc.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // A null schema turns off schema checking for the imported and added entries.
        dc.setSchema(null);
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(dc);
        // true clears the directory before the LDIF is imported.
        ds.importFromLDIF(true, Paths.get("config/users.ldif").toFile());
        // Adds the group cn=team so that a group named in sysTopicsAdd.acl exists in the
        // directory.
        ds.add("dn: cn=team,ou=groups,dc=localhost", "objectClass: groupOfUniqueNames", "cn: team");
        ds.startListening();

        Path dir = TestServer.tempDir("im-migrateacl");
        Path acls = Files.createDirectories(dir.resolve("config/acls"));
        // Each line has a prefix: u: for a user, g: for a group DN, d: for the default flag.
        // sysAdmin.acl below has no d: line.
        Files.write(acls.resolve("sysTopicsAdd.acl"), "u:alice\nu:nobody\ng:cn=staff,ou=groups,dc=localhost\ng:cn=team,ou=groups,dc=localhost\nd:false\n".getBytes("UTF-8"));
        Files.write(acls.resolve("sysWatch.acl"), "u:bob\nd:true\n".getBytes("UTF-8"));
        Files.write(acls.resolve("sysAdmin.acl"), "u:carol\n".getBytes("UTF-8"));
        Path conf = dir.resolve("config/iim.conf");
        // Points the tool at the temp instance dir, where config/acls lives, at the file policy
        // store, and at the in-memory directory with its bind credentials.
        Files.write(conf, ("iim.instancedir=" + dir + "\niim.policy.store=file\niim_ldap.host=127.0.0.1:" + ds.getListenPort()
                + "\niim_ldap.searchbase=dc=localhost\niim_ldap.binddn=cn=Directory Manager\niim_ldap.bindpassword=secret\n").getBytes("UTF-8"));
        Path store = dir.resolve("identity.txt");
        // Records are blocks separated by blank lines, each starting with a header line (dn: or
        // policy:); record() depends on this layout. The default rules start as allow for news
        // management and deny for presence access, so the later checks show both were rewritten.
        Files.write(store, ("dn: cn=Directory Manager\nuserPassword: secret\n\n"
                + "policy: Default instant messaging and presence access\nsubject: everyone\ntype: AuthenticatedUsers\n"
                + "rule: IMDefaultRule\nservice: SunIM\nresource: *\naction: sunIMAllowNewsManage=allow\n"
                + "rule: PresenceDefaultRule\nservice: SunPresence\nresource: *\naction: sunPresenceAllowAccess=deny\n\n"
                + "policy: Ability to manage instant messaging news channels\n\n"
                + "dn: cn=IM News Administrator,dc=localhost\nobjectclass: nsRoleDefinition\n\n"
                + "dn: cn=IM Allow Watch Changes Role,dc=localhost\nobjectclass: nsRoleDefinition\n\n"
                + "dn: cn=IM Administrator,dc=localhost\nobjectclass: nsRoleDefinition\n\n").getBytes("UTF-8"));
        try {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "-Dcom.meltatra.am.store=" + store, "com.meltatra.im.server.MigrateAcl",
                    "-c", conf.toString()).redirectErrorStream(true).redirectOutput(dir.resolve("migrate.log").toFile()).start();
            // The tool must exit with 0; the directory is shut down in finally even when it does
            // not.
            assertEquals(0, p.waitFor());
        } finally {
            ds.shutDown(true);
        }
        String s = Files.readString(store);
        // alice from sysTopicsAdd.acl is resolved to her directory DN
        // uid=alice,ou=people,dc=localhost and added to the news administrator role.
        assertTrue(record(s, "dn: cn=IM News Administrator,dc=localhost").endsWith("\nuniqueMember: uid=alice,ou=people,dc=localhost"));
        // each group a subject of its own
        String groups = record(s, "policy: Ability to manage instant messaging news channels");
        assertTrue(groups.contains("type: LDAPGroups\nvalue: cn=staff,ou=groups,dc=localhost")
                && groups.contains("type: LDAPGroups\nvalue: cn=team,ou=groups,dc=localhost"), groups);
        // carol from sysAdmin.acl becomes a member of the IM Administrator role.
        assertTrue(record(s, "dn: cn=IM Administrator,dc=localhost").endsWith("\nuniqueMember: uid=carol,ou=people,dc=localhost"));
        // d:false and d:true set the default rules; with d:true nobody is added to the role
        String rules = record(s, "policy: Default instant messaging and presence access");
        // After migration both rules hold the opposite of the values the store started with.
        assertTrue(rules.contains("action: sunIMAllowNewsManage=deny") && rules.contains("action: sunPresenceAllowAccess=allow"), rules);
        // record() trims the text after the header, so a role left untouched yields exactly its
        // objectclass line.
        assertEquals("objectclass: nsRoleDefinition", record(s, "dn: cn=IM Allow Watch Changes Role,dc=localhost"));
    }

    /** The lines of a record of the identity store after its header, or null. */
    private static String record(String store, String header) {
        // Returns the rest of the record whose first line is the header, or whose whole text is
        // the header. Example: for "dn: X\nobjectclass: Y" and header "dn: X" it returns
        // "objectclass: Y".
        for (String r : store.split("\n\n")) {
            if (r.startsWith(header + "\n") || r.equals(header)) return r.substring(header.length()).trim();
        }
        return null;
    }
}

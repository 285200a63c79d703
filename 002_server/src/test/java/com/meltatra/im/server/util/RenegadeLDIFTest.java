/*
 * Runs the tool's main on a small temporary LDIF file, captures what it prints and checks the
 * merged attribute lines.
 */
package com.meltatra.im.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** RenegadeLDIF, run as the README says, prints the attributes of all entries of an LDIF file merged. */
class RenegadeLDIFTest {

    @Test
    void printsMergedAttributes() throws Exception {
        Path ldif = Files.createTempFile("renegade", ".ldif");
        ldif.toFile().deleteOnExit();
        // The file holds a comment line, two entries, objectclass spelled in two cases, a quoted
        // cn and an attribute with no value.
        Files.write(ldif, ("# template\ndn: uid={0},ou=people\nobjectClass: top\nobjectClass: inetOrgPerson\ncn: \"Alice\"\n\n"
                + "dn: ou=people\nobjectclass: top\nobjectclass: organizationalUnit\nempty:\n").getBytes("UTF-8"));
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        System.setOut(new PrintStream(b, true, "UTF-8"));
        try {
            RenegadeLDIF.main(new String[] {ldif.toString()});
        } finally {
            System.setOut(out);
        }
        String s = b.toString("UTF-8").trim();
        // Names are lowercased, and the values of both entries are merged in first-seen order,
        // with each value listed once.
        assertTrue(s.contains("objectclass=objectclass: top, inetOrgPerson, organizationalUnit"), s);
        assertTrue(s.contains("cn=cn: Alice"), s);
        // The dn lines and the attribute with no value are left out.
        assertFalse(s.contains("dn") || s.contains("empty"), s);
    }
}

/*
 * Checks how WildCardPattern picks a filter type from where the stars are, and how it matches
 * single strings and sets.
 */
package com.meltatra.im.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The room and user searches read a user's pattern through WildCardPattern. */
class WildCardPatternTest {

    @Test
    void searchPatternsPickTheirFilterAndMatch() {
        WildCardPattern exact = new WildCardPattern("lobby");
        assertEquals(WildCardPattern.EQUALS, exact.getFilterType());
        assertTrue(exact.matchIgnoreCase("Lobby"));
        // With no star the filter is EQUALS, and match compares case.
        assertFalse(exact.match("Lobby"));

        WildCardPattern prefix = new WildCardPattern("dev*");
        assertEquals(WildCardPattern.STARTSWITH, prefix.getFilterType());
        assertTrue(prefix.matchIgnoreCase("Developers"));
        assertFalse(prefix.matchIgnoreCase("webdev"));

        WildCardPattern inOrder = new WildCardPattern("a*c");
        assertEquals(WildCardPattern.CONTAINS, inOrder.getFilterType());
        // With a star in the middle the pieces must appear in order: xaxcx has a before c, while
        // cba has them the other way round.
        assertTrue(inOrder.match("xaxcx"));
        assertFalse(inOrder.match("cba"));

        WildCardPattern any = new WildCardPattern("*");
        assertTrue(any.match("anything"));
        // A lone star still rejects a string that is only blanks.
        assertFalse(any.match("  "));
    }

    @Test
    void setMatchReturnsTheHitsOrNull() {
        Set<String> rooms = new TreeSet<>(Set.of("dev-team", "Devops", "sales"));
        // The hits follow the TreeSet's order, where Devops sorts before dev-team because capitals
        // come first; a set with no hit gives null.
        assertArrayEquals(new String[] {"Devops", "dev-team"}, new WildCardPattern("dev*").matchIgnoreCase(rooms));
        assertNull(new WildCardPattern("hr*").matchIgnoreCase(rooms));
    }
}

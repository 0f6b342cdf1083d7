/*
 * Tests the parsing of the eclipse command line, which TalendCommandLineParser reads from the
 * ECLIPSE_COMMAND system property. Each test sets that property through commands. The @AfterEach
 * method removes it so that no value carries over into the next test.
 */
package org.talend.configurator.common.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TalendCommandLineParserTest {

    @AfterEach
    void clear() {
        System.clearProperty(TalendCommandLineParser.ECLIPSE_COMMAND);
    }

    private static void commands(String commands) {
        System.setProperty(TalendCommandLineParser.ECLIPSE_COMMAND, commands);
    }

    @Test
    void quotedTokensKeepTheirSpaces() {
        // A newline separates tokens just as a space does. Double and single quotes group words
        // into one token, and the quotes themselves are dropped.
        commands("-data \"/my workspace\"\n-name 'a b' -clean");
        assertArrayEquals(new String[] { "-data", "/my workspace", "-name", "a b", "-clean" },
                TalendCommandLineParser.getEclipseCommands());
        assertEquals("/my workspace", TalendCommandLineParser.getEclipseCommandProperty("-data"));
    }

    @Test
    void aFlagWithoutValueGivesEmptyAndAnAbsentOneNull() {
        // "-Xmx1g" starts with '-', so it does not count as the value of "-vm", which therefore
        // gets "". "-clean" sits between flags and gets "", while an absent flag gives null.
        commands("-data ws -clean -vm -Xmx1g");
        assertEquals("", TalendCommandLineParser.getEclipseCommandProperty("-clean"));
        assertEquals("", TalendCommandLineParser.getEclipseCommandProperty("-vm"));
        assertNull(TalendCommandLineParser.getEclipseCommandProperty("-nl"));
        // A flag that ends the line also gives "".
        commands("-data ws -clean");
        assertEquals("", TalendCommandLineParser.getEclipseCommandProperty("-clean"));
    }

    @Test
    void talendReloadIsTrueOnlyForAFirstTrueValue() {
        TalendCommandLineParser parser = new TalendCommandLineParser();
        // Only the first "-talendReload" counts, and its value is matched without regard to case.
        commands("-talendReload TRUE -talendReload false");
        assertTrue(parser.getCommandLineTalendReload());
        commands("-talendReload no");
        assertFalse(parser.getCommandLineTalendReload());
        // A "-talendReload" with no value, and a missing property after clear(), both give false.
        commands("-data ws -talendReload");
        assertFalse(parser.getCommandLineTalendReload());
        clear();
        assertFalse(parser.getCommandLineTalendReload());
    }
}

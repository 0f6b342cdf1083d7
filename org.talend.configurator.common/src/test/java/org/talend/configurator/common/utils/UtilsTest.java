/*
 * Checks that toEncodeString puts a backslash before every colon, both the scheme's and the
 * port's, and leaves the rest unchanged.
 */
package org.talend.configurator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilsTest {

    @Test
    void everyColonIsEscaped() {
        assertEquals("http\\://host\\:8080/a", Utils.toEncodeString("http://host:8080/a"));
    }
}

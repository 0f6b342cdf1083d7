/*
 * Checks getPublishVersion: a two-part version gets ".0" appended, one-part and three-part
 * versions come back as given, and null gives null.
 */
package org.talend.configurator.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void onlyATwoPartVersionIsPadded() {
        assertEquals("7.3.0", VersionUtils.getPublishVersion("7.3"));
        assertEquals("7.3.1", VersionUtils.getPublishVersion("7.3.1"));
        assertEquals("7", VersionUtils.getPublishVersion("7"));
        assertNull(VersionUtils.getPublishVersion(null));
    }
}

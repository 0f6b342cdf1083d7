package org.talend.configurator.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 for the Basic header, and the reading of the values that connection_user.properties
 * keeps, which are stored Base64-encoded.
 */
public class EncryptionHelper {

    public static String encode64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static EncryptionHelper newInstance() {
        return new EncryptionHelper();
    }

    /**
     * Null stays null; a value that is not Base64 throws IllegalArgumentException.
     */
    public String decrypt(String value) {
        return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

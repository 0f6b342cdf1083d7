/*
 * STAND-IN for the maker's licence types, read from the licence's "type" number.
 */
package org.talend.commons.model;

public enum Type {
    INTERNAL,
    EVALUATION,
    TEMPORARY,
    NOTFORRESALE;

    /**
     * The type at that position, or null for any other number.
     */
    public static Type getType(int type) {
        return type >= 0 && type < values().length ? values()[type] : null;
    }
}

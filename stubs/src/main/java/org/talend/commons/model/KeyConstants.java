/*
 * STAND-IN for the maker's licence constants: the product types that the licence and the command
 * line name.
 */
package org.talend.commons.model;

public class KeyConstants {

    public enum ProjectType {
        DI,
        DQ,
        MDM
    }
}

/*
 * Shared string constants: a connections properties file name and the connection.lastWorkSpace
 * key.
 */
package org.talend.configurator.common.connections;

public interface ConnectionConstants {

    public static final String CONNECTIONS_FILE_NAME = "connection_user.properties"; //$NON-NLS-1$

    public static final String LAST_WORKSPACE = "connection.lastWorkSpace"; //$NON-NLS-1$
}
